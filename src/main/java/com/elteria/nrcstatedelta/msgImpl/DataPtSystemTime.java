/*
 * System-time data point built on the timestamp data point: its overrides build delta and sync
 * messages of its own inner type carrying the stored fTimeStamp, so each message's getSourceDataPt
 * leads back to this instance.
 */
package com.elteria.nrcstatedelta.msgImpl;

import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtTimeStamp;

import java.util.ArrayList;
import java.util.Calendar;

public class DataPtSystemTime
  	extends DataPtTimeStamp
{
	public class DataPtSystemTimeDeltaMsg extends TimestampDeltaMsg{

		public DataPtSystemTimeDeltaMsg(Calendar val) {
			super(val);
		}

		public DataPt getSourceDataPt()
		{	return DataPtSystemTime.this;
		}
	}

	public Class<? extends DataPtDeltaMsg>  getDeltaMsgClass()
	{	return DataPtSystemTimeDeltaMsg.class;
	}

	@Override
	protected DataPtDeltaMsg createDeltaMessage() {
		return new DataPtSystemTimeDeltaMsg(fTimeStamp);
	}	
	
	@Override
	protected ArrayList<DataPtDeltaMsg> createSyncDeltaMessages()
	{	if (fTimeStamp == null) return null;
		ArrayList<DataPtDeltaMsg> sync = new ArrayList<DataPtDeltaMsg>();
		sync.add(new DataPtSystemTimeDeltaMsg(fTimeStamp));
		return sync;
	}


}
