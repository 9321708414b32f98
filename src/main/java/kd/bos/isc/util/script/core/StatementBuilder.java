package kd.bos.isc.util.script.core;

import java.util.List;

import kd.bos.isc.util.script.statement.Arguments;

/**
 * Builds the items collected up to a statement end into one parsed value.
 */
public interface StatementBuilder {

	StatementBuilder ARGUMENTS = items -> new Arguments(items.toArray());

	Object build(List<Object> items);
}
