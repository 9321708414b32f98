// Stand-in for the platform: the languages, the current one read from the request context.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
	zh_CN, zh_TW, en_US;

	public static Lang defaultLang() {
		return zh_CN;
	}

	public static Lang get() {
		RequestContext ctx = RequestContext.get();
		return ctx == null || ctx.getLang() == null ? defaultLang() : ctx.getLang();
	}
}
