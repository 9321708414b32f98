/*
 * Lenient conversions used all over the project. s gives null for null or blank text; l, i and x
 * give 0 or false for null; t turns a Date, a number (epoch millis) or text into a Timestamp; n
 * gives a BigDecimal; e makes any Throwable throwable without a throws clause.
 */
package kd.bos.isc.util.dt;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class D {

	public static final Charset UTF_8 = StandardCharsets.UTF_8;

	private static final Pattern NUMBER = Pattern.compile("^[-+]?\\d+(\\.\\d*)?");

	private D() {
	}

	public static String s(Object o) {
		if (o == null) {
			return null;
		}
		String s = o.toString();
		return s.trim().isEmpty() ? null : s;
	}

	public static long l(Object o) {
		if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		BigDecimal n = n(o);
		return n == null ? 0 : n.longValue();
	}

	public static int i(Object o) {
		return (int) l(o);
	}

	public static boolean x(Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof Boolean) {
			return (Boolean) o;
		}
		if (o instanceof Number) {
			return ((Number) o).doubleValue() != 0;
		}
		String s = o.toString().trim();
		return "true".equalsIgnoreCase(s) || "1".equals(s) || "y".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s);
	}

	/**
	 * Text is read by its leading number, so "42@a1" gives 42; blank text gives null.
	 */
	public static BigDecimal n(Object o) {
		if (o == null || o instanceof BigDecimal) {
			return (BigDecimal) o;
		}
		if (o instanceof Boolean) {
			return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (o instanceof Number) {
			return new BigDecimal(o.toString());
		}
		String s = s(o);
		if (s == null) {
			return null;
		}
		Matcher m = NUMBER.matcher(s.trim());
		if (!m.find()) {
			throw new NumberFormatException(s);
		}
		return new BigDecimal(m.group());
	}

	public static Timestamp t(Object o) {
		if (o == null || o instanceof Timestamp) {
			return (Timestamp) o;
		}
		if (o instanceof Date) {
			return new Timestamp(((Date) o).getTime());
		}
		if (o instanceof Number) {
			return new Timestamp(((Number) o).longValue());
		}
		String s = s(o);
		if (s == null) {
			return null;
		}
		s = s.trim();
		if (s.matches("\\d{11,}")) {
			return new Timestamp(Long.parseLong(s));
		}
		s = s.replace('T', ' ');
		if (s.length() == 10) {
			s += " 00:00:00";
		} else if (s.length() == 16) {
			s += ":00";
		}
		return Timestamp.valueOf(s);
	}

	public static RuntimeException e(Throwable e) {
		while (e instanceof InvocationTargetException && e.getCause() != null) {
			e = e.getCause();
		}
		if (e instanceof Error) {
			throw (Error) e;
		}
		if (e instanceof RuntimeException) {
			return (RuntimeException) e;
		}
		return new RuntimeException(e.getMessage(), e);
	}

	@SafeVarargs
	public static <T> List<T> asList(T... items) {
		return new ArrayList<T>(Arrays.asList(items));
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
