// Stand-in for the platform: calls another app's service; the one service here is the AI privacy agreement.
package kd.bos.servicehelper;

public class DispatchServiceHelper {

	private static volatile boolean userAgree;

	/** Records whether the user agreed to the AI privacy agreement (what the agreement form stores). */
	public static void setUserAgree(boolean agree) {
		userAgree = agree;
	}

	public static Object invokeBizService(String appId, String cloudId, String serviceName, String methodName, Object... args) {
		if ("ai".equals(appId) && "gai".equals(cloudId) && "GaiPrivacyService".equals(serviceName)
				&& "isUserAgree".equals(methodName)) {
			return userAgree;
		}
		throw new IllegalArgumentException("No service " + appId + "/" + cloudId + "/" + serviceName + "." + methodName);
	}
}
