package com.elteria.nrcstatedelta;

import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;

import java.util.EventListener;

/**
 * Interface for NRCMonitor API to provide updates on NRC Data point deltas
 *
 */
public interface NRCMonitorDeltaListener extends EventListener {
    
    /**
     * Called when the data in the Data point specified changes
     * @param hostName
     * @param dd
     * @param userArgs
     */
    void NRCDataDelta(String hostName, DataPtDeltaMsg dd, Object userArgs);

}
