/*
 * Parses the text of a configuration file into typed settings and per-event action lists. The
 * constructor hands the text to the inherited parseFile. The overridden parseLine handles each
 * keyed line it receives and stores RS-232 actions in actlists, keyed by event. checkSemantics
 * resolves the projector driver name. Static two-way tables translate RS-232 settings to and from
 * the small indices written in the file. The nested action classes form a single inheritance
 * chain: each toString emits its own comma-led properties and then appends its parent's.
 */
package com.elteria.nrcstatedelta.common;

import java.util.ArrayList;
import java.util.HashMap;

import com.elteria.nrcstatedelta.common.RSCodeParameters.BaudRate232;
import com.elteria.nrcstatedelta.common.RSCodeParameters.NumBits232;
import com.elteria.nrcstatedelta.common.RSCodeParameters.Parity232;
import com.elteria.nrcstatedelta.common.RSCodeParameters.StopBits232;

/**
 * The getters read the inherited strings, bytes and words maps, so they reflect whatever parsing
 * stored there; a missing byte or word gets a fallback value.
 */
public class CfgFileNRC1142 extends CfgFileBase {

	/**
	 * The order of these constants is part of the file format, because getPowerSenseType indexes
	 * values() with the stored byte: 0 is none, 1 is RS-232 and 2 is sensor.
	 */
	public enum PowerSenseType {
		POWER_SENSE_NONE,
		POWER_SENSE_RS232,
		POWER_SENSE_SENSOR
	};

	/**
	 * Each event gets one list, created when its first action arrives, and the list keeps the
	 * order in which parseLine added the actions.
	 */
	private HashMap<EventIDEnum, ArrayList<ActionBase>>	actlists = new HashMap<EventIDEnum, ArrayList<ActionBase>>();

	/**
	 * This field stays null until checkSemantics succeeds.
	 */
	private ProjectorDriverName	projDriverNameRecord;
	
	
	public CfgFileNRC1142(String contents) throws ParseException {
		this.parseFile  (contents);
		
	}
	

	public String getRawProjName () {
		return strings.get (NRC1142Strings.CFG_PROJ_DRIVER_STR).toSimpleString();
	}
	
	public ProjectorDriverName getProjDriverName () {
		return projDriverNameRecord;
	}
	
	/**
	 * An absent byte, or one outside 0..2, yields POWER_SENSE_NONE instead of an error; for
	 * example, 1 gives POWER_SENSE_RS232 and 5 gives POWER_SENSE_NONE.
	 */
	public PowerSenseType getPowerSenseType() {
		Integer val = bytes.get(NRC1142Bytes.CFG_POWER_SENSE_BYTE);
		if (val == null || val < 0 || val > 2) {
			return PowerSenseType.POWER_SENSE_NONE;
		} else {
			return PowerSenseType.values()[val];
		}
	}
	
