/*
 * Holds per-user credentials read from configuration text: USER entries, keyed by subscript,
 * become DriverString values, and SUID entries become superuser flags in a separate map. The
 * constructor parses the text through the inherited parseFile, and appendCfgItems writes the pairs
 * back out.
 */
package com.elteria.nrcstatedelta.common;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CfgFileCredents extends CfgFileBase {
	
	private static final Logger logger = LoggerFactory.getLogger(CfgFileCredents.class);

	private HashMap<Integer, DriverString> users = new HashMap<Integer, DriverString>();
	/**
	 * Kept apart from users, so a user with no SUID entry is written back as 0.
	 */
	private HashMap<Integer, Boolean> suids = new HashMap<Integer, Boolean>();

	protected static final String TAG_SUPERUSER = "SUID";
	protected static final String TAG_USER = "USER";

	
	public CfgFileCredents(String contents) throws ParseException {
		super();
		parseFile(contents);
	}
	
	@Override
	void checkSemantics() throws ParseException {
		logger.debug(printFile());
	}

	@Override
	public CfgFileBase.ConfigFileEnum getCfgFileType() {
		return CfgFileBase.ConfigFileEnum.credentsCfg;
	}

	
	@Override
	void appendCfgItems(StringBuffer out) throws ParseException {
		for (Map.Entry<Integer, DriverString> e : users.entrySet()) {
			int userID = e.getKey(); 
			// Only users are iterated, so a SUID entry whose subscript has no USER line is left
			// out of the output.
			Boolean isSuid = suids.get(userID);
			out.append("SUID[" + FormatUtils.hex2(userID) + "]=" + 
					(((isSuid!= null && isSuid))?"1":"0") + " \r\n");
			out.append("USER[" + FormatUtils.hex2(userID) + "]=" + e.getValue().toString() + " \r\n");
		}
		
	}
	
	
	
	@Override
	protected void parseLine(String key, String vals, int subscript, LineTokenizer.LineTokens tokens) throws ParseException {
		int 		val;
		DriverString	value;
		
		switch (key) {
		case TAG_USER:
			value = new DriverString (tokens.mainKeyValue.value, false, false);
			// A repeated USER subscript replaces the earlier value without error.
			users.put(subscript, value);
			break;
		case TAG_SUPERUSER:
			// Any value other than 1, such as 2, gives false; a non-numeric value throws
			// NumberFormatException rather than ParseException.
			val = Integer.parseInt(vals);
			suids.put(subscript, (val == 1) ? (true) : (false));
			break;
		default:
			throw new ParseException ("invalid key=" + key);
		}			
	}
	
}
