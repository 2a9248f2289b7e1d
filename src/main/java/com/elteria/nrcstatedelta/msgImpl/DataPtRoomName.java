/*
 * Holds a room name string as a data point, reusing DataPtString's handling and producing delta
 * messages whose getSourceDataPt points back to this room-name instance.
 */
package com.elteria.nrcstatedelta.msgImpl;

import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtString;

import java.util.ArrayList;

public class DataPtRoomName extends DataPtString {
	
	public DataPtRoomName() {
	}
	
	public class DataPtRoomNameDeltaMsg extends StringDeltaMsg {
		public DataPtRoomNameDeltaMsg(String val) {
			super(val);
		}
		
		@Override
		public DataPt getSourceDataPt() {
			return DataPtRoomName.this;
		}
	}

    @Override
    public Class<? extends DataPtDeltaMsg> getDeltaMsgClass() {
    	return DataPtRoomNameDeltaMsg.class;
    }
	
    @Override
    protected DataPtDeltaMsg createDeltaMessage() {
    	return new DataPtRoomNameDeltaMsg(fStr);
    }

	@Override
	protected ArrayList<DataPtDeltaMsg> createSyncDeltaMessages() {
		// Before any name is set there is nothing to sync, so null is returned. Otherwise one
		// message carries the current name.
		if (this.fStr==null) {
			return null;
		}
		ArrayList<DataPtDeltaMsg> sync = new ArrayList<DataPtDeltaMsg>();
		sync.add(new DataPtRoomNameDeltaMsg(fStr));
		return sync;
	}

	
}
