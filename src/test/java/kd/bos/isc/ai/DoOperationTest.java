/*
 * Runs DoOperation.invoke on entity third_web_server with a MetaExt whose permission checks do
 * nothing and which returns no entities or models. Four servers are created, then query is checked
 * with filters that reach into params rows, and patch is checked with edits to rows by position.
 */
package kd.bos.isc.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.isc.util.misc.Json;
import kd.bos.stub.Host;

public class DoOperationTest {
	private final MetaExt ext = new MetaExt() {
		public Map<String, String> getEntityList() {
			return null;
		}

		public void checkPermission(String entity, String operation) {
		}

		public void checkButtonPermission(String button) {
		}

		public AiModel getAiModel(String model) {
			return null;
		}
	};

	/**
	 * Single quotes become double quotes so JSON can be written inline.
	 */
	private Object call(String op, String json) {
		return DoOperation.invoke(ext, "third_web_server", op, Json.toObject(json.replace('\'', '"')));
	}

	@Test
	public void createQueryDetailsAndPatch() {
		Host.boot();
		Object id = ((List<?>) call("create", "{'number':'s1','max_tps':5,'params':[{'param_name':'k1'},{'param_name':'kx'}]}")).get(0);
		call("create", "{'number':'s2','max_tps':10,'params':[{'param_name':'k2'}]}");
		call("create", "{'number':'s3','max_tps':20,'params':[{'param_name':'k1'}]}");
		Object id4 = ((List<?>) call("create", "{'number':'s4','max_tps':1,'params':[{'param_name':'k1'}]}")).get(0);
		// s1, s3 and s4 have a k1 row and max_tps of at least 1, so count is 3; sorted as 20, 5,
		// 1, page 1 of size 2 holds only s4, and id comes back unasked.
		Map<?, ?> page = (Map<?, ?>) call("query", "{'filter':'params.param_name = ? and max_tps >= ?',"
				+ "'params':['k1','1'],'page':1,'page_size':2,'order_by':['max_tps desc'],'fields':['number','params.param_name']}");
		assertEquals(3, page.get("count"));
		assertEquals("[{number=s4, params=[{param_name=k1}], id=" + id4 + "}]", page.get("list").toString());
		// '%2' matches s2, which has no k1 row; max_tps > 15 matches s3, which has one, so only s3
		// is left.
		page = (Map<?, ?>) call("query", "{'filter':'(number like ? or max_tps > ?) and params.param_name = ?','params':['%2',15,'k1']}");
		assertEquals("[s3]", ((List<Map<?, ?>>) page.get("list")).stream().map(m -> m.get("number")).collect(Collectors.toList()).toString());
		assertEquals(1, ((Map<?, ?>) call("query", "{'filter':'max_tps = 10'}")).get("count"));

		// Row 0 (k1) gets param_value2, row 1 (kx) is deleted and the row without __index is
		// appended, leaving k1 then k3.
		call("patch", "{'id':" + id + ",'params':[{'__index':0,'__update':true,'param_value2':'long'},{'__index':1,'__delete':true},{'param_name':'k3'}]}");
		List<Map<String, Object>> rows = (List<Map<String, Object>>) ((Map<?, ?>) DoOperation.invoke(ext, "third_web_server", "get_details", id)).get("params");
		assertEquals(Arrays.asList("k1", "k3"), Arrays.asList(rows.get(0).get("param_name"), rows.get(1).get("param_name")));
		assertEquals("long", rows.get(0).get("param_value2"));
	}
}
