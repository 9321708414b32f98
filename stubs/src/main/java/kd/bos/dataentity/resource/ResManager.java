// Stand-in for the platform: resource texts; the text given is the only language, formatted with its arguments.
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String key, String project, Object... args) {
		return args == null || args.length == 0 ? text : String.format(text, args);
	}
}
