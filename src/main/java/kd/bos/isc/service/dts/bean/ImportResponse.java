/*
 * The answer for one imported record: its symbol, what happened to it and, for a failure, the
 * error's message.
 */
package kd.bos.isc.service.dts.bean;

import kd.bos.isc.util.misc.StringUtil;

public class ImportResponse {

	private final ImportStatus status;
	private final IscDtsSymbol symbol;
	private final String message;

	public ImportResponse(IscDtsSymbol symbol) {
		this(ImportStatus.SAVED, symbol);
	}

	public ImportResponse(ImportStatus status, IscDtsSymbol symbol) {
		this.status = status;
		this.symbol = symbol;
		this.message = null;
	}

	public ImportResponse(Throwable e, IscDtsSymbol symbol) {
		this.status = ImportStatus.FAILED;
		this.symbol = symbol;
		this.message = StringUtil.getCascadeMessage(e);
	}

	public ImportStatus getStatus() {
		return status;
	}

	public IscDtsSymbol getSymbol() {
		return symbol;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return symbol + ": " + status + (message == null ? "" : " " + message);
	}
}
