/*
 * Extracts the field paths that are compared against "?" placeholders in a filter expression.
 * collect(String) parses the text with a shared LifeScriptEngine set up by FilterStyle, without
 * evaluating it. The private collect then recurses into nested groups and adds one String[] path
 * for each placeholder, in the order the placeholders appear.
 */
package kd.bos.isc.ai.sql;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.script.ScriptException;

import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.script.LifeScriptEngine;
import kd.bos.isc.util.script.core.Feature;
import kd.bos.isc.util.script.core.Reference;
import kd.bos.isc.util.script.statement.Arguments;

public class FilterParser {

    private static final LifeScriptEngine engine = new LifeScriptEngine(null, new FilterStyle(), new Feature[0]);

    public static List<String[]> collect(String filter) {
        try {
            List<String[]> fields = new ArrayList<>();
            Arguments o = (Arguments) engine.parseOnly(new StringReader(filter), new HashMap<String, Object>());
            collect(o, fields);
            return fields;
        } catch (ScriptException e) {
            // The checked ScriptException is converted by D.e and rethrown, so callers get no
            // checked exception.
            throw D.e(e);
        }
    }

    private static void collect(Arguments args, List<String[]> fields) {
        for (int i = 0; i < args.length(); i++) {
            Object o = args.get(i);
            if (o instanceof Arguments) {
                collect((Arguments) o, fields);
            } else if (o == FilterStyle.PARAM) {
                Object previous = args.get(i - 1);
                if (FilterStyle.isOperator(previous)) {
                    LinkedList<String> stack = new LinkedList<>();
                    // Walks backwards over references joined by DOT and stops at the first other
                    // element. For a reference a, DOT, reference b, an operator, then PARAM, the
                    // loop pushes b and then a, so popping yields ["a","b"].
                    for (int j = i - 2; j >= 0; j--) {
                        Object v = args.get(j);
                        if (v instanceof Reference) {
                            stack.push(((Reference) v).name());
                        } else if (v != FilterStyle.DOT) {
                            break;
                        }
                    }
                    String[] path = new String[stack.size()];
                    for (int j = 0; j < path.length; j++) {
                        path[j] = stack.pop();
                    }
                    fields.add(path);
                } else {
                    // A placeholder that is not directly preceded by a registered operator, for
                    // example two "?" in a row, rejects the whole filter.
                    throw new IllegalArgumentException("`" + previous + "` is unexpected.");
                }
            }
        }
    }
}
