/*
 * Holds one server configuration loaded from the third_web_server entity and caches these by
 * account and server number. HttpUtil can then read url, timeouts, maxTps and params without
 * querying each time. Entries never expire on their own. clearCache drops the current account's
 * whole map, both locally and by broadcast, and getServerInfo then loads entries again on demand.
 */
package kd.bos.isc.http.sdk;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.isc.util.dt.D;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <h2>管控站点</h2>
 * <p>对管控站点的配置信息进行封装</p>
 * <p>配置信息根据帐套使用本机缓存进行存储，保存站点配置后会刷新缓存</p>
 */
public final class WebServerInfo {
	long id;
	String number;
	String name;
	String url;
	int connectTimeout;
	int maxTps;
	/**
	 * Maps param names to values in row order. These values are the variables used when
	 * HttpUtil.transform renders templates.
	 */
	Map<String, Object> params;
	
	/**
	 * <p>管控站点信息初始化处理</p>
	 * @param cfg 管控站点配置信息
	 */
	WebServerInfo(DynamicObject cfg) {
		id = cfg.getLong("id");
		number = cfg.getString("number");
		name = cfg.getString("name");
		url = cfg.getString("url");
		connectTimeout = cfg.getInt("connect_timeout");
		maxTps = cfg.getInt("max_tps");
		params = new LinkedHashMap<String, Object>();
		// This local shadows the field, so the field is filled through this.params.
		DynamicObjectCollection params = cfg.getDynamicObjectCollection("params");
		for (DynamicObject e : params) {
			String key = e.getString("param_name");
			String value = e.getString("param_value2");
			// param_value2 is used when D.s gives a non-null result for it; otherwise param_value
			// is used. A repeated param_name keeps the last row's value.
			if (D.s(value) == null) {
				value = e.getString("param_value");
			}
			this.params.put(key, value);
		}
	}
	
	@Override
	public String toString() {
		return name + "(" + number + "," + id + ")";
	}

	/**
	 * <p>缓存统一刷新（清理本机缓存并广播通知其他节点）</p>
	 */
	public static void clearCache() {
		String accountId = RequestContext.get().getAccountId();
		mqClearCache(accountId);
		// The broadcast names mqClearCache as a string, so that method's name and String parameter
		// must stay matched. The local call clears this node at once; the self-including broadcast
		// may remove the same key again, which has no further effect.
		BroadcastService.broadcastMessageContainSelf(WebServerInfo.class.getName(), "mqClearCache", new String[]{accountId});
	}

	/**
	 * <p>缓存清理响应</p>
	 * @param accountId 帐套ID
	 */
	public static void mqClearCache(String accountId) {
		cache.remove(accountId);
	}

	/** 以帐套ID进行区分缓存 **/
	private static final ConcurrentHashMap<String, ConcurrentHashMap<String, WebServerInfo>> cache = new ConcurrentHashMap<String, ConcurrentHashMap<String, WebServerInfo>>();
	
	/**
	 * <p>管控站点信息读取</p>
	 * @param serverNumber 站点编码
	 * @return 管控站点信息
	 */
	static WebServerInfo getServerInfo(String serverNumber) {
		String accountId = RequestContext.get().getAccountId();
		ConcurrentHashMap<String, WebServerInfo> servers = cache.get(accountId);
		if (servers == null) {
			// putIfAbsent followed by get makes racing threads share whichever map was stored
			// first.
			cache.putIfAbsent(accountId, new ConcurrentHashMap<String, WebServerInfo>());
			servers = cache.get(accountId);
		}
		WebServerInfo info = servers.get(serverNumber);
		if (info == null) {
			QFilter filter = new QFilter("number", "=", serverNumber);
			DynamicObject cfg = BusinessDataServiceHelper.loadSingleFromCache("third_web_server", new QFilter[]{filter});
			// A server that is not found is not cached, so each later call queries again.
			if (cfg == null) {
				throw new IllegalArgumentException("WebServer '" + serverNumber +"' not found.");
			}
			// If two threads load the same server at once, only the first stored instance is kept
			// and returned to both.
			servers.putIfAbsent(serverNumber, new WebServerInfo(cfg));
			info = servers.get(serverNumber);
		}
		return info;
	}

}
