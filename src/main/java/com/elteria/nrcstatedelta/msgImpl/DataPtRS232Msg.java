/*
 * Decodes RS232 traffic relayed by the NRC. parse reads a node and a port from the first four hex
 * characters and keeps the rest as payload. It then records the receive time and fires a delta
 * message with these values. Only the latest message is held, and no sync messages are produced.
 */
package com.elteria.nrcstatedelta.msgImpl;

import com.elteria.nrcstatedelta.common.FormatUtils;
import com.elteria.nrcstatedelta.common.ParseException;
import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;

import java.util.ArrayList;

public class DataPtRS232Msg extends DataPt {
	private CharSequence bytes;
	private int node;
	private int port;
	private long lastRxTime;

	public class DataPtRS232MsgDeltaMsg extends DataPtDeltaMsg {
		public final CharSequence bytes;
		public final int node;
		public final int port;

		public DataPtRS232MsgDeltaMsg(int node, int port, CharSequence bytes) {
			this.node = node;
			this.port = port;
			this.bytes = bytes;
		}

		@Override
		public String toString() {
			// The text is the node and port through FormatUtils.hex2, then a colon, then each
			// payload char through hex2 followed by a space.
			StringBuffer rs232msg = new StringBuffer(FormatUtils.hex2(node) + FormatUtils.hex2(port) + ":");
			for (int j = 0; j < this.bytes.length(); j++) {
				rs232msg.append(FormatUtils.hex2(this.bytes.charAt(j)) + " ");
			}
			return rs232msg.toString();
		}

		@Override
		public DataPt getSourceDataPt() {
			return DataPtRS232Msg.this;
		}
	}

	@Override
	public Class<? extends DataPtDeltaMsg> getDeltaMsgClass() {
		return DataPtRS232MsgDeltaMsg.class;
	}

	@Override
	protected void parse(int idx, CharSequence charSequence) throws ParseException {
		// Four characters hold node and port, so five guarantees at least one payload character.
		// For example, "0A03Z" gives node 10, port 3 and payload "Z".
		if (charSequence.length() < 5) {
			throw (new ParseException("RS232 message has less than 5 characters"));
		}
		// Non-hex digits make Integer.parseInt throw NumberFormatException, not ParseException.
		node = Integer.parseInt(charSequence.subSequence(0, 2).toString(), 16);
		port = Integer.parseInt(charSequence.subSequence(2, 4).toString(), 16);
		bytes = charSequence.subSequence(4, charSequence.length());
		lastRxTime = System.currentTimeMillis();
		fireListener(new DataPtRS232MsgDeltaMsg(node, port, bytes));
	}

	public CharSequence getBytes() {
		return bytes;
	}

	public int getNode() {
		return node;
	}

	public int getPort() {
		return port;
	}

	public long getLastRxTime() {
		return lastRxTime;
	}

	@Override
	protected ArrayList<DataPtDeltaMsg> createSyncDeltaMessages() {
		return null;
	}

}
