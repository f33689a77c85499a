package model;

import java.util.HashMap;
import java.util.Map;

/**
 * One stored entity: an id, a name, string properties and nested entities kept under a field name.
 */
public class Entity {

	private Integer id;
	private String name;
	private Map<String, String> mapProperties = new HashMap<String, String>();
	private Map<String, Entity> mapEntityProperties = new HashMap<String, Entity>();

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, String> getMapProperties() {
		return mapProperties;
	}

	public void setMapProperties(Map<String, String> mapProperties) {
		this.mapProperties = mapProperties;
	}

	public Map<String, Entity> getMapEntityProperties() {
		return mapEntityProperties;
	}
}
