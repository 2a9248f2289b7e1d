package com.elteria.nrcstatedelta.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Power state of the room display, as sent by the NRC in its power state
 * message: one status character, listed here with each state.
 */
public enum PowerStatusEnum {
	eDISPLAY_STATE_FULLOFF('0'),
	eDISPLAY_STATE_WARM_NO_COM('1'),		// warming up, display not answering yet
	eDISPLAY_STATE_WARM_COM_NO_POFF('2'),	// warming up, power off locked out
	eDISPLAY_STATE_FULLON('3'),
	eDISPLAY_STATE_GOINGDN_NO_COM('4'),		// cooling down, display not answering
	eDISPLAY_STATE_GOINGDN_COM_NO_PON('5');	// cooling down, power on locked out

	/**
	 * maps the status character of the message to its state
	 */
	public static final Map<Character, PowerStatusEnum> powerStatusMsgCode = new HashMap<Character, PowerStatusEnum>();

	static {
		for (PowerStatusEnum st : values()) {
			powerStatusMsgCode.put(st.msgCode, st);
		}
	}

	private final char msgCode;

	PowerStatusEnum(char msgCode) {
		this.msgCode = msgCode;
	}

	/**
	 * @return the status character of this state in the NRC's message
	 */
	public char getMsgCode() {
		return msgCode;
	}
}
