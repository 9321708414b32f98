// Stand-in for the platform: this node's ids, from the settings isc.instance.id, isc.cluster.name, isc.app.ids.
package kd.bos.instance;

public class Instance {

	public static String getInstanceId() {
		return System.getProperty("isc.instance.id", "isc-node-1");
	}

	public static String getClusterName() {
		return System.getProperty("isc.cluster.name", "isc");
	}

	public static String[] getAppIds() {
		return System.getProperty("isc.app.ids", "iscb").trim().split("\\s*,\\s*");
	}
}
