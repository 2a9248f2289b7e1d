package com.elteria.touchpanel.settings;

// when the keypad lock covers the panel (only with an unlock PIN set)
public enum LockWhenEnum {
	NEVER("Never"),
	ON_DISPLAY_POWER_OFF("On display power off"),
	ON_SLEEP("On screen sleep");

	public final String human;
	LockWhenEnum(String human) {
		this.human = human;
	}
	public static LockWhenEnum fromHuman(String h) {
		for (LockWhenEnum v : values()) {
			if (v.human.equals(h)) {
				return v;
			}
		}
		return null;
	}
}
