/*
 * Reads script text into nested items without evaluating it. Registered quotation marks give
 * literals, registered block starts and ends give nested blocks built by the end's builder, and
 * the style's terminators end bare tokens. A bare token is a registered identifier or else a
 * reference; a run starting with a terminator is the longest registered identifier written there.
 */
package kd.bos.isc.util.script;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.script.ScriptException;

import kd.bos.isc.util.script.core.BlockEnd;
import kd.bos.isc.util.script.core.BlockStart;
import kd.bos.isc.util.script.core.Feature;
import kd.bos.isc.util.script.core.Identifier;
import kd.bos.isc.util.script.core.LiteralBuilder;
import kd.bos.isc.util.script.core.LiteralQuotation;
import kd.bos.isc.util.script.core.Reference;
import kd.bos.isc.util.script.core.ReferenceBuilder;
import kd.bos.isc.util.script.core.StatementBuilder;
import kd.bos.isc.util.script.core.Style;

/**
 * The four registries below are filled by the constructor and the style, and the public register
 * methods can add to them later; parseOnly reads them as they stand at each call.
 */
public class LifeScriptEngine {

	private final ReferenceBuilder references;
	private final Style style;
	/**
	 * Keyed by name(), so registering a second identifier with the same name replaces the first.
	 */
	private final Map<String, Identifier> identifiers = new HashMap<String, Identifier>();
	private final Map<LiteralQuotation, LiteralBuilder> literals = new EnumMap<LiteralQuotation, LiteralBuilder>(LiteralQuotation.class);
	private final Set<BlockStart> starts = EnumSet.noneOf(BlockStart.class);
	/**
	 * The builder registered here for the style's default terminator builds the top level of every
	 * parse, so the style must register one.
	 */
	private final Map<BlockEnd, StatementBuilder> ends = new EnumMap<BlockEnd, StatementBuilder>(BlockEnd.class);

	/**
	 * references builds the bare names that are not registered; when null each becomes a
	 * Reference. The features are registered under their names, then the style applies itself.
	 */
	public LifeScriptEngine(ReferenceBuilder references, Style style, Feature[] features) {
		this.references = references;
		this.style = style;
		for (Feature f : features) {
			register(f);
		}
		// Runs after the features are registered, so anything the style registers under a
		// feature's name replaces that feature.
		style.apply(this);
	}

	public void register(Identifier identifier) {
		identifiers.put(identifier.name(), identifier);
	}

	public void register(LiteralQuotation quot, LiteralBuilder builder) {
		literals.put(quot, builder);
	}

	public void register(BlockStart start) {
		starts.add(start);
	}

	public void register(BlockEnd end, StatementBuilder builder) {
		ends.put(end, builder);
	}

	/**
	 * Keeps a stack of the enclosing item lists and a parallel stack of the BlockEnd each open
	 * start expects. For example, with '(' and ')' registered and terminators like Symbol's, F(a
	 * 'b') gives the top list [F, Arguments[a, b]], built by the default terminator's builder; ctx
	 * is passed only to literal builders.
	 */
	public Object parseOnly(Reader reader, Map<String, Object> ctx) throws ScriptException {
		String s = style.preprocess(read(reader));
		Deque<List<Object>> outer = new ArrayDeque<List<Object>>();
		Deque<BlockEnd> expected = new ArrayDeque<BlockEnd>();
		List<Object> items = new ArrayList<Object>();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			// The checks below run in a fixed order: quotation, block start, block end, blank,
			// terminator, then word. A registered mark is handled by its own branch even when the
			// style also counts it as a terminator.
			LiteralQuotation quot = quotation(c);
			BlockStart start = start(c);
			BlockEnd end = end(c);
			if (quot != null) {
				// The literal runs to the next occurrence of the same mark, with no escapes. So
				// 'it"s' reads as one literal, but the opening mark can never appear inside its
				// own literal.
				int j = s.indexOf(c, i + 1);
				if (j < 0) {
					throw new ScriptException("Unclosed text at " + i);
				}
				items.add(literals.get(quot).build(ctx, s.substring(i + 1, j), quot));
				i = j + 1;
			} else if (start != null) {
				outer.push(items);
				expected.push(start.end);
				items = new ArrayList<Object>();
				i++;
			} else if (end != null) {
				// The end must match the most recently opened start; a ')' with nothing open, or
				// closing a different kind of block, throws.
				if (expected.isEmpty() || expected.pop() != end) {
					throw new ScriptException("`" + c + "` is unexpected at " + i);
				}
				// The inner list is built into one value, the enclosing list is restored from the
				// stack, and the block is appended to it as a single item.
				Object block = ends.get(end).build(items);
				items = outer.pop();
				items.add(block);
				i++;
			} else if (Character.isWhitespace(c)) {
				i++;
			} else if (style.isTerminater(c)) {
				// Takes the longest registered name written at i. For example, with both < and <=
				// registered, "<=x" yields <= and advances by 2.
				Identifier symbol = symbol(s, i);
				if (symbol == null) {
					throw new ScriptException("`" + c + "` is unexpected at " + i);
				}
				items.add(symbol);
				i += symbol.name().length();
			} else {
				// The word starts at i even if more characters follow without a blank; it ends
				// only at a character the style calls a terminator, or at the end of the text.
				int j = i + 1;
				while (j < s.length() && !style.isTerminater(s.charAt(j))) {
					j++;
				}
				items.add(word(s.substring(i, j)));
				i = j;
			}
		}
		// A start whose end never came, as in "F(a", leaves an expected entry behind.
		if (!expected.isEmpty()) {
			throw new ScriptException("Unclosed block");
		}
		return ends.get(style.defaultTerminator()).build(items);
	}

	/**
	 * Reads until read returns -1 and does not close the reader; the caller keeps ownership of it.
	 */
	private static String read(Reader reader) throws ScriptException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[1024];
		try {
			for (int n = reader.read(buf); n >= 0; n = reader.read(buf)) {
				sb.append(buf, 0, n);
			}
		} catch (IOException e) {
			throw new ScriptException(e);
		}
		return sb.toString();
	}

	/**
	 * A linear scan; EnumMap and EnumSet iterate in ordinal order, so the first matching constant
	 * wins.
	 */
	private LiteralQuotation quotation(char c) {
		for (LiteralQuotation q : literals.keySet()) {
			if (q.mark == c) {
				return q;
			}
		}
		return null;
	}

	private BlockStart start(char c) {
		for (BlockStart b : starts) {
			if (b.mark == c) {
				return b;
			}
		}
		return null;
	}

	/**
	 * BlockEnd.mark is an int and a char widens to 0..65535, so PROGRAM's -1 never matches a
	 * character. It can therefore be registered as a top-level builder without ever closing a
	 * block.
	 */
	private BlockEnd end(char c) {
		for (BlockEnd b : ends.keySet()) {
			if (b.mark == c) {
				return b;
			}
		}
		return null;
	}

	/**
	 * Names are unique map keys, so two matches of the same length at i cannot occur, and the
	 * longest match is well defined.
	 */
	private Identifier symbol(String s, int i) {
		Identifier found = null;
		for (Identifier id : identifiers.values()) {
			if (s.startsWith(id.name(), i) && (found == null || id.name().length() > found.name().length())) {
				found = id;
			}
		}
		return found;
	}

	private Object word(String word) {
		Identifier id = identifiers.get(word);
		if (id != null) {
			return id;
		}
		boolean at = word.charAt(0) == '@';
		String name = at ? word.substring(1) : word;
		return references == null ? Reference.create(name) : references.create(name, at);
	}
}
