package kd.bos.isc.util.script.core;

/**
 * A word or symbol the engine recognises by its name.
 */
public interface Identifier {

	String name();
}
