/*
 * Builds a request context that acts as a given user while keeping the current call's account,
 * tenant, trace id, tenant code and user agent. The user's id, name, type, open id and main
 * department are loaded once for each account, tenant and user triple and kept in a local cache.
 * They are then copied into a fresh context from ContextUtil along with the requested language.
 */
package kd.bos.isc.service.job;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isc.service.task.ContextUtil;
import kd.bos.isc.util.data.LocalCache;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.Triple;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProxyUserUtil {

	/**
	 * Keyed by account id, tenant id and user id, so the same user id in two tenants never shares
	 * an entry; the cache is built with a size argument of 1000.
	 */
	private static final LocalCache<Triple<String, String, Long>, Map<String, Object>> USER_CACHE = new LocalCache<>(
			1000);

	public static final String USER_TYPE = "usertype";
	public static final String USER_OPENID = "useropenid";
	public static final String NAME = "name";
	public static final String IS_PART_JOB = "ispartjob";
	public static final String DPT_ID = "dpt_id";
	public static final String ENTRYENTITY = "entryentity";

	public static RequestContext createRequestContext(long userId, Lang lang) {
		RequestContext ctx = RequestContext.get();
		return createRequestContext(ctx, userId, lang);
	}

	public static RequestContext createRequestContext(RequestContext ctx, long userId, Lang lang) {
		String accountId = ctx.getAccountId();
		String tenantId = ctx.getTenantId();
		Triple<String, String, Long> key = new Triple<>(accountId, tenantId, userId);
		// A cached map is reused as is, so changes to the user record are not seen while its entry
		// stays cached.
		Map<String, Object> userInfo = USER_CACHE.get(key);
		if (userInfo == null) {
			userInfo = getUserInfo(userId);
			USER_CACHE.put(key, userInfo);
		}
		return createRequestContext(ctx, userInfo, lang);
	}

	private static RequestContext createRequestContext(RequestContext current, Map<String, Object> user, Lang lang) {
		String accountId = current.getAccountId();
		String tenantId = current.getTenantId();
		// The id comes from the loaded record's primary key rather than the caller's userId, and
		// the same value becomes the uid below.
		String userId = D.s(user.get("id"));
		RequestContext rc = ContextUtil.createRequestContext(accountId, tenantId, userId, D.s(user.get("name")));
		rc.setTraceId(current.getTraceId());
		rc.setTenantCode(current.getTenantCode());
		rc.setUserAgent(current.getUserAgent());
		rc.setUserType(D.s(user.get("usertype")));
		rc.setUserOpenId(D.s(user.get("useropenid")));
		rc.setUid(String.valueOf(userId));
		rc.setLang(lang);
		// The org id is set only when a main department was found; otherwise the context keeps
		// whatever ContextUtil gave it.
		Object dpt_id = user.get("dpt_id");
		if (dpt_id != null) {
			rc.setOrgId(D.l(dpt_id));
		}
		return rc;
	}

	private static Map<String, Object> getUserInfo(long userId) {

		DynamicObject info = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
		Map<String, Object> user = new HashMap<>();
		user.put("id", info.getPkValue());
		user.put("name", info.getString(ProxyUserUtil.NAME));
		user.put("usertype", info.getString(ProxyUserUtil.USER_TYPE));
		user.put("useropenid", info.getString(ProxyUserUtil.USER_OPENID));
		// Every entry not flagged as a part-time post overwrites dpt_id, so with several such
		// entries the last one wins, and with none the key is absent.
		for (DynamicObject entry : info.getDynamicObjectCollection(ProxyUserUtil.ENTRYENTITY)) {
			if (!entry.getBoolean(ProxyUserUtil.IS_PART_JOB)) {
				// 主部门
				user.put("dpt_id", entry.getLong(ProxyUserUtil.DPT_ID));
			}
		}
		return user;
	}

}
