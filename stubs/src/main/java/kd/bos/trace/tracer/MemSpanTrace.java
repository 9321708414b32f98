// Stand-in for the platform: a trace span kept in memory; closing it logs its duration at debug level.
package kd.bos.trace.tracer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MemSpanTrace implements AutoCloseable {

	private static final Log log = LogFactory.getLog(MemSpanTrace.class);
	private final String name, tag;
	private final long start = System.currentTimeMillis();

	private MemSpanTrace(String name, String tag) {
		this.name = name;
		this.tag = tag;
	}

	public static MemSpanTrace create(String name, String tag) {
		return new MemSpanTrace(name, tag);
	}

	@Override
	public void close() {
		log.debug("span {} {} took {} ms", name, tag, System.currentTimeMillis() - start);
	}
}
