/*
 * The symbol of an imported record, the text before "@ISC@" on its line: "entity,id" or
 * "entity,id,ref". The entity is the entity's number, the id the record's primary key as text
 * (ImportService converts it to the id property's type), and the third part "ref" marks a
 * record that is only referenced by the others, so it is saved only when it does not exist yet.
 */
package kd.bos.isc.service.dts.bean;

public class IscDtsSymbol {

	private final String text;
	private final String entityName;
	private final String id;
	private final boolean ref;

	public IscDtsSymbol(String text) {
		String[] parts = text.trim().split("\\s*,\\s*");
		if (parts.length < 2 || parts.length > 3 || parts[0].isEmpty() || parts[1].isEmpty()
				|| (parts.length == 3 && !"ref".equalsIgnoreCase(parts[2]))) {
			throw new IllegalArgumentException("Invalid symbol '" + text + "', expected entity,id[,ref].");
		}
		this.text = text;
		this.entityName = parts[0];
		this.id = parts[1];
		this.ref = parts.length == 3;
	}

	public String getEntityName() {
		return entityName;
	}

	public Object getId() {
		return id;
	}

	public boolean isRef() {
		return ref;
	}

	@Override
	public String toString() {
		return text;
	}
}
