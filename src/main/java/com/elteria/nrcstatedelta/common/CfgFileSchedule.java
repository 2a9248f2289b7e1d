/*
 * Parses a schedule configuration into event lists (ELST lines) and scheduled events (EVNT lines),
 * and writes both back out as text. parseLine stores each list in evlists under its subscript and
 * appends each schedule to schedules in file order. checkSemantics then links every schedule to
 * its list through eventIdx. appendCfgItems reads each schedule's linked list, so it relies on
 * that linking having been done first.
 */
package com.elteria.nrcstatedelta.common;

import java.util.ArrayList;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CfgFileSchedule extends CfgFileBase {
	private static final Logger logger = LoggerFactory.getLogger(CfgFileSchedule.class);
	
	protected final static String TAG_EVENT_LIST = "ELST";	// subscripted
	protected final static String TAG_EVENT = "EVNT";	// subscripted
	

	protected final static String SUBTAG_ELST_NAME = "LNAM";	// not subscripted
	// ELST subscripted by the event list ID
	
	// EVNT subscripted by the event ID
	protected final static String SUBTAG_EVNT_START_DATE = "SPER";	// DH
	protected final static String SUBTAG_EVNT_END_DATE = "EPER";	// DH
	protected final static String SUBTAG_EVNT_DAYS_OF_WEEK = "EDAY";	// DH
	protected final static String SUBTAG_EVNT_TIME_OF_DAY = "ETIM";	// DH
	//The union of the Start Date and End Date range with the Days of Week and Time of Day span.

	public class EventList {
		public int eventIdx;	// e.g. 4A
		public DriverString eventName;
		public ArrayList<EventIDEnum> eventIds = new ArrayList<>();
	}
	
	/**
	 * Keyed by ELST subscript, so a repeated subscript replaces the earlier list. Output order
	 * follows the HashMap, not the file.
	 */
	private HashMap<Integer, EventList> evlists = new HashMap<>();
	
	/**
	 * One EVNT entry. evlist stays null until checkSemantics resolves eventIdx. The four period
	 * fields hold the hex values from the line unchanged.
	 */
	public class EventSchedule {
		public int schedIdx;	// e.g. A
		public int eventIdx;
		public EventList evlist;
		public int startPeriod;
		public int endPeriod;
		public int daysOfWeek;
		public int timeOfDay;
	}
	
	private ArrayList<EventSchedule> schedules = new ArrayList<>();
	
	
	/**
	 * Parses the file, then logs its name and the text printFile produces from the parsed items.
	 */
	public CfgFileSchedule(String infile) throws ParseException {
		parseFile(infile);
		logger.debug("infile:" + infile);
		String outfile = printFile();
		logger.debug("outfile:" + outfile);
	}

	
	@Override
	void checkSemantics() throws ParseException {
		// Linking here rather than in parseLine lets an EVNT line name a list whose ELST line has
		// not been read yet. An index with no list fails the whole file.
		for (EventSchedule sched : schedules) {
			sched.evlist = evlists.get(sched.eventIdx);
			if (sched.evlist == null) {
				throw new ParseException("scheduled event points to bad event list index " + sched.eventIdx);
			}
		}
	}


	@Override
	public ConfigFileEnum getCfgFileType() {
		return ConfigFileEnum.scheduleCfg;
	}


	@Override
	void appendCfgItems(StringBuffer s) throws ParseException {	
		for (EventList e : evlists.values()) {
			s.append(TAG_EVENT_LIST + "[" + FormatUtils.hex2(e.eventIdx) + "]=\"");
			int cnt = e.eventIds.size();
			for (EventIDEnum evid : e.eventIds) {
				s.append(FormatUtils.hex2(evid.eventIdx()));
				// cnt counts down, so commas go only between ids: three ids get two commas and no
				// trailing one.
				if (--cnt > 0) {
					s.append(",");
				}
			}
			s.append("\"," + SUBTAG_ELST_NAME + "=" + e.eventName.toString() + "\r\n");
		}
	
		for (EventSchedule sched : schedules) {
			s.append(TAG_EVENT + "[" + FormatUtils.hex2(sched.schedIdx) + "]=" + FormatUtils.hex2(sched.evlist.eventIdx) + ",");
			s.append(SUBTAG_EVNT_START_DATE + "=" + FormatUtils.hex4(sched.startPeriod) + ",");
			s.append(SUBTAG_EVNT_END_DATE + "=" + FormatUtils.hex4(sched.endPeriod) + ",");
			s.append(SUBTAG_EVNT_DAYS_OF_WEEK + "=" + FormatUtils.hex2(sched.daysOfWeek) + ",");
			s.append(SUBTAG_EVNT_TIME_OF_DAY + "=" + FormatUtils.hex4(sched.timeOfDay) + "\r\n");
		}
	}


	@Override
	protected void parseLine(String tag, String subscriptStr, int subscriptVal, LineTokenizer.LineTokens tokens) throws ParseException {
		switch (tag) {
			case TAG_EVENT_LIST: {
				EventList e = new EventList();
				e.eventIdx = subscriptVal;
				// it comes as a quoted list of comma separated hex
				DriverString eventIds = new DriverString(tokens.mainKeyValue.value, false, true);
				for (DriverString.StringItem item : eventIds.getSequence()) {
					// This is an exact class match: quoted text items inside the list are
					// rejected.
					if (item.getClass() != DriverString.StringItemOctet.class) {
						throw new ParseException("eventList has non octet items");
					}
					// Each octet must map to a known event id. A null result means the value is
					// outside the enum.
					EventIDEnum evid = EventIDEnum.getEvEnum(((DriverString.StringItemOctet)item).getCharVal());
					if (evid == null) {
						throw new ParseException("event list item is not in the event id enum");
					}
					e.eventIds.add(evid);
				}
				
				// The name is looked up among the line's properties, with null passed as the last
				// argument.
				e.eventName = LineTokenizer.findString(SUBTAG_ELST_NAME, tokens.properties, null);
				evlists.put(e.eventIdx, e);
				break;
			}
				
			case TAG_EVENT: {
				EventSchedule sched = new EventSchedule();
				sched.schedIdx = subscriptVal;
				// All four fields are parsed in radix 16, matching the hex4 and hex2 widths used
				// when they are written back.
				sched.startPeriod = LineTokenizer.findWord(SUBTAG_EVNT_START_DATE, tokens.properties, 16, null);
				sched.endPeriod = LineTokenizer.findWord(SUBTAG_EVNT_END_DATE, tokens.properties, 16, null);
				sched.daysOfWeek = LineTokenizer.findByte(SUBTAG_EVNT_DAYS_OF_WEEK, tokens.properties, 16, null);
				sched.timeOfDay = LineTokenizer.findWord(SUBTAG_EVNT_TIME_OF_DAY, tokens.properties, 16, null);
				// The list index is taken from subscriptStr parsed as hex.
				sched.eventIdx = Integer.parseInt(subscriptStr, 16);
				// Schedules are kept in a list, so repeated subscripts are all kept and written
				// out in file order.
				schedules.add(sched);
				break;
			}
							
			// Any other tag fails the file.
			default: throw new ParseException("invalid key=" + tag);
		}
	}


}
