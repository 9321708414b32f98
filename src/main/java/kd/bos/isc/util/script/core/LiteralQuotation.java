/*
 * The two quotation marks that may enclose a script literal.
 */
package kd.bos.isc.util.script.core;

public enum LiteralQuotation {

	APOS('\''), QUOT('"');

	public final char mark;

	LiteralQuotation(char mark) {
		this.mark = mark;
	}
}
