/*
 * Queries a device's lamp hours by sending one fixed command and turning its fixed-width
 * 12-character reply into a single LampHourStat. The constructor fails when more than one maximum
 * lamp-hours value is configured, because the reply holds only one reading.
 */
package com.elteria.nrcstatedelta;

import com.elteria.nrcstatedelta.msgImpl.DataPtNRCConfigFile;
import com.elteria.nrcstatedelta.msgImpl.LampHourStat;

import java.util.ArrayList;

/**
 * Lamp life poller for Mitsubishi 
 *
 */
public class LampLifeQueryMitsubishi extends LampLifeQuery {
	
	/**
	 * c'tor
	 * @param cfgDp
	 * @param act
	 * @throws LampLifeQueryException
	 */
	public LampLifeQueryMitsubishi(DataPtNRCConfigFile cfgDp, LampQueryCallbacks act) throws LampLifeQueryException {
		super(cfgDp, act);
		int numLamps = ls.getUserMaxLampHours().size();
		// Each configured maximum counts as one lamp, so more than one is rejected here rather
		// than failing later when parsing.
		if (numLamps > 1) {
			throw new LampLifeQueryException("Mitsubishi only gives a single lamp status.  Change the number of lamps to 1.");
		}
	}

	/**
	 * @see com.elteria.nrcstatedelta.LampLifeQuery#bulbQueryCommand(int)
	 */
	@Override
	public String bulbQueryCommand(int queryNum) {		
		// Every query number gets the same command, since there is only one lamp to ask about.
		return "30,30,'vLE',0D";  //$NON-NLS-1$
	}

	/**
	 * @see com.elteria.nrcstatedelta.LampLifeQuery#parseResponse(int, java.lang.CharSequence)
	 */
	@Override
	public ArrayList<LampHourStat> parseResponse(int queryNum, CharSequence resp) throws LampLifeQueryException {
		int bytesExpected = 12;
		// Only an exact length of 12 is accepted; shorter and longer replies both fail.
		if (resp.length() != bytesExpected) {
			throw new LampLifeQueryException("incomplete response string, expected:"+bytesExpected+" got:"+resp.length()+" str:"+resp.toString());  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		// Characters 5 to 8 hold whole hours and 9 to 10 hold minutes, so if those six characters
		// are "012345", hrs is "0123" and mins is "45".
		String hrs = resp.subSequence(5,9).toString();
		String mins = resp.subSequence(9,11).toString();
		float numHrs = 0;
		try {
			// The float cast keeps the fraction: "0123" and "45" give 123 + 45/60 = 123.75, where
			// integer division would drop the minutes to give 123.
			numHrs = Integer.parseInt(hrs) + (float)Integer.parseInt(mins) / 60;
		} catch (NumberFormatException e) {
			throw new LampLifeQueryException("can't parse lamp hour string:"+hrs); //$NON-NLS-1$
		}
		ArrayList<LampHourStat> ret = new ArrayList<LampHourStat>();
		// The list always has one entry, paired with the configured maximum for this query number.
		ret.add(new LampHourStat(numHrs, getMaxHours(queryNum)));
		return ret;
	}

	/**
	 * @see com.elteria.nrcstatedelta.LampLifeQuery#getTimeoutInMS()
	 */
	@Override
	protected long getTimeoutInMS() {
		return 1000;
	}
}
