/*
 * A sliding window of `slots` slots, each `slotMillis` long. inc adds to the current slot, set
 * replaces it, get sums the slots of the window and avg divides that sum by the slot count.
 */
package kd.bos.isc.util.data;

public class Counter {

	private final long slotMillis;
	private final int[] values;
	private final long[] periods;

	public Counter(long slotMillis, int slots) {
		this.slotMillis = slotMillis;
		this.values = new int[slots];
		this.periods = new long[slots];
	}

	public synchronized void inc(int delta) {
		values[current()] += delta;
	}

	public synchronized void set(int value) {
		values[current()] = value;
	}

	public synchronized int get() {
		long period = System.currentTimeMillis() / slotMillis;
		int sum = 0;
		for (int i = 0; i < values.length; i++) {
			if (period - periods[i] < values.length) {
				sum += values[i];
			}
		}
		return sum;
	}

	public int avg() {
		return get() / values.length;
	}

	private int current() {
		long period = System.currentTimeMillis() / slotMillis;
		int i = (int) (period % values.length);
		if (periods[i] != period) {
			periods[i] = period;
			values[i] = 0;
		}
		return i;
	}
}
