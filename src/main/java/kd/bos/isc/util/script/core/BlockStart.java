/*
 * Block openers, each tied to the BlockEnd that must close it.
 */
package kd.bos.isc.util.script.core;

public enum BlockStart {

	ARGUMENTS('(', BlockEnd.ARGUMENTS);

	public final char mark;
	public final BlockEnd end;

	BlockStart(char mark, BlockEnd end) {
		this.mark = mark;
		this.end = end;
	}
}
