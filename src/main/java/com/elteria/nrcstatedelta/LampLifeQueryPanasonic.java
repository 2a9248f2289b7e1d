package com.elteria.nrcstatedelta;

import com.elteria.nrcstatedelta.msgImpl.DataPtNRCConfigFile;
import com.elteria.nrcstatedelta.msgImpl.LampHourStat;

import java.util.ArrayList;

/**
 * Handle Panasonic commands for LampLifeQuery.
 * 
 */
public class LampLifeQueryPanasonic extends LampLifeQuery {

	private final boolean isTypeB;

	/**
	 * @param cfgDp
	 * @param act
	 */
	public LampLifeQueryPanasonic(DataPtNRCConfigFile cfgDp,
			LampQueryCallbacks act) {
		super(cfgDp, act);
		// If the power poll command carries the "ADZZ:" prefix, lamp queries get the same prefix.
		this.isTypeB = cfgDp.getConfigFile().getPpollCmdParms().codeString.toSimpleString().contains("ADZZ:");  //$NON-NLS-1$
	}

	/**
	 * Build the query command, overridden for each type of projector. 
	 * 
	 * @param lampIdx The lamp to get the query for (0 based) 
	 * @return The command to run
	 */
	@Override
	public String bulbQueryCommand(int lampIdx) {
		// The max-hours list must be non-null; its size decides whether a lamp number is sent.
		int numLamps = ls.getUserMaxLampHours().size();
		// The lamp number is 1 based and is sent only with more than one lamp. lampIdx 1 of 2
		// gives "02,'Q$L:2',03".
		String lampStr = numLamps > 1 ? ":"+String.valueOf(lampIdx+1) : ""; //$NON-NLS-1$ //$NON-NLS-2$

		return "02,'"+(isTypeB ? "ADZZ:" : "")+"Q$L"+lampStr+"',03";  //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	/* (non-Javadoc)
	 * @see com.elteria.nrcstatedelta.LampLifeQuery#parseResponse(int, java.lang.CharSequence)
	 */
	@Override
	public ArrayList<LampHourStat> parseResponse(int queryNum, CharSequence resp)
			throws LampLifeQueryException {
		int bytesExpected = 6;
		int hrsIdx = 1;
		// A reply must be exactly 6 characters; the hours are the 4 characters at index 1 to 4.
		if (resp.length() != bytesExpected) {
			throw new LampLifeQueryException("incomplete response string, expected:"+bytesExpected+" got:"+resp.length()+" str:"+resp.toString());  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		String hrs = resp.subSequence(hrsIdx,hrsIdx+4).toString();
		int numHrs = 0;
		try {
			numHrs = Integer.parseInt(hrs);
		} catch (NumberFormatException e) {
			throw new LampLifeQueryException("can't parse lamp hour string:"+hrs); //$NON-NLS-1$
		}
		ArrayList<LampHourStat> ret = new ArrayList<LampHourStat>();
		// Max hours come from the same lamp index as the query.
		ret.add(new LampHourStat(numHrs, getMaxHours(queryNum)));
		return ret;
	}

	@Override
	protected long getTimeoutInMS() {
		// Each lamp query waits one second for its reply.
		return 1000;
	}

}
