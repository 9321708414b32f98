/*
 * Reads the field metadata of third_web_server alone, then with isct_cfg after it. The test
 * expects the later form to add hidden and tips to url while its title stays the one read first.
 */
package kd.bos.isc.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Host;

public class MetaParserTest {

	@Test
	public void readsTitlesAndLetsALaterFormRefineFieldsOfTheSameOid() {
		Host.boot();
		Map<String, Map<String, String>> fields = MetaParser.readFields("third_web_server");
		assertEquals("地址", fields.get("url").get("title"));
		assertEquals("参数名", fields.get("param_name").get("title"));
		assertNull(fields.get("url").get("hidden"));
		fields = MetaParser.readFields("third_web_server", "isct_cfg");
		assertEquals("地址", fields.get("url").get("title"));
		assertEquals("true", fields.get("url").get("hidden"));
		assertEquals("tip", fields.get("url").get("tips"));
	}
}
