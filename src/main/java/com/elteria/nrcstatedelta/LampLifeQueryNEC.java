package com.elteria.nrcstatedelta;

import com.elteria.nrcstatedelta.common.FormatUtils;
import com.elteria.nrcstatedelta.msgImpl.DataPtNRCConfigFile;
import com.elteria.nrcstatedelta.msgImpl.LampHourStat;

import java.util.ArrayList;

/**
 * Class to handle NEC lamp life query.  NEC needs special handling because it's binary with cksums, and because
 * there are multiple queries made per lamp.  The max life and the run hours are both reported with different queries.
 *
 */
public class LampLifeQueryNEC extends LampLifeQuery {
	private float lampHrs;
	
	/**
	 * C'tor for an LampQueryHandler than can handle NEC commands.
	 * @param cfgDp
	 * @param act
	 */
	public LampLifeQueryNEC(DataPtNRCConfigFile cfgDp, LampQueryCallbacks act) {
		super(cfgDp, act);
	}
	
	/**
	 * @param instr
	 * @return
	 */
	private String appendChecksum(String instr) {
		String[] hexStr = instr.split(",");  //$NON-NLS-1$
		int cksum = 0;
		for (String hval : hexStr) {
			cksum += Integer.parseInt(hval, 16);
		}
		return instr+","+FormatUtils.hex2(cksum & 0x00FF); //$NON-NLS-1$
	}
	
	/**
	 * @param resp
	 * @return
	 */
	private boolean isCheckSumValid(CharSequence resp) {
		//too short to hold any data and a checksum
		if (resp.length() < 2){	
			return false;
		}

		int cksum = 0;
		for(int i = 0; i < resp.length() -1; ++i) {
			cksum += resp.charAt(i);
		}
		
		if (resp.charAt(resp.length() -1) == (cksum & 0x00FF)) {
			return true;
		}
		

		return false;
	}
	
	/**
	 * @see com.elteria.nrcstatedelta.LampLifeQuery#maxQueries()
	 */
	@Override
	protected int maxQueries() {
		//we send 2 queries per lamp. 1 to get the current hours and 1 to get the max hours
		int numLamps = super.maxQueries();
		return numLamps * 2;
	}
	
	/**
	 * determine if the queryIdx is for a max hour query or a current hour query
	 * @param queryIdx
	 * @return
	 */
	private boolean isMaxHrsQuery(int queryIdx) {
		if (queryIdx % 2 == 1) 
			return true;
		return false;
	}
	/**
	 * @see com.elteria.nrcstatedelta.LampLifeQuery#bulbQueryCommand(int)
	 */
	@Override
	public String bulbQueryCommand(int queryIdx) {
		/*
		03,96,00,00,02,<lamp>,<type>,<cksum>
		<lamp> - lamp number
		<type> - 01 for the hours used, 10 for the remaining hours
		<cksum>- chksum
		*/
		return appendChecksum("03,96,00,00,02,"+FormatUtils.hex2(queryIdx/2)+","+(!isMaxHrsQuery(queryIdx) ? "01" : "10"));  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
	}

	/**
	 * @see com.elteria.nrcstatedelta.LampLifeQuery#parseResponse(int, java.lang.CharSequence)
	 */
	@Override
	public ArrayList<LampHourStat> parseResponse(int queryIdx, CharSequence resp) throws LampLifeQueryException {
		/*
		The response starts with 23 96, holds the value in seconds in bytes 7 to 10 (least significant first)
		and ends with a checksum byte.
		*/
		int expRespLen = 12;
		float val = 0;

		if (resp.length() != expRespLen) {	
			throw new LampLifeQueryException("incomplete response string, expected:"+expRespLen+" got:"+resp.length()+" str:"+FormatUtils.hexDump(resp));  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}

		if (!(resp.charAt(0) == '#' && resp.charAt(1) == (char)0x96)) {	
			throw new LampLifeQueryException("incorrect start bytes"); //$NON-NLS-1$
		}
		
		if (!isCheckSumValid(resp)) {	
			throw new LampLifeQueryException("incorrect checksum:"+FormatUtils.hexDump(resp)); //$NON-NLS-1$
		}
							
		for(int i = 3; i >=0; --i) {
			val = val * 256 + resp.charAt(7+i);
		}
		
		//convert to hours		
		val = val / 3600;
		if (!isMaxHrsQuery(queryIdx)) {
			this.lampHrs = val;
		}
		else {
			ArrayList<LampHourStat> ret = new ArrayList<LampHourStat>();
			
			ret.add(new LampHourStat(this.lampHrs, this.lampHrs + val));
			return ret;
		}
		return null;
	}

	/**
	 * @see com.elteria.nrcstatedelta.LampLifeQuery#getTimeoutInMS()
	 */
	@Override
	protected long getTimeoutInMS() {
		return 1000;
	}
}
