package kd.bos.isc.util.script.core;

public enum BlockEnd implements StatementEnd {

	ARGUMENTS(')'),
	/** The end of the script text; it has no character. */
	PROGRAM(-1);

	public final int mark;

	BlockEnd(int mark) {
		this.mark = mark;
	}
}
