/*
 * Single shared in-memory copy of the EEPROM settings, filled by EEpromStructure.readEEprom and
 * written out by persist.
 */
package com.elteria.touchpanel.platform.pieeprom;

/**
 * The settings kept in the HAT EEPROM.
 */
public class EEpromSettings {

	private static final EEpromSettings instance = new EEpromSettings();

	/**
	 * Zero until readEEprom or setConvergenceThreshold runs.
	 */
	private int convergenceThreshold;

	public static EEpromSettings getInstance() {
		return instance;
	}

	public int getConvergenceThreshold() {
		return convergenceThreshold;
	}

	public void setConvergenceThreshold(int convergenceThreshold) {
		this.convergenceThreshold = convergenceThreshold;
	}
}
