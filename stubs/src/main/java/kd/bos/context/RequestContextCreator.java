// Stand-in for the platform: installs a received request context on the thread that handles it.
package kd.bos.context;

public class RequestContextCreator {

	public static RequestContext restoreForMQ(RequestContext ctx) {
		RequestContext copy = ctx == null ? null : ctx.copy();
		RequestContext.set(copy);
		return copy;
	}
}
