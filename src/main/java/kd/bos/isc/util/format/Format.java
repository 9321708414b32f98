/*
 * A text template holding #{expression} parts. parse reads each expression once; translate
 * renders the template with each expression's value (null renders as nothing). An expression is a
 * quoted text, a name of the params, or a call name(arg, ...) of a Feature put in sctx under that
 * name, whose arguments are expressions again.
 */
package kd.bos.isc.util.format;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.script.ScriptException;

import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.script.LifeScriptEngine;
import kd.bos.isc.util.script.core.BlockEnd;
import kd.bos.isc.util.script.core.BlockStart;
import kd.bos.isc.util.script.core.Feature;
import kd.bos.isc.util.script.core.Identifier;
import kd.bos.isc.util.script.core.LiteralBuilder;
import kd.bos.isc.util.script.core.LiteralQuotation;
import kd.bos.isc.util.script.core.Reference;
import kd.bos.isc.util.script.core.StatementBuilder;
import kd.bos.isc.util.script.core.StatementEnd;
import kd.bos.isc.util.script.core.Style;
import kd.bos.isc.util.script.statement.Arguments;
import kd.bos.isc.util.script.util.DummyIdentifier;
import kd.bos.isc.util.script.util.Symbol;

public class Format {

	private static final Identifier COMMA = new DummyIdentifier(",");

	private static final LifeScriptEngine ENGINE = new LifeScriptEngine(null, new Style() {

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
			engine.register(LiteralQuotation.APOS, LiteralBuilder.TEXT);
			engine.register(LiteralQuotation.QUOT, LiteralBuilder.TEXT);
			engine.register(BlockStart.ARGUMENTS);
			engine.register(BlockEnd.ARGUMENTS, StatementBuilder.ARGUMENTS);
			engine.register(BlockEnd.PROGRAM, StatementBuilder.ARGUMENTS);
			engine.register(COMMA);
		}

		@Override
		public boolean isTerminater(int c) {
			// A param name may hold dots.
			return c == ',' || c != '.' && Symbol.isTerminater(c);
		}
	}, new Feature[0]);

	/** Text, or the Arguments parsed from one expression. */
	private final List<Object> parts = new ArrayList<Object>();
	private final Map<String, Object> sctx;

	private Format(Map<String, Object> sctx) {
		this.sctx = sctx;
	}

	public static Format parse(String template, Map<String, Object> sctx) {
		Format format = new Format(sctx);
		int i = 0;
		for (int s = template.indexOf("#{"); s >= 0; s = template.indexOf("#{", i)) {
			int e = end(template, s + 2);
			format.parts.add(template.substring(i, s));
			try {
				format.parts.add(ENGINE.parseOnly(new StringReader(template.substring(s + 2, e)), sctx));
			} catch (ScriptException ex) {
				throw D.e(ex);
			}
			i = e + 1;
		}
		format.parts.add(template.substring(i));
		return format;
	}

	/** The index of the '}' closing the expression that starts at i; quoted text is skipped. */
	private static int end(String template, int i) {
		char quote = 0;
		for (; i < template.length(); i++) {
			char c = template.charAt(i);
			if (quote != 0) {
				if (c == quote) {
					quote = 0;
				}
			} else if (c == '\'' || c == '"') {
				quote = c;
			} else if (c == '}') {
				return i;
			}
		}
		throw new IllegalArgumentException(template);
	}

	public String translate(Map<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Object part : parts) {
				if (part instanceof Arguments) {
					List<Object> values = values((Arguments) part, params);
					if (values.size() != 1) {
						throw new ScriptException("One value expected: " + part);
					}
					if (values.get(0) != null) {
						sb.append(values.get(0));
					}
				} else {
					sb.append(part);
				}
			}
		} catch (Exception e) {
			throw D.e(e);
		}
		return sb.toString();
	}

	/** The values of the comma separated expressions in args. */
	private List<Object> values(Arguments args, Map<String, Object> params) throws Exception {
		List<Object> values = new ArrayList<Object>();
		int i = 0;
		while (i < args.length()) {
			Object o = args.get(i++);
			if (o instanceof Reference) {
				String name = ((Reference) o).name();
				if (args.get(i) instanceof Arguments) {
					Object f = sctx.get(name);
					if (!(f instanceof Feature)) {
						throw new ScriptException("`" + name + "` is not a function.");
					}
					o = ((Feature) f).call(values((Arguments) args.get(i++), params).toArray());
				} else if (params.containsKey(name)) {
					o = params.get(name);
				} else {
					throw new ScriptException("`" + name + "` is undefined.");
				}
			} else if (!(o instanceof String)) {
				throw new ScriptException("`" + o + "` is unexpected.");
			}
			values.add(o);
			// A comma must be followed by another expression.
			if (i < args.length() && (args.get(i++) != COMMA || i == args.length())) {
				throw new ScriptException("`" + args.get(i - 1) + "` is unexpected.");
			}
		}
		return values;
	}
}
