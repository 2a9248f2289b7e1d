package com.elteria.nrcstatedelta.msgAbstracts;

/**
 * A change of one data point, handed to its listeners
 */
public abstract class DataPtDeltaMsg {
	public abstract DataPt getSourceDataPt();
}
