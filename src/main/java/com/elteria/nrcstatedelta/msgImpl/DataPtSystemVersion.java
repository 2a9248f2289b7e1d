/*
 * Holds the firmware version and revision read from a "VV.RR" text whose two fields are
 * hexadecimal. parse stores both and fires a SystemVersionDeltaMsg only when either changes;
 * getValue, toString and the sync message format them back to the same two-digit hex form.
 */
package com.elteria.nrcstatedelta.msgImpl;

import com.elteria.nrcstatedelta.common.ParseException;
import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;

import java.util.ArrayList;

public class DataPtSystemVersion extends  DataPt
{	
	private Integer fVersion;		// specified as double digit
	private Integer fRevision;
	
	protected String getValue()
	{	if (fVersion == null) return null;
		return String.format("%02X.%02X", fVersion, fRevision);
	}

	public Class<? extends DataPtDeltaMsg>  getDeltaMsgClass()
	{	return  SystemVersionDeltaMsg.class; 
	}

	public class SystemVersionDeltaMsg extends DataPtDeltaMsg 
	{	
		protected int vers;
		protected int rev;
		
		public SystemVersionDeltaMsg(int vers,int rev )
		{	this.vers = vers;
			this.rev = rev;
		}
		
		public String toString()
		{	
			return String.format("%02X.%02X", vers, rev);
		}
		
		public int getVersion()
		{	return vers;
		}
		public int getRevision()
		{	return rev;
		}
		
		public DataPt getSourceDataPt()
		{	return DataPtSystemVersion.this;
		}
	}
	
	@Override
	protected void parse(int RS_offset,CharSequence stateMsg) throws ParseException
	{	try {
			// Characters 0-1 and 3-4 are parsed as hex and index 2 is skipped unchecked, so
			// "0A.1F" gives version 10 and revision 31, shown again as "0A.1F".
			Integer vers = new Integer(Integer.parseInt(stateMsg.subSequence(0, 2).toString(), 16));
			Integer rev = new Integer(Integer.parseInt(stateMsg.subSequence(3, 5).toString(), 16));
			// fVersion is null before the first parse, so equals fails and the first message
			// always fires; both fields are set together, so neither is null afterwards.
			if (!vers.equals(fVersion) || !rev.equals(fRevision)){
				fRevision=rev;
				fVersion=vers;
				fireListener(new SystemVersionDeltaMsg(fVersion,fRevision));
			}
		} catch (NumberFormatException ex){
			throw new ParseException("Can't parse firmware version "+stateMsg);
		}
	}

	@Override
	protected ArrayList<DataPtDeltaMsg> createSyncDeltaMessages()
	{	if (fVersion == null) { return null; }
		ArrayList<DataPtDeltaMsg> sync = new ArrayList<DataPtDeltaMsg>();
		sync.add(new SystemVersionDeltaMsg(fVersion,fRevision));
		return sync;
	}

}
