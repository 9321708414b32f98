/*
 * Small text helpers: emptiness, joining with commas, cutting to a column's length, and the text
 * of an exception (its cause chain's messages, or its stack trace).
 */
package kd.bos.isc.util.misc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;

public final class StringUtil {

	private StringUtil() {
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static String join(Collection<?> items) {
		StringBuilder sb = new StringBuilder();
		for (Object item : items) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(item);
		}
		return sb.toString();
	}

	public static String join(Object[] items) {
		return join(Arrays.asList(items));
	}

	/**
	 * Cuts the text to at most max characters; null stays null.
	 */
	public static String trim(String s, int max) {
		return s == null || s.length() <= max ? s : s.substring(0, max);
	}

	/**
	 * The messages of the exception and its causes, outermost first, one per line; a message the
	 * text already holds (a wrapper repeating its cause) is left out.
	 */
	public static String getCascadeMessage(Throwable e) {
		StringBuilder sb = new StringBuilder();
		for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
			String msg = t.getMessage() == null ? t.getClass().getName() : t.getMessage();
			if (sb.indexOf(msg) < 0) {
				sb.append(sb.length() == 0 ? "" : "\n").append(msg);
			}
		}
		return sb.toString();
	}

	public static String toString(Throwable e) {
		if (e == null) {
			return null;
		}
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
