/*
 * Outcome of one imported record.
 */
package kd.bos.isc.service.dts.bean;

public enum ImportStatus {
	/** saved through its entity's handler */
	SAVED,
	/** a reference whose target already exists; left as it is */
	IGNORED,
	/** the handler failed; the response holds the error */
	FAILED
}
