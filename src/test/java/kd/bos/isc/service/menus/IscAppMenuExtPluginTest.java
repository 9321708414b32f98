/*
 * Checks that IscAppMenuExtPlugin hides menus depending on the request language: under en_US it
 * returns two app entries, one with six menu ids, and under zh_CN none. The language is set on the
 * RequestContext that init creates, and get later returns that same context.
 */
package kd.bos.isc.service.menus;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;

public class IscAppMenuExtPluginTest {

	@Test
	public void hidesMenusOutsideSimplifiedChinese() {
		IscAppMenuExtPlugin plugin = new IscAppMenuExtPlugin();
		RequestContext.init().setLang(Lang.en_US);
		Map<String, Set<String>> hidden = plugin.getHideMenuIdsByBizAppIds(1L, null);
		assertEquals(2, hidden.size());
		assertEquals(6, hidden.get("TV3/VDJ86RC").size());
		assertTrue(hidden.get("2D3C86=/HIQW").contains("1401616623172853760"));
		RequestContext.get().setLang(Lang.zh_CN);
		assertTrue(plugin.getHideMenuIdsByBizAppIds(1L, null).isEmpty());
	}
}
