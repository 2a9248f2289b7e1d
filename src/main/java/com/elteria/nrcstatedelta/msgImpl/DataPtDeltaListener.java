package com.elteria.nrcstatedelta.msgImpl;

import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;

import java.util.EventListener;

/**
 * Interface for listeners to incoming delta changes
 *
 */
public interface DataPtDeltaListener extends EventListener {
    public void nrcDeltaEvent(DataPtDeltaMsg o);
}
