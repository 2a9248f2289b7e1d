/*
 * Holds the last button event reported by the NRC and the time it was seen. parse decodes a hex
 * event code and fires a LastButtonDeltaMsg only when the event differs from the stored one.
 * createSyncDeltaMessages returns the stored event and time as a one-element list once any event
 * has arrived.
 */
package com.elteria.nrcstatedelta.msgImpl;

import com.elteria.nrcstatedelta.common.EventIDEnum;
import com.elteria.nrcstatedelta.common.ParseException;
import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtTimeStamp;

import java.util.ArrayList;
import java.util.Calendar;

public class DataPtLastButton extends DataPt {

	protected EventIDEnum fLastButtPressed;
	protected Calendar fLastPressedTime;

	public Calendar getLastPressedTime() 
	{
		return( this.fLastPressedTime );
	}
	
	public EventIDEnum getValue() 
	{
		return( this.fLastButtPressed );
	}
	
	@Override
	public Class<? extends DataPtDeltaMsg> getDeltaMsgClass() {
		return LastButtonDeltaMsg.class;
	}
	
	public class LastButtonDeltaMsg extends DataPtDeltaMsg
	{
		protected EventIDEnum lastButtPressed;
		protected Calendar lastPressedTime;
		
		public LastButtonDeltaMsg( EventIDEnum lastButt, Calendar lastPressed) {
			this.lastButtPressed = lastButt;
			this.lastPressedTime = lastPressed;
		}
		
		public String toString () {
			return( String.format( "%s %s", this.lastButtPressed.toString(), DataPtTimeStamp.timeStampFormat( this.lastPressedTime )) );
		}

		public EventIDEnum getLastButtPressed() {
			return lastButtPressed;
		}

		public Calendar getLastPressedTime() {
			return lastPressedTime;
		}

		@Override
		public DataPt getSourceDataPt() {
			return DataPtLastButton.this;
		}
	}

	@Override
	protected void parse(int idx, CharSequence charSequence)
	throws ParseException
	{
		try {
		    // The whole sequence is read as hex, so "1A" gives 26, which EventIDEnum.getEvEnum
		    // maps to an event; both an unmapped code and bad hex end in ParseException.
		    int evIdx = Integer.parseInt( charSequence.toString(), 16 );
		    EventIDEnum lastEv = EventIDEnum.getEvEnum( evIdx );
			if ( lastEv == null )
				throw new ParseException( "Unknown last Key " + evIdx);
			// A repeat of the same event neither fires nor refreshes the stored time.
			if ( lastEv != this.fLastButtPressed ) {
				this.fLastButtPressed = lastEv;
				fireListener( new LastButtonDeltaMsg( this.fLastButtPressed, Calendar.getInstance() ));

				this.fLastPressedTime = Calendar.getInstance();
			}
    	}
		catch( NumberFormatException e )
		{
			throw new ParseException( "Invalid Hex Bytes " + charSequence );
		}
	}

	@Override
	protected ArrayList<DataPtDeltaMsg> createSyncDeltaMessages() {
		// This stays null until the first event is parsed, so there is nothing to sync.
		if ( fLastButtPressed == null ) return null;
		ArrayList<DataPtDeltaMsg> sync = new ArrayList<DataPtDeltaMsg>();
		sync.add( new LastButtonDeltaMsg(this.fLastButtPressed, this.fLastPressedTime ) );
		return sync;
	}


}
