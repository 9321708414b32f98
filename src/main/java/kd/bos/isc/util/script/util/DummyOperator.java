package kd.bos.isc.util.script.util;

/**
 * An operator that is parsed but never applied, so its priority and type are not kept.
 */
public class DummyOperator extends DummyIdentifier {

	public DummyOperator(String name, int priority, int type) {
		super(name);
	}
}
