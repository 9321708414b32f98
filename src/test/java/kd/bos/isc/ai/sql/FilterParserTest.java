/*
 * Checks that FilterParser.collect returns one dotted path per ? placeholder, in order, each split
 * into its parts. A quoted name loses its quotes, and a ? inside a string literal is skipped.
 */
package kd.bos.isc.ai.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class FilterParserTest {

	/**
	 * Turns each String[] into text so that whole lists can be compared as strings.
	 */
	static String paths(String filter) {
		List<String> list = new ArrayList<String>();
		for (String[] path : FilterParser.collect(filter)) {
			list.add(Arrays.toString(path));
		}
		return list.toString();
	}

	@Test
	public void collectsThePathComparedWithEachParam() {
		assertEquals("[[creator, number], [name], [code]]",
				paths("creator.number = ? AND (name = ? OR name is null) AND \"code\" like ?"));
		// 'x?' is a literal, so it yields no path, and the mixed-case Or is still read as a
		// keyword.
		assertEquals("[[a], [b]]", paths("a=? and t = 'x?' Or b>=?"));
	}

	@Test
	public void refusesAParamNotAfterAnOperator() {
		// The second ? follows a value, not an operator.
		assertThrows(IllegalArgumentException.class, () -> FilterParser.collect("a = ? ?"));
	}
}
