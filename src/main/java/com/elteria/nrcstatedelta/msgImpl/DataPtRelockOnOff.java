/*
 * Holds a yes/no relock flag on top of DataPtBoolYN that can also be set directly with setValue.
 * setValue and sync both build their messages through createDeltaMessage from the current flag.
 */
package com.elteria.nrcstatedelta.msgImpl;

import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtBoolYN;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;

import java.util.ArrayList;

public class DataPtRelockOnOff extends DataPtBoolYN {
	
	public DataPtRelockOnOff() {
	}
	
	public class DataPtRelockOnOffDeltaMsg extends DataPtBoolYN.BoolDeltaMsg {
		public DataPtRelockOnOffDeltaMsg(boolean val) {
			super(val);
		}
		
		@Override
		public DataPt getSourceDataPt() {
			return DataPtRelockOnOff.this;
		}
	}
	
	@Override
	protected BoolDeltaMsg createDeltaMessage() {
		return new DataPtRelockOnOffDeltaMsg(fBool);
	}
	
	@Override
	public Class<? extends DataPtDeltaMsg> getDeltaMsgClass() {
		return DataPtRelockOnOffDeltaMsg.class;
	}
	
	public void setValue(boolean shouldLock) {
		// The null check runs first, so unboxing fBool never sees null. The first call always
		// fires; later calls fire only when the value flips.
		if(fBool == null || shouldLock != fBool) {
			fBool = shouldLock;
			fireListener(createDeltaMessage());
		}
	}
	
	@Override
	protected ArrayList<DataPtDeltaMsg> createSyncDeltaMessages() {
		if (fBool==null) {
			return null;
		}
		ArrayList<DataPtDeltaMsg> sync = new ArrayList<DataPtDeltaMsg>();
		sync.add(createDeltaMessage());
		return sync;
	}

}
