// Stand-in for the platform: a logger printing warnings and errors to stderr; debug and info only with -Disc.log.debug=true.
package kd.bos.logging;

public class Log {

	private final String name;

	Log(String name) {
		this.name = name;
	}

	public boolean isDebugEnabled() {
		return Boolean.getBoolean("isc.log.debug");
	}

	public boolean isInfoEnabled() {
		return isDebugEnabled();
	}

	public void debug(String msg, Object... args) {
		if (isDebugEnabled()) {
			print("DEBUG", msg, args);
		}
	}

	public void info(String msg, Object... args) {
		if (isInfoEnabled()) {
			print("INFO", msg, args);
		}
	}

	public void warn(String msg, Object... args) {
		print("WARN", msg, args);
	}

	public void warn(Throwable e) {
		print("WARN", String.valueOf(e), e);
	}

	public void error(String msg, Object... args) {
		print("ERROR", msg, args);
	}

	public void error(Throwable e) {
		print("ERROR", String.valueOf(e), e);
	}

	/** "{}" takes the next argument; a Throwable left over at the end is printed with its stack trace. */
	private void print(String level, String msg, Object... args) {
		StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(": ");
		int i = 0, from = 0, at;
		String text = String.valueOf(msg);
		while (i < args.length && (at = text.indexOf("{}", from)) >= 0) {
			sb.append(text, from, at).append(args[i++]);
			from = at + 2;
		}
		sb.append(text.substring(from));
		Throwable e = i < args.length && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
		synchronized (System.err) {
			System.err.println(sb);
			if (e != null) {
				e.printStackTrace();
			}
		}
	}
}
