package kd.bos.isc.util.script.core;

/**
 * A function of the script language, called with the values of its arguments.
 */
public interface Feature extends Identifier {

	Object call(Object[] args) throws Exception;
}