	/**
	 * The word is stored in 100 ms units, so a stored 25 returns 2500; a missing word returns 0.
	 */
	public int getPowerPollingIntervalInMS () {
		Integer ppolInt = words.get(NRC1142Words.CFG_POWER_POLL_INTERVAL_WORD);
		return (ppolInt!=null) ? (ppolInt * 100) : (0);
	}
	
	
    /**
     * The index is the number written in the file, so BAUD=3 selects 9600. The reverse map is
     * built by walking the forward map, so the two always agree, and an index with no entry comes
     * back as null.
     */
    private static HashMap<RSCodeParameters.BaudRate232, Integer> baudToIdx = new HashMap<RSCodeParameters.BaudRate232, Integer> ();
    private static HashMap<Integer, RSCodeParameters.BaudRate232> idxToBaud = new HashMap<Integer, RSCodeParameters.BaudRate232> ();
    static {
    	baudToIdx.put (BaudRate232.BAUD_1200, 0);
    	baudToIdx.put (BaudRate232.BAUD_2400, 1);
    	baudToIdx.put (BaudRate232.BAUD_4800, 2);
    	baudToIdx.put (BaudRate232.BAUD_9600, 3);
    	baudToIdx.put (BaudRate232.BAUD_14400, 4);
    	baudToIdx.put (BaudRate232.BAUD_19200, 5);
    	baudToIdx.put (BaudRate232.BAUD_38400, 6);
    	baudToIdx.put (BaudRate232.BAUD_56000, 7);
    	baudToIdx.put (BaudRate232.BAUD_57600, 8);
    	baudToIdx.put (BaudRate232.BAUD_76800, 9);
    	baudToIdx.put (BaudRate232.BAUD_96000, 10);
    	baudToIdx.put (BaudRate232.BAUD_115200, 11);
    	baudToIdx.put (BaudRate232.BAUD_128000, 12);
    	for (BaudRate232 baud : baudToIdx.keySet()) {
    		idxToBaud.put (baudToIdx.get(baud), baud);
    	}
    }
    /**
     * PARITY_NONE is index 0, so the default of 0 that parseLine uses for an absent PAIR means no
     * parity.
     */
    private static HashMap<RSCodeParameters.Parity232, Integer> parityToIdx;
    private static HashMap<Integer, RSCodeParameters.Parity232> idxToParity;
    static {
    	parityToIdx = new HashMap<RSCodeParameters.Parity232, Integer> ();
    	idxToParity = new HashMap<Integer, RSCodeParameters.Parity232> ();
    	parityToIdx.put (Parity232.PARITY_NONE, 0);
    	parityToIdx.put (Parity232.PARITY_MARK, 1);
    	parityToIdx.put (Parity232.PARITY_SPACE, 2);
    	parityToIdx.put (Parity232.PARITY_EVEN, 3);
    	parityToIdx.put (Parity232.PARITY_ODD, 4);
    	for (Parity232 parity : parityToIdx.keySet()) {
    		idxToParity.put(parityToIdx.get(parity), parity);
    	}
    }
    /**
     * Index 0 is one stop bit and index 1 is two, so an absent SBIT defaults to one stop bit.
     */
    private static HashMap<RSCodeParameters.StopBits232, Integer> stopBitsToIdx;
    private static HashMap<Integer, RSCodeParameters.StopBits232> idxToStopBits;
    static {
    	stopBitsToIdx = new HashMap<RSCodeParameters.StopBits232, Integer> ();
    	idxToStopBits = new HashMap<Integer, RSCodeParameters.StopBits232> ();
    	stopBitsToIdx.put (StopBits232.STOP_BIT_1, 0);
    	stopBitsToIdx.put (StopBits232.STOP_BIT_2, 1);
    	for (StopBits232 bits : stopBitsToIdx.keySet()) {
    		idxToStopBits.put(stopBitsToIdx.get(bits), bits);
    	}
    }
    /**
     * The indices run opposite to the bit counts: 0 means 8 data bits and 1 means 7, so an absent
     * NBIT gives 8.
     */
    private static HashMap<RSCodeParameters.NumBits232, Integer> numBitsToIdx;
    private static HashMap<Integer, RSCodeParameters.NumBits232> idxToNumBits;
    static {
    	numBitsToIdx = new HashMap<RSCodeParameters.NumBits232, Integer> ();
    	idxToNumBits = new HashMap<Integer, RSCodeParameters.NumBits232> ();
    	numBitsToIdx.put (NumBits232.NUM_BITS_8, 0);
    	numBitsToIdx.put (NumBits232.NUM_BITS_7, 1);
    	for (NumBits232 bits : numBitsToIdx.keySet()) {
    		idxToNumBits.put(numBitsToIdx.get(bits), bits);
    	}
    }
    
    /**
     * Fragments can be concatenated with a leading comma each; an empty fragment returns an empty
     * string, so an unset optional property leaves no stray comma.
     */
    private static String addComma (String s) {
    	if (s.length() > 0) {
    		return "," + s;
    	} else {
    		return "";
    	}
    }
    
