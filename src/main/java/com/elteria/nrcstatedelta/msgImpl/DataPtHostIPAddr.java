package com.elteria.nrcstatedelta.msgImpl;

import com.elteria.nrcstatedelta.common.ParseException;
import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;
import com.elteria.nrcstatedelta.webviewhttp.IpAddress;

import java.util.ArrayList;

/**
 * Keypad data point for the host IP address
 * 
 */
public class DataPtHostIPAddr extends DataPt {

	/**
	 * host
	 */
	private IpAddress fIpAddr;

	@Override
	public Class<? extends DataPtDeltaMsg> getDeltaMsgClass() {
		return IPAddrDeltaMsg.class;
	}
	
	/**
	 * Series of getters, setters, and listener fire methods for keypad host
	 * IP address
	 * 
	 * 
	 */
	public class IPAddrDeltaMsg extends DataPtDeltaMsg {

		private IpAddress v;

		public IPAddrDeltaMsg(IpAddress v) {
			this.v = new IpAddress(v);
		}

		@Override
		public String toString() {
			return v.toString();
		}

		/**
		 * getter
		 * 
		 * @return keypad host ip address
		 */
		public IpAddress getValue() {
			return v;
		}

		@Override
		public DataPt getSourceDataPt() {
			return DataPtHostIPAddr.this;
		}

	}

	/**
	 * getter
	 * 
	 * @return host ip address
	 */
	protected Object getVal() {
		return fIpAddr;
	}

	/**
	 * take incoming msg and try to parse it and if so set values and finally
	 * call the listener to send the message
	 */
	@Override
	protected void parse(int idx, CharSequence charSequence)
			throws ParseException {

		IpAddress newAddr;
		long newAddrLong;
		try {
			// try to parse input string as a long ip addr
			newAddrLong = Long.parseLong(charSequence.toString(), 16);
		} catch (Exception e) {
			throw new ParseException("Unable to parse IP address "
					+ charSequence.toString());
		}
		try {
			// try to convert input long ip addr to ip addr object
			newAddr = new IpAddress(newAddrLong);
		} catch (Exception e) {
			throw new ParseException("Unable to parse IP address "
					+ charSequence.toString());
		}

		// compare old host ip address to the new one

		if (!newAddr.isEqual(fIpAddr)) {
			fIpAddr = newAddr;
			fireListener(new IPAddrDeltaMsg(newAddr));
		}

	}

	/**
	 * creates current host ip messages only when the host ip has been set
	 * 
	 * @return host ip messages
	 */
	protected ArrayList<DataPtDeltaMsg> createSyncDeltaMessages() {
		if (fIpAddr == null)
			return null;

		ArrayList<DataPtDeltaMsg> sync = new ArrayList<DataPtDeltaMsg>();
		sync.add(new IPAddrDeltaMsg(fIpAddr));
		return sync;
	}

};
