/*
 * Holds a job's id, state, title and factory with no setters, so the values stay as constructed;
 * toString returns the title.
 */
package kd.bos.isc.service.job;

public final class JobInfo {
	private long id;
	private String title;
	private JobFactory factory;
	private JobState state;

	public JobInfo(long id, JobState state, String title, JobFactory factory) {
		this.id = id;
		this.title = title;
		this.factory = factory;
		this.state = state;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public JobFactory getFactory() {
		return factory;
	}

	public JobState getState(){
		return this.state;
	}

	@Override
	public String toString() {
		return title;
	}

}
