package kd.bos.isc.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.stub.Host;

public class MetaParserTest {

	@Test
	public void readsTitlesFromStoredFormFile() {
		Host.boot();
		Map<String, Map<String, String>> fields = MetaParser.readFields("third_web_server");
		assertEquals("url", fields.get("url").get("name"));
		assertEquals(true, fields.get("url").get("title") != null);
	}
}