	/**
	 * This is the root of the action chain. Its toString yields only the STOP flag, which ends up
	 * last on the line because every subclass puts its own properties first.
	 */
	public static class ActionBase {
		public EventIDEnum	evid;
		public boolean 		stopAfter;
		public ActionBase (ActionBase copy) {
			super();
			this.stopAfter = copy.stopAfter;
			this.evid = copy.evid;
		}
		public ActionBase (EventIDEnum evid, boolean stopAfter) {
			super();
			this.evid = evid;
			this.stopAfter = stopAfter;
		}
		/**
		 * evid must be non-null here, since the index comes from calling eventIdx on it.
		 */
		public int getNRCEvidIdx () {
			return evid.eventIdx();
		}
		
		@Override
		public String toString () {
			return addComma (((stopAfter) ? ("STOP=1") : ("")));
		}
		
	}

	
	/**
	 * The wait is held in milliseconds but written in 100 ms units, using integer division: 1550
	 * ms becomes 15, and the remaining 50 ms are dropped. A wait of zero is left out of the output
	 * entirely.
	 */
	public static class ActionWithWait extends ActionBase {
		public int waitTimeInMS;
		public ActionWithWait(EventIDEnum evid, int waitTimeInMS, boolean stopAfter) {
			super(evid, stopAfter);
			this.waitTimeInMS = waitTimeInMS;
		}
		public ActionWithWait(ActionWithWait copy) {
			super(copy);
			this.waitTimeInMS = copy.waitTimeInMS;
		}
		public int getNRCWaitTime () {
			return waitTimeInMS / 100;
		}
		@Override
		public String toString () {
			return addComma (((waitTimeInMS > 0) ? ("WAIT=" + FormatUtils.hex2(getNRCWaitTime())) : ("")))
					+ super.toString()
					;
		}
		
	}
	
	/**
	 * NODE and PORT are always written, even when they are zero; WHIL appears only when whileHeld
	 * is set.
	 */
	public static class ActionTypeCode extends ActionWithWait {
		public int node;
		public int port;
		public boolean whileHeld;
		public ActionTypeCode(EventIDEnum evid, int node, int port, boolean whileHeld, int waitTimeInMS, boolean stopAfter) {
			super (evid, waitTimeInMS, stopAfter);
			this.node = node;
			this.port = port;
			this.whileHeld = whileHeld;
		}
		public ActionTypeCode(ActionTypeCode copy) {
			super(copy);
			this.node = copy.node;
			this.port = copy.port;
			this.whileHeld = copy.whileHeld;
		}
		@Override
		public String toString () {
			return addComma ("NODE=" + FormatUtils.hex2(node))
					+ addComma ("PORT=" + FormatUtils.hex2(port))
					+ addComma ((whileHeld) ? ("WHIL=1") : (""))
					+ super.toString()
					;
		}
	}

	/**
	 * A repetitions value of zero or less omits REPS from the output.
	 */
	public static class ActionTypeCodeWithReps extends ActionTypeCode {
		public int repetitions;
		public ActionTypeCodeWithReps(EventIDEnum evid, int node, int port, boolean whileHeld, int waitTimeInMS, boolean stopAfter, int repetitions) {
			super(evid, node, port, whileHeld, waitTimeInMS, stopAfter);
			this.repetitions = repetitions;
		}
		public ActionTypeCodeWithReps(ActionTypeCodeWithReps copy) {
			super(copy);
			this.repetitions = copy.repetitions;
		}
		public int getRepetitions() {
			return repetitions;
		}
		@Override
		public String toString () {
			return addComma (((repetitions > 0) ? ("REPS=" + FormatUtils.hex2(repetitions)) : ("")))
					+ super.toString()
					;
		}
	}

