/*
 * Specializes the DataPtTimeStamp base for the last reboot time by supplying a delta message type
 * whose source is this instance. createDeltaMessage and createSyncDeltaMessages both wrap the
 * current fTimeStamp, and the sync list stays null until a timestamp is held.
 */
package com.elteria.nrcstatedelta.msgImpl;

import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtTimeStamp;

import java.util.ArrayList;
import java.util.Calendar;

public class DataPtLastReboot extends DataPtTimeStamp {

	/**
	 * Declared as an inner class so that getSourceDataPt can return the enclosing data point.
	 */
	public class DataPtLastRebootDeltaMsg extends TimestampDeltaMsg
	{
		public DataPtLastRebootDeltaMsg( Calendar val) {
			super( val );
		}

		@Override
		public DataPt getSourceDataPt() {
			return DataPtLastReboot.this;
		}
	}

	@Override
	public Class<? extends DataPtDeltaMsg> getDeltaMsgClass() {
		return DataPtLastRebootDeltaMsg.class;
	}

	@Override
	protected TimestampDeltaMsg createDeltaMessage() {
		return( new DataPtLastRebootDeltaMsg( this.fTimeStamp ));
	}

	@Override
	protected ArrayList<DataPtDeltaMsg> createSyncDeltaMessages() {
		if ( fTimeStamp == null ) return null;
		ArrayList<DataPtDeltaMsg> sync = new ArrayList<DataPtDeltaMsg>();
		sync.add( new DataPtLastRebootDeltaMsg( this.fTimeStamp ) );
		return sync;
	}

}
