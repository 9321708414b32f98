package kd.bos.isc.util.script.core;

import java.util.Map;

import javax.script.ScriptException;

/**
 * Turns the text between a pair of quotation marks into the parsed value.
 */
public interface LiteralBuilder {

	/** The quoted text itself. */
	LiteralBuilder TEXT = (ctx, text, quot) -> text;

	Object build(Map<String, Object> ctx, String text, LiteralQuotation quot) throws ScriptException;
}