	/**
	 * toString builds a complete ACT2 line: the event index as subscript, the code string, the
	 * four serial-setting indices, IODN, an optional CANC, then the inherited properties. Each
	 * codeParams value must be a key in its static table, because the getters unbox the looked-up
	 * Integer.
	 */
	public static class ActionRS232 extends ActionTypeCodeWithReps {
		public DriverString				codeString;
		public RSCodeParameters 		codeParams;
		public boolean					cancelIODownTime;
		public int						iOdowntimeInMs;
		public ActionRS232(EventIDEnum evid, DriverString codeString, RSCodeParameters codeParams, boolean cancelIODownTime, int iOdowntimeInMs, int repetitions, 
				int node, int port, boolean whileHeld, int waitTimeInMS, boolean stopAfter) {
			super(evid, node, port, whileHeld, waitTimeInMS, stopAfter, repetitions);
			this.codeString			= codeString;
			this.codeParams 		= codeParams;
			this.cancelIODownTime	= cancelIODownTime;
			this.iOdowntimeInMs		= iOdowntimeInMs;
		}
		/**
		 * New DriverString and RSCodeParameters instances are constructed from the source's, so
		 * the copy does not share those two references with the original.
		 */
		public ActionRS232(ActionRS232 copy) {
			super(copy);
			this.codeString			= new DriverString (copy.codeString);
			this.codeParams 		= new RSCodeParameters (copy.codeParams);
			this.cancelIODownTime	= copy.cancelIODownTime;
			this.iOdowntimeInMs		= copy.iOdowntimeInMs;
		}
		public int getNRCBaudIdx () {
			return baudToIdx.get(codeParams.getBaud());
		}
		public int getNRCNumBitsIdx () {
			return numBitsToIdx.get(codeParams.getNumbits());
		}
		public int getNRCParity () {
			return parityToIdx.get(codeParams.getParity());
		}
		public int getNRCStopBits () {
			return stopBitsToIdx.get(codeParams.getStopbits());
		}
		/**
		 * Like the wait time, the downtime is written in 100 ms units and truncated; for example,
		 * 250 ms becomes 2.
		 */
		public int getNRCIODownTime () {
			return iOdowntimeInMs / 100;
		}
		public int getNRCCancelIODowntime () {
			return (cancelIODownTime)?(1):(0);
		}
	
		@Override
		public String toString () {	
			return "ACT2[" + FormatUtils.hex2(getNRCEvidIdx()) + "]=" + codeString.toString()
					+ addComma ("BAUD=" + FormatUtils.hex2(getNRCBaudIdx()))
					+ addComma ("NBIT=" + FormatUtils.hex2(getNRCNumBitsIdx()))
					+ addComma ("PAIR=" + FormatUtils.hex2(getNRCParity()))
					+ addComma ("SBIT=" + FormatUtils.hex2(getNRCStopBits()))
					+ addComma ("IODN=" + FormatUtils.hex2(getNRCIODownTime()))
					+ addComma (((cancelIODownTime) ? ("CANC=1") : ("")))
					+ super.toString()
					;
		}
		/**
		 * Each character of the simple form of the code string is passed through hex2 in order,
		 * and the pieces are concatenated with no separator.
		 */
		public String getNRCMessageHexString() {
			String seq = codeString.toSimpleString();
			StringBuffer ret = new StringBuffer();
			for (int i = 0; i < seq.length(); i++) {
				ret.append(FormatUtils.hex2(seq.charAt(i)));
			}
			return ret.toString();
		}		
	}

	/**
	 * These subtag names are the property keys read from a line's property list and written back
	 * by the action toString methods.
	 */
	protected static final String SUBTAG_REPETITIONS	= "REPS";  // RS232 only
 
 	
	protected static final String SUBTAG_IO_DOWNTIME = "IODN"; 	// RS232 only
	protected static final String SUBTAG_STOP_BITS	= "SBIT";	// RS232 only
	protected static final String SUBTAG_PARITY		= "PAIR";	// RS232 only
	protected static final String SUBTAG_NUM_BITS	= "NBIT";	// RS232 only
	protected static final String SUBTAG_BAUD		= "BAUD";	// RS232 only
	protected static final String SUBTAG_CANCEL_IO_DOWNTIME = "CANC";	// RS232 only
	protected static final String SUBTAG_WHILEHELD	= "WHIL";
	protected static final String SUBTAG_PORT		= "PORT";
	protected static final String SUBTAG_NODE		= "NODE";
	protected static final String SUBTAG_WAIT		= "WAIT";
	protected static final String SUBTAG_STOP		= "STOP";
	
