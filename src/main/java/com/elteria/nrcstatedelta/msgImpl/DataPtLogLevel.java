/*
 * Specializes the DataPtDecimal base for a log level value by pairing it with its own delta
 * message type whose source is this instance. createDeltaMessage and createSyncDeltaMessages both
 * wrap the current fDecimalValue, and the sync list is null while no value is held.
 */
package com.elteria.nrcstatedelta.msgImpl;

import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDecimal;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;

import java.util.ArrayList;

public class DataPtLogLevel extends DataPtDecimal {

	/**
	 * Declared as an inner class so that getSourceDataPt can return the enclosing data point.
	 */
	public class DataPtLogLevelDeltaMsg extends DecimalDeltaMsg
	{
		public DataPtLogLevelDeltaMsg( Float val) {
			super( val );
		}

		@Override
		public DataPt getSourceDataPt() {
			return DataPtLogLevel.this;
		}
	}

	@Override
	public Class<? extends DataPtDeltaMsg> getDeltaMsgClass() {
		return DataPtLogLevelDeltaMsg.class;
	}

	@Override
	protected ArrayList<DataPtDeltaMsg> createSyncDeltaMessages() {
		if ( fDecimalValue == null ) return null;
		ArrayList<DataPtDeltaMsg> sync = new ArrayList<DataPtDeltaMsg>();
		sync.add( new DataPtLogLevelDeltaMsg( this.fDecimalValue ) );
		return sync;
	}

	@Override
	protected DataPtDeltaMsg createDeltaMessage() {
		return( new DataPtLogLevelDeltaMsg( this.fDecimalValue ) );
	}

}
