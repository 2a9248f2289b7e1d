package com.elteria.nrcstatedelta;

import com.elteria.nrcstatedelta.common.ConnState;

import java.util.EventListener;

/**
 * Interface for the StateDeltaComStatusListenerList
 *
 */
public interface StateDeltaComStatusListener extends EventListener {
	/**
	 * Call backs from node going from connected to disconnected to connected
	 * @param state
	 */
	void comStatusChg(ConnState state);
}
