/* Stand-in for the workflow access API (not served by any registry): only the members this project calls, as plain beans. */
package org.eclipse.jwt.wam.api.model;

import java.util.HashMap;
import java.util.Map;

/** A task of a process instance, with its variables as properties. */
public class Activity {

	private String id;
	private String name;
	private String state;
	private Map<String, Object> properties = new HashMap<String, Object>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}
}
