/*
 * Maps single-character feedback codes to feedback states, filling a public lookup map from every
 * constant when the enum class loads.
 */
package com.elteria.nrcstatedelta.common;

import java.util.HashMap;
import java.util.Map;

public enum FeedBackState {
	
	eFEEDBACK_OFF('0'),
	eFEEDBACK_DIM('d'),
	eFEEDBACK_BLINK('b'),
	eFEEDBACK_FULLON('1');

	private final Character feedbackSt;
	/**
	 * Lookup by code, e.g. 'd' gives eFEEDBACK_DIM.
	 */
	public static Map<Character, FeedBackState> stMsgEnum = new HashMap<Character, FeedBackState>();

	static {
		for (FeedBackState st : FeedBackState.values()) {
			stMsgEnum.put(st.getFBStateId(), st);			
		}
	}

	FeedBackState(Character st) {
		this.feedbackSt= st;  
	}
	public Character getFBStateId() {
		return feedbackSt;
	}

}
