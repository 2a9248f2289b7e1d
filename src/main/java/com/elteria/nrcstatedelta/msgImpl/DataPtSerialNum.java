/*
 * Serial-number data point built on the string data point: it supplies a message subclass whose
 * source is this instance, and a sync list holding one message with the current string, or null
 * before any string is held.
 */
package com.elteria.nrcstatedelta.msgImpl;

import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtString;

import java.util.ArrayList;

public class DataPtSerialNum
  	extends DataPtString{

	/**
	 * Inner class, so getSourceDataPt can return the enclosing data point.
	 */
	public class DataPtSerialNumDeltaMsg extends StringDeltaMsg{
		public DataPtSerialNumDeltaMsg(String r)
		{
			super(r);
		}

		public DataPt getSourceDataPt() {
			return DataPtSerialNum.this;
		}

	}

	@Override
	public Class<? extends DataPtDeltaMsg> getDeltaMsgClass() {
		return DataPtSerialNumDeltaMsg.class;
	}

	@Override
	protected DataPtDeltaMsg createDeltaMessage()	{
		
		return new DataPtSerialNumDeltaMsg(fStr);
	}
	
	@Override
	protected ArrayList<DataPtDeltaMsg> createSyncDeltaMessages()
	{	if (fStr == null) return null;
		ArrayList<DataPtDeltaMsg> sync = new ArrayList<DataPtDeltaMsg>();
		sync.add(new DataPtSerialNumDeltaMsg(fStr));
		return sync;
	}

}
