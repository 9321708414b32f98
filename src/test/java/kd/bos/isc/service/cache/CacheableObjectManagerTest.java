/*
 * Registers factory Cfg for isct_cfg and counts its create calls in built. Lookups by id, number
 * and filter are checked to return one shared cached instance. A lookup miss stays null even after
 * a direct save. The save operation is checked to clear the cache, except between beginImporting
 * and endImporting, and endImporting itself clears it.
 */
package kd.bos.isc.service.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Host;

public class CacheableObjectManagerTest {
	/**
	 * Counts create calls, so a value of 1 proves the later lookups came from the cache.
	 */
	static int built;

	static class Cfg implements CacheableObjectFactory<Cfg> {
		String name;

		public String entityType() {
			return "isct_cfg";
		}

		public Cfg create(DynamicObject obj) {
			built++;
			Cfg c = new Cfg();
			c.name = obj.getString("name");
			return c;
		}

		public Class<Cfg> target() {
			return Cfg.class;
		}
	}

	/**
	 * viaOp goes through the save operation. Otherwise SaveServiceHelper.save writes the row, and
	 * the test expects the cache to be left as it was.
	 */
	static DynamicObject row(String number, boolean viaOp) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject("isct_cfg");
		o.set("number", number);
		o.set("name", "x");
		DynamicObject[] rows = {o};
		if (viaOp) {
			assertTrue(OperationServiceHelper.executeOperate("save", "isct_cfg", rows, OperateOption.create()).isSuccess());
		} else {
			SaveServiceHelper.save(rows);
		}
		return o;
	}

	@Test
	public void servesFromCacheAndSaveOpClearsItExceptDuringImport() {
		Host.boot();
		CacheableObjectManager.registerFactory(new Cfg());
		// A second factory for the same type is refused, as is a type with no factory.
		assertThrows(IllegalArgumentException.class, () -> CacheableObjectManager.registerFactory(new Cfg()));
		assertThrows(IllegalArgumentException.class, () -> CacheableObjectManager.get(String.class, 1L));
		Long a = row("a", false).getLong("id");
		row("b", false);
		Cfg c = CacheableObjectManager.get(Cfg.class, a);
		assertSame(c, CacheableObjectManager.getByNumber(Cfg.class, "a"));
		assertSame(c, CacheableObjectManager.getByFilter(Cfg.class, new QFilter("number", "=", "a")));
		assertSame(c, CacheableObjectManager.get(Cfg.class, a));
		assertEquals(1, built);
		assertNull(CacheableObjectManager.getByNumber(Cfg.class, "z"));
		row("z", false);
		// Row z is now stored, but the earlier miss still answers null. Only after the save
		// operation clears the cache is z found.
		assertNull(CacheableObjectManager.getByNumber(Cfg.class, "z"));
		QFilter both = QFilter.of("name = ?", "x");
		// name = x matches a, b and z, so getByFilter refuses while getAllByFilter returns all 3.
		assertThrows(IllegalArgumentException.class, () -> CacheableObjectManager.getByFilter(Cfg.class, both));
		assertEquals(3, CacheableObjectManager.getAllByFilter(Cfg.class, both).size());
		assertEquals("x", CacheableObjectManager.findOne(Cfg.class, both).name);
		CacheableObjectManager.remove(Cfg.class, a);
		assertFalse(CacheableObjectManager.cacheContains(Cfg.class, a));
		assertNotSame(c, CacheableObjectManager.get(Cfg.class, a));

		// While importing, a save operation leaves the cache as it is. endImporting then clears
		// it.
		CacheableObjectSaveOp.beginImporting();
		row("c", true);
		assertTrue(CacheableObjectManager.cacheContains(Cfg.class, a));
		CacheableObjectSaveOp.endImporting();
		assertFalse(CacheableObjectManager.cacheContains(Cfg.class, a));
		CacheableObjectManager.get(Cfg.class, a);
		row("d", true);
		assertFalse(CacheableObjectManager.cacheContains(Cfg.class, a));
		assertEquals("x", CacheableObjectManager.getByNumber(Cfg.class, "z").name);
	}
}