	/**
	 * Among these tags, only ACT2 results in a stored action; the others are accepted, or read and
	 * then discarded.
	 */
	protected static final String TAG_BUS_DEVICES 	= "BUSD";
	protected static final String TAG_ACTION_RELAY	= "ACTR";
	protected static final String TAG_ACTION_IR 	= "ACTI";
	protected static final String TAG_ACTION_RS232	= "ACT2";
	protected static final String TAG_ACTION_EVENT	= "ACTE";
	protected static final String TAG_DELAY 		= "DELY";
	protected static final String TAG_WEBVIEW 		= "WEBV";
	
	/**
	 * Because create is true, the list is never null here, and the action is appended after any
	 * earlier ones for the same event.
	 */
	private void addActionToList (int idx, ActionBase act) throws ParseException {
		ArrayList<ActionBase> actlist = findActionList(idx, true);
		actlist.add(act);
	}
	
	/**
	 * getEvEnum converts the numeric subscript and may itself throw ParseException.
	 */
	private ArrayList<ActionBase> findActionList(int idx, boolean createIfNotFound) throws ParseException{
		EventIDEnum evid = EventIDEnum.getEvEnum(idx);
		return findActionList (evid, createIfNotFound);
	}
	
	/**
	 * Returns null when no list exists and createIfNotFound is false, so callers in that mode must
	 * check for null.
	 */
	private ArrayList<ActionBase> findActionList(EventIDEnum idx, boolean createIfNotFound) {
		ArrayList<ActionBase> ret = actlists.get(idx);
		if (ret == null && createIfNotFound) {
			ret = new ArrayList<ActionBase>();
			actlists.put(idx, ret);
		}
		return ret;
	}
	
	
	/**
	 * IR and relay lines still read the shared properties, so a bad value in them can throw, but
	 * they store nothing. Any key not listed here is rejected with ParseException.
	 */
	@Override
	protected void parseLine(String key, String vals, int subscript, LineTokenizer.LineTokens tokens) throws ParseException {
		
		switch (key) {
		case TAG_BUS_DEVICES:
			break;
		case TAG_ACTION_IR:
		case TAG_ACTION_RELAY:
		case TAG_ACTION_RS232: {
			// The subscript is the event index and serves as the key of the list this action
			// joins.
			EventIDEnum evid 				= EventIDEnum.getEvEnum(subscript);
			boolean		stopAfter			= LineTokenizer.findBool (SUBTAG_STOP, tokens.properties, false);
			// The file gives the wait in 100 ms units, so WAIT=5 becomes 500 ms, matching the
			// division in getNRCWaitTime.
			int			waitTimeInMS 		= LineTokenizer.findByte (SUBTAG_WAIT, tokens.properties, 0x10, 0) * 100;
			int 		node				= LineTokenizer.findByte (SUBTAG_NODE, tokens.properties, 0x10, null);		   	
			int 		port				= LineTokenizer.findByte (SUBTAG_PORT, tokens.properties, 0x10, null);		   	
			boolean		whileHeld			= LineTokenizer.findBool (SUBTAG_WHILEHELD, tokens.properties, false);
			
			switch (key) {
			case TAG_ACTION_RS232: {
				boolean				cancelIODownTime= LineTokenizer.findBool (SUBTAG_CANCEL_IO_DOWNTIME, tokens.properties, false);
				// BAUD is the only setting here passed null as the default instead of 0. An index
				// with no table entry, such as 13 for baud, maps to null and triggers the
				// out-of-range exception below.
				BaudRate232			baud			= idxToBaud.get(LineTokenizer.findByte (SUBTAG_BAUD, tokens.properties, 0x10, null));
				NumBits232			numbits			= idxToNumBits.get(LineTokenizer.findByte (SUBTAG_NUM_BITS, tokens.properties, 0x10, 0));
				Parity232			parity			= idxToParity.get(LineTokenizer.findByte (SUBTAG_PARITY, tokens.properties, 0x10, 0)); 
				StopBits232			stopBits		= idxToStopBits.get(LineTokenizer.findByte (SUBTAG_STOP_BITS, tokens.properties, 0x10, 0));
				if (baud == null || numbits == null || parity == null || stopBits == null)
					throw new ParseException ("RS-232 setting out of range in " + key + "[" + FormatUtils.hex2(subscript) + "]");
				RSCodeParameters 	parms			= new RSCodeParameters(baud, parity, stopBits, numbits);
				// The downtime is scaled by 100 in the same way as the wait, so IODN=3 gives 300
				// ms.
				int 				iOdowntimeInMs	= LineTokenizer.findByte (SUBTAG_IO_DOWNTIME, tokens.properties, 0x10, 0) * 100;
				int 				repetitions		= LineTokenizer.findByte (SUBTAG_REPETITIONS, tokens.properties, 0x10, 0);
				// The value of the line's main key becomes the code string that
				// getNRCMessageHexString later renders.
				ActionRS232			act = new ActionRS232(evid, new DriverString (tokens.mainKeyValue.value, true, true), parms, cancelIODownTime, iOdowntimeInMs, repetitions, node, port, whileHeld, waitTimeInMS, stopAfter);
				addActionToList (subscript, act);
			} break;
			case TAG_ACTION_IR:
			case TAG_ACTION_RELAY:
			default:
			}
		} break;
		case TAG_ACTION_EVENT:
			// properties are read but the line is otherwise ignored
			LineTokenizer.findBool (SUBTAG_STOP, tokens.properties, false);
			LineTokenizer.findByte (SUBTAG_WAIT, tokens.properties, 0x10, null);
			break;
		case TAG_DELAY:
			// properties are read but the line is otherwise ignored
			LineTokenizer.findBool (SUBTAG_STOP, tokens.properties, false);
			break;
		case TAG_WEBVIEW:
			break; // not used
		default:
			throw new ParseException ("invalid key=" + key);			
		}			

	}
	
	
	
