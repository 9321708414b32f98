/*
 * Imports lines of the form "entity,id[,ref]@ISC@json" through a DataTranferService whose handler
 * records the entity name and batch size on each afterSave. Row 12 is first seeded as "old". In
 * the second import, text qty "3" is stored as the int 3. Existing row 12 marked ref is ignored
 * and keeps its number, qty "three" fails with nothing stored, and new row 14 marked ref is saved.
 * A line without @ISC@ throws IscBizException.
 */
package kd.bos.isc.service.dts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isc.service.dts.bean.ImportResponse;
import kd.bos.isc.util.except.IscBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Host;

public class DataTranferServiceTest {
	final List<String> afterSaves = new ArrayList<>();

	final DataTranferService service = new DataTranferService(new DataTranferServiceConfig() {
		public DynamicObjectHandler getHandler(String entityName) {
			return new DynamicObjectHandler(entityName) {
				public void afterSave(List<DynamicObject> objects) {
					afterSaves.add(entityName + objects.size());
				}
			};
		}
	});

	@Test
	public void importsSavesIgnoresAndFailsLineByLine() throws Exception {
		Host.boot();
		service.doImport(new StringReader("isct_cfg,12@ISC@{\"id\":12,\"number\":\"old\"}"), null);
		// Drops the seed import's call, so only the second import is counted.
		afterSaves.clear();
		List<ImportResponse> answers = service.doImport(new StringReader("isct_cfg,11@ISC@{\"id\":11,\"number\":\"n\",\"qty\":\"3\"}\n"
				+ "isct_cfg, 12 ,ref@ISC@{\"id\":12,\"number\":\"new\"}\n"
				+ "isct_cfg,13@ISC@{\"id\":13,\"qty\":\"three\"}\n"
				+ "isct_cfg,14,ref@ISC@{\"id\":14}"), null);
		assertEquals("[SAVED, IGNORED, FAILED, SAVED]", statuses(answers));
		assertEquals(3, BusinessDataServiceHelper.loadSingle(11L, "isct_cfg").getInt("qty"));
		assertEquals("old", BusinessDataServiceHelper.loadSingle(12L, "isct_cfg").getString("number"));
		assertFalse(QueryServiceHelper.exists("isct_cfg", new QFilter[]{new QFilter("id", "=", 13L)}));
		// A single afterSave call receives both saved rows.
		assertEquals("[isct_cfg2]", afterSaves.toString());
		assertThrows(IscBizException.class, () -> service.doImport(new StringReader("isct_cfg,15 {}"), null));
	}

	static String statuses(List<ImportResponse> answers) {
		List<Object> list = new ArrayList<>();
		for (ImportResponse r : answers) {
			list.add(r.getStatus());
		}
		return list.toString();
	}
}
