// Stand-in for the platform: the developer (ISV) that owns this environment.
package kd.bos.isv;

public class ISVInfo {

	private final String id;
	private final String name;

	public ISVInfo(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
