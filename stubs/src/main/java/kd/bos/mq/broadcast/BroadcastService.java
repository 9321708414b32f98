// Stand-in for the platform: a broadcast to every node, here a reflective call on this JVM (the whole cluster).
package kd.bos.mq.broadcast;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BroadcastService {

	private static final Log log = LogFactory.getLog(BroadcastService.class);

	/**
	 * Calls the public static method of that name whose parameters take the arguments. A receiver's
	 * failure is logged, not thrown to the sender; the sender's request context is kept.
	 */
	public static void broadcastMessageContainSelf(String className, String methodName, Object[] args) {
		Object[] a = args == null ? new Object[0] : args;
		Method m = find(className, methodName, a);
		RequestContext saved = RequestContext.get();
		try {
			m.invoke(null, a);
		} catch (InvocationTargetException e) {
			log.warn("broadcast " + className + "." + methodName + " failed", e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} finally {
			RequestContext.set(saved);
		}
	}

	private static Method find(String className, String methodName, Object[] args) {
		Class<?> type;
		try {
			type = Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
		for (Method m : type.getMethods()) {
			if (m.getName().equals(methodName) && Modifier.isStatic(m.getModifiers()) && accepts(m.getParameterTypes(), args)) {
				return m;
			}
		}
		throw new IllegalArgumentException("No public static method " + className + "." + methodName + " for " + args.length + " arguments");
	}

	private static boolean accepts(Class<?>[] params, Object[] args) {
		if (params.length != args.length) {
			return false;
		}
		for (int i = 0; i < params.length; i++) {
			Class<?> p = params[i];
			if (args[i] == null ? p.isPrimitive() : !MethodType.methodType(p).wrap().returnType().isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}
}
