package kd.bos.isc.util.script.util;

public class Symbol {

	private static final String TERMINATERS = "()'\".<>!";

	/** Blanks, brackets, quotation marks and the characters that begin comparison symbols. */
	public static boolean isTerminater(int c) {
		return Character.isWhitespace(c) || TERMINATERS.indexOf(c) >= 0;
	}
}
