/*
 * Data point with no state: parse ignores its input, there is no delta message class, and
 * createSyncDeltaMessages returns null, so it yields no messages.
 */
package com.elteria.nrcstatedelta.msgImpl;

import com.elteria.nrcstatedelta.common.ParseException;
import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;

import java.util.ArrayList;

public class DataPtWebviewVersion extends  DataPt
{	
	
	public Class<? extends DataPtDeltaMsg>  getDeltaMsgClass()
	{	return null;
			
	}
	
	@Override
	protected void parse(int RS_offset,CharSequence stateMsg) throws ParseException
	{	
	}
	
	@Override
	protected ArrayList<DataPtDeltaMsg> createSyncDeltaMessages() {
		return null;
	}
}
