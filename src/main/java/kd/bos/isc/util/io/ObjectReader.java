/*
 * Reads objects one at a time: read gives null after the last one. close releases what the
 * reader holds.
 */
package kd.bos.isc.util.io;

public interface ObjectReader<T> extends AutoCloseable {

	T read();

	@Override
	void close();
}
