package com.elteria.nrcstatedelta;

import java.util.EventListener;

/**
 * Listener which gets a callback when RX messages come in from the node, e.g. from the power poll command or from RX_BACK
 *
 */
public interface StateDeltaMsgListener extends EventListener {
	/**
	 * This receives the msg from the node, e.g. from the power poll command.  The msg includes things like warmups and
	 * cooldowns, power off, power on, pending warmup etc, error message etc.
	 * 
	 * @param msg
	 */
	void stateDeltaMessageRcpt(StringBuffer msg);

}
