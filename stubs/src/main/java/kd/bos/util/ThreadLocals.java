// Stand-in for the platform: drops the thread-bound state (the request context) after a unit of work.
package kd.bos.util;

import kd.bos.context.RequestContext;

public class ThreadLocals {

	public static void release() {
		RequestContext.set(null);
	}
}
