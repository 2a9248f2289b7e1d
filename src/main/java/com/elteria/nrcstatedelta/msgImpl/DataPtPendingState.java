/*
 * Tracks a three-state pending status decoded from the first character of each message: 'n', 'o'
 * and 'r' map to none, off and restrike through a static lookup table. Parsing stores the status
 * and notifies listeners only when it changes. A sync request replays the current status as one
 * message, or returns null before any valid message has arrived.
 */
package com.elteria.nrcstatedelta.msgImpl;

import com.elteria.nrcstatedelta.common.ParseException;
import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class DataPtPendingState extends DataPt {

	public static enum PendingStatusEnum {
		ePENDING_NONE,
		ePENDING_OFF,
		ePENDING_RESTRIKE;
		/**
		 * Display labels per status; none maps to an empty string so it shows as blank.
		 */
		public static Map<PendingStatusEnum, String> pendingStatusHuman = new EnumMap<PendingStatusEnum, String>(PendingStatusEnum.class);
		private static Map<Character, PendingStatusEnum> pendingStatusMsgCode = new HashMap<Character, PendingStatusEnum>();
		static {
			pendingStatusHuman.put(ePENDING_NONE, "");
			pendingStatusHuman.put(ePENDING_OFF, "Pending Off");
			pendingStatusHuman.put(ePENDING_RESTRIKE, "Pending Restrike");
			pendingStatusMsgCode.put('n', ePENDING_NONE);
			pendingStatusMsgCode.put('o', ePENDING_OFF);
			pendingStatusMsgCode.put('r', ePENDING_RESTRIKE);
		}
	}

	private PendingStatusEnum fPendingStatus = null;

	@Override
	public Class<? extends DataPtDeltaMsg> getDeltaMsgClass() {
		return PendingStatusDeltaMsg.class;
	}

	public class PendingStatusDeltaMsg extends DataPtDeltaMsg {

		private PendingStatusEnum stat;

		public PendingStatusDeltaMsg(PendingStatusEnum val) {
			stat = val;
		}

		@Override
		public String toString() {
			return stat.toString();
		}

		public PendingStatusEnum getValue() {
			return stat;
		}

		@Override
		public DataPt getSourceDataPt() {
			return DataPtPendingState.this;
		}
	}

	@Override
	protected void parse(int idx, CharSequence msg) throws ParseException {
		// Only the first character is read and the rest is ignored; an empty sequence makes charAt
		// throw before the lookup.
		PendingStatusEnum newStatus = PendingStatusEnum.pendingStatusMsgCode.get(msg.charAt(0));
		if (newStatus == null) {
			throw (new ParseException("invalid pending status message "));
		}
		// Enum constants are singletons, so reference comparison suffices; repeating the same code
		// fires nothing.
		if (fPendingStatus != newStatus) {
			fPendingStatus = newStatus;
			fireListener(new PendingStatusDeltaMsg(newStatus));
		}
	}

	@Override
	protected ArrayList<DataPtDeltaMsg> createSyncDeltaMessages() {
		if (fPendingStatus == null) {
			return null;
		}
		ArrayList<DataPtDeltaMsg> sync = new ArrayList<DataPtDeltaMsg>();
		sync.add(new PendingStatusDeltaMsg(fPendingStatus));
		return sync;
	}

}
