// Stand-in for the platform: the ISV of this environment, from the settings isc.isv.id and isc.isv.name.
package kd.bos.isv;

public class ISVService {

	public static ISVInfo getISVInfo() {
		return new ISVInfo(System.getProperty("isc.isv.id", "isc"), System.getProperty("isc.isv.name", "isc"));
	}
}
