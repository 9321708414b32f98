package kd.bos.isc.util.script.core;

/**
 * Something that ends a statement; the engine builds the collected items with the builder
 * registered for it.
 */
public interface StatementEnd {
}
