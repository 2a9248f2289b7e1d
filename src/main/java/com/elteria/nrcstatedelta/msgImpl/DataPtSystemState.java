/*
 * Tracks the device's system state, decoded from a one-character status code into SystemStateEnum.
 * parse maps the code, stores it and notifies listeners with a SystemStateDeltaMsg only when the
 * state changes. createSyncDeltaMessages replays the stored state as a single message, and
 * getValue exposes it; both give null until the first successful parse.
 */
package com.elteria.nrcstatedelta.msgImpl;

import com.elteria.nrcstatedelta.common.ParseException;
import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class DataPtSystemState
  	extends DataPt
{

	private SystemStateEnum fSystemState;
	
	public static enum	SystemStateEnum {
		eSYSTEM_STATE_NORMAL,
		eSYSTEM_STATE_LOCKED,
		eSYSTEM_STATE_HIDDEN_FUNCTION,
		eSYSTEM_STATE_SECURITY_CODE,
		eSYSTEM_STATE_IR_LEARNING,
		eSYSTEM_STATE_AUX_AUDIO;
	    /**
	     * Display text for each state; every constant has an entry.
	     */
	    public static Map<SystemStateEnum,String> systemStatusHuman = new EnumMap<SystemStateEnum,String>(SystemStateEnum.class);
	    static {
			systemStatusHuman.put(eSYSTEM_STATE_NORMAL,"Normal Operations");
			systemStatusHuman.put(eSYSTEM_STATE_LOCKED,"Panel Locked");
			systemStatusHuman.put(eSYSTEM_STATE_HIDDEN_FUNCTION,"Hidden Function");
			systemStatusHuman.put(eSYSTEM_STATE_SECURITY_CODE,"Security Code Being Entered");
			systemStatusHuman.put(eSYSTEM_STATE_IR_LEARNING,"In IR Learning");
			systemStatusHuman.put(eSYSTEM_STATE_AUX_AUDIO,"Aux audio");
		
		}
	    // maps the status character of the message to its state
	    private static Map<Character,SystemStateEnum> systemStatusMsgCode = new HashMap<Character,SystemStateEnum>();
		
	    
	    static {
			systemStatusMsgCode.put('n',eSYSTEM_STATE_NORMAL);
			systemStatusMsgCode.put('l',eSYSTEM_STATE_LOCKED);
			systemStatusMsgCode.put('h',eSYSTEM_STATE_HIDDEN_FUNCTION);
			systemStatusMsgCode.put('s',eSYSTEM_STATE_SECURITY_CODE);
			systemStatusMsgCode.put('i',eSYSTEM_STATE_IR_LEARNING);
			systemStatusMsgCode.put('a',eSYSTEM_STATE_AUX_AUDIO);
		
		}

	}
	
	protected SystemStateEnum getValue()
	{	
		return fSystemState;
	}
	
	
	public Class<? extends DataPtDeltaMsg>  getDeltaMsgClass()
	{	return SystemStateDeltaMsg.class;
	}
	
	public class SystemStateDeltaMsg extends DataPtDeltaMsg{
		private SystemStateEnum stat;
		public SystemStateDeltaMsg(SystemStateEnum val){
			stat =  val;
		}
		
		public String toString()
		{	return stat.toString();
		}
		
		public SystemStateEnum getValue(){
			return stat;
		}
		
		public DataPt getSourceDataPt()
		{	return DataPtSystemState.this;
		}


	}
	
	@Override
	protected void parse(int start, CharSequence msg) throws ParseException {
		// Only the first character of msg is read, so "l" and "lx" both give eSYSTEM_STATE_LOCKED;
		// an unlisted or uppercase character maps to null and fails below.
		SystemStateEnum newSystemState = SystemStateEnum.systemStatusMsgCode.get(msg.charAt(0));
		if (newSystemState == null) throw new ParseException("invalid system status message ");
		// Comparing against the stored state suppresses a message when the same code repeats, and
		// the first parse always fires because fSystemState starts as null.
		if (fSystemState != newSystemState){
			fSystemState = newSystemState;
			fireListener(new SystemStateDeltaMsg(newSystemState));
		}
	}

	@Override
	protected ArrayList<DataPtDeltaMsg> createSyncDeltaMessages()
	{	
		// Returns null rather than an empty list before any state has been parsed.
		if (fSystemState == null) { return null; }
		ArrayList<DataPtDeltaMsg> sync = new ArrayList<DataPtDeltaMsg>();
		sync.add(new SystemStateDeltaMsg(fSystemState));
		return sync;
	}

}
