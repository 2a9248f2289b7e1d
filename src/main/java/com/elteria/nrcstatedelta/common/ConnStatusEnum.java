/*
 * Enumerates connection states, each pairing a terminal flag with a readable description of the
 * state.
 */
package com.elteria.nrcstatedelta.common;

public enum ConnStatusEnum {
	eAQUIRING(false, "Looking for NRC"),
	eWAIT_RETRY(false, "Retrying connection to NRC"),
	eBAD_AUTH(true, "The credentials for the NRC are not correct (userid/password)"),
	eCONNECTED(true, "Connected"),
	eSTOPPED(true, "Gave up trying to connect"),
	eNOTNRC(true, "The hostname does not appear to be an NRC");
	
	/**
	 * True for eBAD_AUTH, eCONNECTED, eSTOPPED and eNOTNRC; false only for eAQUIRING and
	 * eWAIT_RETRY.
	 */
	public final boolean isTerminalState;
	public final String description;
	ConnStatusEnum(boolean isTerminalState, String description) {
		this.isTerminalState = isTerminalState;
		this.description = description;
	}
}
