/*
 * Keeps a volume level as an integer data point and reports it through DataPtVolLevelDeltaMsg, an
 * inner class whose messages are each bound to the instance that created them. setValue only
 * defers to DataPtInteger.
 */
package com.elteria.nrcstatedelta.msgImpl;

import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtInteger;

import java.util.ArrayList;

public class DataPtVolLevel
	extends DataPtInteger
{
	public class DataPtVolLevelDeltaMsg extends IntegerDeltaMsg{

		public DataPtVolLevelDeltaMsg(Integer val) {
			super(val);
		}

		public DataPt getSourceDataPt() {
			// The qualified this returns the enclosing DataPtVolLevel, so each message points back
			// to the data point that built it.
			return DataPtVolLevel.this;
		}
	}
	
	protected IntegerDeltaMsg createDeltaMessage()
	{	return new DataPtVolLevelDeltaMsg(fIntValue);
	}
	
	@Override
	public void setValue(Integer val)
	{	super.setValue(val);
	}
	
	public Class<? extends DataPtDeltaMsg>  getDeltaMsgClass()
	{	return  DataPtVolLevelDeltaMsg.class; 
	}
	
	protected ArrayList<DataPtDeltaMsg> createSyncDeltaMessages()
	{	if (fIntValue == null) { return null; }
		ArrayList<DataPtDeltaMsg> sync = new ArrayList<DataPtDeltaMsg>();
		sync.add(new DataPtVolLevelDeltaMsg(fIntValue));
		return sync;
	}

}
