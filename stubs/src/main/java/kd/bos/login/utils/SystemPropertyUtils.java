// Stand-in for the platform: a tenant's setting, here the JVM system property of that name.
package kd.bos.login.utils;

public class SystemPropertyUtils {

	public static String getProptyByTenant(String key, String tenantId) {
		return System.getProperty(key);
	}
}
