/*
 * Defines how the FilterParser engine tokenizes SQL-like filter text. apply registers quoting
 * rules, argument blocks, the "?" and "." markers, and the comparison and logical keywords as
 * inert operators. isTerminater decides where a bare token ends. The shared DOT and PARAM
 * instances are what FilterParser compares against by identity.
 */
package kd.bos.isc.ai.sql;

import kd.bos.isc.util.script.LifeScriptEngine;
import kd.bos.isc.util.script.core.BlockEnd;
import kd.bos.isc.util.script.core.BlockStart;
import kd.bos.isc.util.script.core.Identifier;
import kd.bos.isc.util.script.core.LiteralBuilder;
import kd.bos.isc.util.script.core.LiteralQuotation;
import kd.bos.isc.util.script.core.StatementBuilder;
import kd.bos.isc.util.script.core.StatementEnd;
import kd.bos.isc.util.script.core.Style;
import kd.bos.isc.util.script.util.DummyIdentifier;
import kd.bos.isc.util.script.util.DummyOperator;
import kd.bos.isc.util.script.util.Symbol;

public class FilterStyle implements Style {

    /**
     * These single instances must be the ones registered and compared; a new DummyIdentifier with
     * the same text would fail FilterParser's == checks.
     */
    public final static Identifier DOT = new DummyIdentifier(".");
    public final static Identifier PARAM = new DummyIdentifier("?");

    @Override
    public String preprocess(String script) {
        return script;
    }

    @Override
    public StatementEnd defaultTerminator() {
        return BlockEnd.PROGRAM;
    }

    @Override
    public void apply(LifeScriptEngine engine) {
        // Single-quoted text becomes a text literal. Double-quoted text goes through
        // NameReferenceBuilder and becomes a reference, so a quoted name is collected as a field
        // like a bare one.
        engine.register(LiteralQuotation.APOS, LiteralBuilder.TEXT);
        engine.register(LiteralQuotation.QUOT, new NameReferenceBuilder());
        engine.register(BlockStart.ARGUMENTS);
        engine.register(BlockEnd.ARGUMENTS, StatementBuilder.ARGUMENTS);
        // The end of the program also builds ARGUMENTS, so the top-level parse result is an
        // Arguments, which FilterParser.collect casts to.
        engine.register(BlockEnd.PROGRAM, StatementBuilder.ARGUMENTS);
        engine.register(PARAM);
        engine.register(DOT);
        // Dummy Operators
        engine.register(new DummyOperator("=", 7, 4));
        engine.register(new DummyOperator("<=", 7, 4));
        engine.register(new DummyOperator(">=", 7, 4));
        engine.register(new DummyOperator("!=", 7, 4));
        engine.register(new DummyOperator("<", 7, 4));
        engine.register(new DummyOperator(">", 7, 4));
        engine.register(new DummyOperator("LIKE", 7, 4));
        engine.register(new DummyOperator("like", 7, 4));
        engine.register(new DummyOperator("Like", 7, 4));
        engine.register(new DummyOperator("OR", 7, 4));
        engine.register(new DummyOperator("or", 7, 4));
        engine.register(new DummyOperator("Or", 7, 4));
        engine.register(new DummyOperator("AND", 7, 4));
        engine.register(new DummyOperator("and", 7, 4));
        engine.register(new DummyOperator("And", 7, 4));
    }

    @Override
    public boolean isTerminater(int c) {
        // '?', '=' and ',' end a token, so "a=?" splits into a, = and ? without spaces; all other
        // characters are left to Symbol.isTerminater.
        if (c == '?' || c == '=' || c == ',') {
            return true;
        }
        return Symbol.isTerminater(c);
    }

    public static boolean isOperator(Object o) {
        // True for every DummyOperator, so AND and OR pass FilterParser's check just as comparison
        // operators do.
        return o instanceof DummyOperator;
    }
}
