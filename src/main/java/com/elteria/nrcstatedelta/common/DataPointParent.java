/*
 * Looks up a held data point by its class and reports a host name.
 */
package com.elteria.nrcstatedelta.common;

import com.elteria.nrcstatedelta.msgAbstracts.DataPt;

public interface DataPointParent {
	<C extends DataPt> C getDataPoint(Class<C> dataPointType);
	String getHostName();
}
