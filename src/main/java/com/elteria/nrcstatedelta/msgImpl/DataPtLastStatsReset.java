/*
 * Specializes the DataPtTimeStamp base for the time statistics were last reset by supplying a
 * delta message type whose source is this instance. createDeltaMessage and createSyncDeltaMessages
 * both wrap the current fTimeStamp, and the sync list stays null until a timestamp is held.
 */
package com.elteria.nrcstatedelta.msgImpl;

import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtTimeStamp;

import java.util.ArrayList;
import java.util.Calendar;

public class DataPtLastStatsReset extends DataPtTimeStamp {

	/**
	 * Declared as an inner class so that getSourceDataPt can return the enclosing data point.
	 */
	public class DataPtLastStatsResetDeltaMsg extends TimestampDeltaMsg
	{
		public DataPtLastStatsResetDeltaMsg( Calendar val) {
			super( val );
		}

		@Override
		public DataPt getSourceDataPt() {
			return DataPtLastStatsReset.this;
		}
	}

	@Override
	public Class<? extends DataPtDeltaMsg> getDeltaMsgClass() {
		return DataPtLastStatsResetDeltaMsg.class;
	}

	@Override
	protected ArrayList<DataPtDeltaMsg> createSyncDeltaMessages() {
		if ( fTimeStamp == null ) return null;
		ArrayList<DataPtDeltaMsg> sync = new ArrayList<DataPtDeltaMsg>();
		sync.add( new DataPtLastStatsResetDeltaMsg( this.fTimeStamp ) );
		return sync;
	}

	@Override
	protected DataPtDeltaMsg createDeltaMessage() {
		return( new DataPtLastStatsResetDeltaMsg( this.fTimeStamp ) );
	}

}