	/**
	 * The class is compared exactly, so an instance of a subclass of ActionRS232 would not match.
	 * Returns the first RS-232 action of the power-poll query event, or null when that event has
	 * none.
	 */
	public ActionRS232 getPpollCmdParms() {
		ArrayList<ActionBase> actlist = findActionList(EventIDEnum.eEV_POWER_POLL_QRY, false);
		if (actlist != null) {
			for (ActionBase act : actlist) {
				if (act.getClass() == ActionRS232.class) {
					return (ActionRS232) act;
				}
			}
		}
		return null;
	}

	
	/**
	 * Parsing is rejected when no projector driver string was stored; on success, this sets the
	 * record that getProjDriverName returns.
	 */
	@Override
	void checkSemantics() throws ParseException {
		
		DriverString value = strings.get(NRC1142Strings.CFG_PROJ_DRIVER_STR);
		if (value != null) {
			projDriverNameRecord = new ProjectorDriverName(value.toSimpleString());
		} else {
			throw new ParseException ("no projector driver specified");
		}		
	}

	@Override
	public ConfigFileEnum getCfgFileType() {
		return CfgFileBase.ConfigFileEnum.nrc1142Cfg;
	}

	@Override
	void appendCfgItems(StringBuffer out) throws ParseException {
		throw new ParseException ("no print method yet for NRC1142.CFG file");
	}

}
