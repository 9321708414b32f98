/*
 * Imports records, one per line as "symbol@ISC@json" (see IscDtsSymbol), through the handlers of
 * its config. The object cache is cleared once at the end instead of on every save.
 */
package kd.bos.isc.service.dts;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;

import kd.bos.isc.service.cache.CacheableObjectSaveOp;
import kd.bos.isc.service.dts.bean.ImportResponse;

public class DataTranferService {

	private final DataTranferServiceConfig cfg;

	public DataTranferService(DataTranferServiceConfig cfg) {
		this.cfg = cfg;
	}

	/**
	 * One response per line, in line order. A line without "@ISC@" stops the import with an
	 * IscBizException.
	 */
	public List<ImportResponse> doImport(Reader reader, Map<String, Object> externInfo) throws IOException {
		CacheableObjectSaveOp.beginImporting();
		try {
			return new ImportService(cfg).doImport(reader, externInfo);
		} finally {
			CacheableObjectSaveOp.endImporting();
		}
	}
}
