package com.elteria.nrcstatedelta.common;

// the NRC's projector driver name: the manufacturer, a space, then the model
public class ProjectorDriverName {
	private final String name;

	public ProjectorDriverName(String name) {
		this.name = name.trim();
	}

	public String getMfgr() {
		return name.split("\\s+")[0];
	}

	@Override
	public String toString() {
		return name;
	}
}
