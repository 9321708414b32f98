package kd.bos.isc.util.script.core;

import kd.bos.isc.util.script.LifeScriptEngine;

/**
 * The syntax an engine reads: what it registers and where a bare token ends.
 */
public interface Style {

	String preprocess(String script);

	/** Its builder builds the top level of the script. */
	StatementEnd defaultTerminator();

	void apply(LifeScriptEngine engine);

	/** True when c ends a bare token; such a character starts a symbol unless it is a blank. */
	boolean isTerminater(int c);
}
