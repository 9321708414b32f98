/*
 * Builds standalone RequestContext objects for background work and reads values from the current
 * thread's context. Every built context gets a fresh trace id, a tenant code equal to the tenant
 * id, client "JobManager" and the default language. The two-argument form fills in user "1" named
 * "administrator".
 */
package kd.bos.isc.service.task;

import kd.bos.context.RequestContext;
import kd.bos.id.IDService;
import kd.bos.lang.Lang;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.trace.util.TraceIdUtil;

public class ContextUtil {

	public static RequestContext createFakeRequestContext() {
		return createRequestContext("fake_account", "fake_tenant");
	}

	public static RequestContext createRequestContext(String account, String tenant) {
		String userId = "1", userName = "administrator";
		return createRequestContext(account, tenant, userId, userName);
	}

	public static RequestContext createRequestContext(String account, String tenant, String userId, String userName) {
		RequestContext rc = RequestContext.create(false);
		String traceId = TraceIdUtil.createTraceIdString();
		rc.setTraceId(traceId);
		rc.setAccountId(account);
		rc.setTenantId(tenant);
		rc.setTenantCode(tenant);
		rc.setClient("JobManager");
		rc.setUserId(userId);
		rc.setUserName(userName);
		rc.setLang(Lang.defaultLang());
		
		return rc;
	}

	public static boolean isCurrentContext(String account, String tenant) {
		RequestContext ctx = RequestContext.get();
		// Compares exact strings. It throws NullPointerException if the current context's account
		// id is null, or if the account matches and the tenant id is null.
		return ctx.getAccountId().equals(account) && ctx.getTenantId().equals(tenant);
	}

	
	public static long newId() {
		return IDService.get().genLongId();
	}
	
	public static String getTenantProperty(String key) {
		String tenantId = RequestContext.get().getTenantId();
		return SystemPropertyUtils.getProptyByTenant(key, tenantId);
	}

}
