// Stand-in for the platform: the request context (account, tenant, user, language) of the current thread.
package kd.bos.context;

import kd.bos.lang.Lang;
import kd.bos.trace.util.TraceIdUtil;

public class RequestContext implements Cloneable {

	private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<RequestContext>();

	private String accountId, tenantId, tenantCode, client, userId, userName, traceId, userAgent, userType,
			userOpenId, uid;
	private Lang lang;
	private long orgId;

	public static RequestContext get() {
		return CURRENT.get();
	}

	public static void set(RequestContext ctx) {
		if (ctx == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(ctx);
		}
	}

	public static RequestContext create(boolean setCurrent) {
		RequestContext ctx = new RequestContext();
		if (setCurrent) {
			set(ctx);
		}
		return ctx;
	}

	/** Sets the current thread's context from the settings: the configured account and tenant, user 1. */
	public static RequestContext init() {
		RequestContext ctx = create(true);
		ctx.accountId = System.getProperty("isc.account.id", "1001");
		ctx.tenantId = ctx.tenantCode = System.getProperty("isc.tenant.id", "isc");
		ctx.userId = ctx.uid = "1";
		ctx.userName = "administrator";
		ctx.lang = Lang.zh_CN;
		ctx.traceId = TraceIdUtil.createTraceIdString();
		return ctx;
	}

	public RequestContext copy() {
		try {
			return (RequestContext) clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public long getCurrUserId() {
		return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
	}

	public String getAccountId() { return accountId; }
	public void setAccountId(String accountId) { this.accountId = accountId; }
	public String getTenantId() { return tenantId; }
	public void setTenantId(String tenantId) { this.tenantId = tenantId; }
	public String getTenantCode() { return tenantCode; }
	public void setTenantCode(String tenantCode) { this.tenantCode = tenantCode; }
	public String getClient() { return client; }
	public void setClient(String client) { this.client = client; }
	public String getUserId() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getTraceId() { return traceId; }
	public void setTraceId(String traceId) { this.traceId = traceId; }
	public String getUserAgent() { return userAgent; }
	public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
	public String getUserType() { return userType; }
	public void setUserType(String userType) { this.userType = userType; }
	public String getUserOpenId() { return userOpenId; }
	public void setUserOpenId(String userOpenId) { this.userOpenId = userOpenId; }
	public String getUid() { return uid; }
	public void setUid(String uid) { this.uid = uid; }
	public Lang getLang() { return lang; }
	public void setLang(Lang lang) { this.lang = lang; }
	public long getOrgId() { return orgId; }
	public void setOrgId(long orgId) { this.orgId = orgId; }
}
