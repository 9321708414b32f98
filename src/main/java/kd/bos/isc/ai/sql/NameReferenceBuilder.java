/*
 * Turns both bare names and double-quoted text into Reference objects via Reference.create,
 * ignoring the @ flag, the context and the quotation kind, so FilterParser treats a quoted name as
 * a field reference.
 */
package kd.bos.isc.ai.sql;

import java.util.Map;

import javax.script.ScriptException;

import kd.bos.isc.util.script.core.LiteralBuilder;
import kd.bos.isc.util.script.core.LiteralQuotation;
import kd.bos.isc.util.script.core.Reference;
import kd.bos.isc.util.script.core.ReferenceBuilder;

public class NameReferenceBuilder implements ReferenceBuilder, LiteralBuilder {

    @Override
    public Object create(String name, boolean startsWithAt) {
        return Reference.create(name);
    }

    @Override
    public Object build(Map<String, Object> ctx, String text, LiteralQuotation quot) throws ScriptException {
        return Reference.create(text);
    }
}
