/*
 * Decodes a firmware-download status field into bus ID, progress, an error flag and a readable
 * message, and publishes each decoded state through fireListener as a delta message. parse stores
 * the fields it decodes, and createSyncDeltaMessages later builds a delta from those same fields,
 * so a sync reports the most recently parsed status. The inner delta class turns the fields into a
 * reply string: an error digit, then progress and bus ID, then the message text.
 */
package com.elteria.nrcstatedelta.msgImpl;

import com.elteria.nrcstatedelta.common.FormatUtils;
import com.elteria.nrcstatedelta.common.ParseException;
import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;

import java.util.ArrayList;

public class DataPtFWDLStatus extends DataPt {
	/**
	 * Stays false until the first parse, which makes createSyncDeltaMessages return null.
	 */
	boolean isSet = false;
	int pct;
	int busID;
	boolean err;
	String msg;
	boolean fNRCFirmwareHalt;
	
	public class DataPtFWDLStatusDeltaMsg extends DataPtDeltaMsg {
		private StringBuffer replyMsg = new StringBuffer();
		public final boolean firmwareHalt;

		/**
		 * For err true, progress 50, bus 10 and message "X", the reply is "1", then
		 * FormatUtils.hex2 of 50, then FormatUtils.hex2 of 10, then "X".
		 */
		public DataPtFWDLStatusDeltaMsg(int progPct, int busID, boolean err, String msg, boolean firmwareHalt) {
			this.firmwareHalt = firmwareHalt;
			if(err)
				replyMsg.append("1");
			else
				replyMsg.append("0");
			replyMsg.append(FormatUtils.hex2(progPct));
			replyMsg.append(FormatUtils.hex2(busID));
			replyMsg.append(msg);
		}

		@Override
		public DataPt getSourceDataPt() {
			return DataPtFWDLStatus.this;
		}
		
		@Override
		public String toString() {
			return replyMsg.toString();
		}
	}
	
	@Override
	public Class<? extends DataPtDeltaMsg> getDeltaMsgClass() {
		return DataPtFWDLStatusDeltaMsg.class;
	}

	@Override
	protected void parse(int idx, CharSequence charSequence)
			throws ParseException {
		String fwProgress = charSequence.toString();
		isSet = true;
		fNRCFirmwareHalt = false;

			// Input needs at least five characters: two hex digits of bus ID, two hex digits of
			// percent, then a status character. Shorter input throws
			// StringIndexOutOfBoundsException, and non-hex digits throw NumberFormatException.
			busID = Integer.parseInt(fwProgress.substring(0, 2), 16); 
			pct = Integer.parseInt(fwProgress.substring(2, 4), 16); 
			char status = fwProgress.charAt(4);
			err = false;
			msg = "";
			
			// Every status except the NUL character (code 0) and '+' counts as an error and sets
			// the halt flag. For example, "0A32f" gives bus 10, progress 50, and err and halt both
			// true.
			if(status != 0 && status != '+'){
				fNRCFirmwareHalt = true;
				err = true;
			}
			
			//get status
			switch(status){
			case '+':
				msg = "Starting upgrade";
				break;
			// Case 0 matches the NUL character, while case '0' further down matches the digit; the
			// numeric cases compare the character's code.
			case 0:
				// With NUL status, progress below 100 means still upgrading, and 100 or more means
				// success.
				if(pct < 100)
					msg = "Upgrading";
				else
					msg = "Upgrade success";
				break;
			case 'f':
				msg = "BOOTLOAD_BAD_FILE";
				break;
			case 'p':
				msg = "Upgrade already in progress";
				break;
			case 'i':
				msg = "BOOTLOAD_BAD_BUSID";
				break;
			case 2:
				msg = "BOOTLOAD_BAD_BLOCK_NUMBER";
				break;
			case '0':
				msg = "BOOTLOAD_BAD_CRC";
				break;
			case 15:
				msg = "BOOTLOAD_UNKNOWN_ERROR";
				break;
			case 'n':
				msg = "NRC_STATUS_RESP_BAD_BLOCKNUM";
				break;
			case 'C':
				msg = "NRC_STATUS_RESP_BAD_FILE_CRC";
				break;
			case 'c':
				msg = "NRC_STATUS_BLOCK_CRC";
				break;
			case 'r':
				msg = "NRC_STATUS_RESOURCE_ERR";
				break;
			case 1:
				msg = "BOOTLOAD_BAD_CHECKSUM";
				break;
			case 3:
				msg = "BOOTLOAD_PMOK_WRITE_FAILURE";
				break;
			case 'F':
				msg = "NRC_STATUS_RESP_BAD_FILEOP";
				break;
			case 6:
				msg = "BOOTLOAD_NO_REPLY_FROM_DEVICE";
				break;
			case 16:
				msg = "BOOTLOAD_NO_ACK";
				break;
			case 32:
				msg = "BOOTLOAD_FILE_READ_ERROR";
				break;
			case 4:
				msg = "BOOTLOAD_BLOCK_WRITE_FAILURE";
				break;
			case 5:
				msg = "BOOTLOAD_COMM_FAILURE";
				break;
			default:
				msg = "BOOTLOAD_UNKNOWN_RESPONSE";
				break; 
			}
			
			// The bus ID is appended in decimal, so "0A32f" yields "BOOTLOAD_BAD_FILE on node 10".
			StringBuffer temp = new StringBuffer(msg);
			temp.append(" on node ").append(Integer.toString(busID));
			msg = temp.toString();
			fireListener(new DataPtFWDLStatusDeltaMsg(pct, busID, err, msg, fNRCFirmwareHalt));
	}

	/**
	 * creates current firmware download status messages only when a status has been parsed
	 * 
	 * @return firmware download status messages
	 */
	protected ArrayList<DataPtDeltaMsg> createSyncDeltaMessages() {
		// Returns null, not an empty list, before any status has been parsed.
		if (!isSet)
			return null;

		ArrayList<DataPtDeltaMsg> sync = new ArrayList<DataPtDeltaMsg>();
		sync.add(new DataPtFWDLStatusDeltaMsg(pct, busID, err, msg, fNRCFirmwareHalt));
		return sync;
	}
};
