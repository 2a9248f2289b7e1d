/*
 * Tracks a power status decoded from the first character of each message through the
 * PowerStatusEnum code table. parse stores the new value and fires a PowerStatusDeltaMsg only on a
 * change, and it throws ParseException for an unknown code. createSyncDeltaMessages replays the
 * current value as a one-element list, or returns null until a valid message has set it.
 */
package com.elteria.nrcstatedelta.msgImpl;

import com.elteria.nrcstatedelta.common.ParseException;
import com.elteria.nrcstatedelta.common.PowerStatusEnum;
import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;

import java.util.ArrayList;

public class DataPtPowerState extends DataPt {

	private PowerStatusEnum fPowerStatus;

	public DataPtPowerState() {
	}

	public PowerStatusEnum getValue() {
		return fPowerStatus;
	}

	@Override
	public Class<? extends DataPtDeltaMsg> getDeltaMsgClass() {
		return PowerStatusDeltaMsg.class;
	}

	public class PowerStatusDeltaMsg extends DataPtDeltaMsg {

		private PowerStatusEnum stat;

		public PowerStatusDeltaMsg(PowerStatusEnum val) {
			stat = val;
		}

		@Override
		public String toString() {
			return stat.toString();
		}

		public PowerStatusEnum getValue() {
			return stat;
		}

		@Override
		public DataPt getSourceDataPt() {
			return DataPtPowerState.this;
		}
	}

	@Override
	protected void parse(int idx, CharSequence msg) throws ParseException {
		PowerStatusEnum newPowerStatus = PowerStatusEnum.powerStatusMsgCode.get(msg.charAt(0));
		if (newPowerStatus == null) {
			throw (new ParseException("invalid power status message "));
		}
		// The first valid message always fires, because the field starts as null and differs from
		// any decoded value.
		if (fPowerStatus != newPowerStatus) {
			fPowerStatus = newPowerStatus;
			fireListener(new PowerStatusDeltaMsg(fPowerStatus));
		}
	}

	@Override
	protected ArrayList<DataPtDeltaMsg> createSyncDeltaMessages() {
		if (fPowerStatus == null) {
			return null;
		}
		ArrayList<DataPtDeltaMsg> sync = new ArrayList<DataPtDeltaMsg>();
		sync.add(new PowerStatusDeltaMsg(fPowerStatus));
		return sync;
	}

}
