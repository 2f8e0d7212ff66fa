/*
 * An id-name pair, as held in static fields of enum-like classes and found by IdNameTool.
 */
package commons.enums;

public class IdName {
	protected final Integer id;
	protected final String name;

	public IdName(Integer id, String name) {
		this.id = id;
		this.name = name;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
