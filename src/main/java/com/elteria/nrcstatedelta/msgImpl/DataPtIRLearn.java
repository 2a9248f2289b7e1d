/*
 * Builds a text description of a learned IR code from a sequence of lines told apart by idx. The
 * 'H' header starts a fresh buffer with FWVER, CODEVER, FREQ, REPS, BUTTON and SINGLESHOT, then
 * writes DATA=. Body lines '1' to '8' append the hex data pairs. The 'D' delay table adds
 * DELTABLE, stores the finished text, clears the buffer and fires one delta message with it. The
 * order must be header, then every announced pair, then the delay table, or parse throws.
 */
package com.elteria.nrcstatedelta.msgImpl;

import com.elteria.nrcstatedelta.common.ParseException;
import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;

import java.util.ArrayList;

public class DataPtIRLearn extends DataPt {
	/**
	 * Non-null only between a header and its delay table; while it is null, body and delay lines
	 * are rejected.
	 */
	private StringBuffer fIrLearnBuffer;
	private int fIrLearnCodeCoda;
	private int carrierPeriod;
	private int carrierFreq;
	private int fIrLearnCodeLen;
	private int fIrLearnCodeRcvd;
	private int delayVal;
	private String fwVersion;
	private String codeVersion;
	private String completeDriver;
	
	public class DataPtIRLearnDeltaMsg extends DataPtDeltaMsg {

		private final String irDriver;
		
		DataPtIRLearnDeltaMsg(String irDriver) {
			this.irDriver = irDriver;
		}
		
		@Override
		public DataPt getSourceDataPt() {
			return DataPtIRLearn.this;
		}
		public String toString() {
			return irDriver;
		}
	}

	@Override	
	public Class<? extends DataPtDeltaMsg> getDeltaMsgClass() {
		return DataPtIRLearnDeltaMsg.class;
	}

	@Override
	protected void parse(int idx, CharSequence charSequence)
			throws ParseException {
		String message = charSequence.toString();
		switch (idx) {

		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
			if (fIrLearnBuffer == null)
				throw new ParseException("IR learn body recieved before header.");
			if (message.length() > 64)
				throw new ParseException(
						"Invalid message length for IrLearn data pair line received "
								+ message.length() + " bytes.  Expected 64.");
			// Each two hex characters become one "$xx" entry, with commas between entries except
			// after the last announced pair; with CodeLen 4 and CodeCoda 2 the result is
			// "$aa,$bb,&CODA,$cc,$dd".
			for (int j = 0; j < message.length() / 2; j++) {
				if (fIrLearnCodeCoda > 0
						&& fIrLearnCodeRcvd == fIrLearnCodeCoda)
					// Add the Carrier off delay.
					fIrLearnBuffer.append("&CODA,");
				fIrLearnBuffer.append("$");
				fIrLearnBuffer.append(message.substring(j * 2, j * 2 + 2));
				fIrLearnCodeRcvd++;
				if (fIrLearnCodeRcvd < fIrLearnCodeLen)
					fIrLearnBuffer.append(",");
			} // End for(loop on single code line)
			break;

		// Delay Table
		case 'D':
			if (fIrLearnBuffer == null)
				throw new ParseException( "IR learn delay table recieved before header.");
			if (message.length() != 64)
				throw new ParseException(
				"Invalid message length for IrLearn Delay Table received "
						+ message.length() + " bytes.  Expected 64.");
			// Body lines may arrive in several pieces, so the table is refused until the received
			// count matches the length from the header.
			if (fIrLearnCodeLen != fIrLearnCodeRcvd)
				throw new ParseException(
						"Full IrLearn data pairs not received.");
			// Convert the delay table to decimal.
			fIrLearnBuffer.append("\r\nDELTABLE=");
			for (int j = 0; j < message.length() / 4; j++) {

				delayVal = Integer.parseInt(
						message.substring(j * 4, j * 4 + 4), 16);
				// Convert the delay to units of 100's of nanoseconds (16
				// period ticks)
				delayVal = (delayVal == 65535 ? 0 : delayVal * 16);
				// 0x0064 is 100, times 16 gives 1600, written as "160.0u"; 0x0300 gives 12288,
				// written as "1.2288m"; 0xFFFF becomes 0, written as "0.0u".
				if (delayVal < 10000) {
					fIrLearnBuffer.append(delayVal / 10.0f);
					fIrLearnBuffer.append("u");
				} else if (delayVal < 10000000) {
					fIrLearnBuffer.append(delayVal / 10000.0f);
					fIrLearnBuffer.append("m");
				} else {
					fIrLearnBuffer.append(delayVal / 10000000.0f);
					fIrLearnBuffer.append("s");
				}
				// 64 characters give 16 four-digit entries, so every entry but the one at j == 15
				// gets a trailing comma.
				if (j < 15) {
					fIrLearnBuffer.append(",");
				}
			} // End for(loop on single code line)
			completeDriver = fIrLearnBuffer.toString();
			// After this, a repeated 'D' or any body line throws until a new header arrives.
			fIrLearnBuffer = null;//sets null value=end of driver ready
			fireListener(new DataPtIRLearnDeltaMsg(completeDriver));
			break;

		// Header
		case 'H':
			if (message.length() != 22)
				throw new ParseException(
						"Invalid message length for IrLearn Header received "
								+ message.length() + " bytes.  Expected 22.");
			// this is first header in series that works, save data
			fIrLearnBuffer = new StringBuffer();

			// Header layout:
			// FFFF(FWVER)FFFF(CODEVER)FF(CODELEN)FF(CODECODA)
			// FFFF(CARRIERPERIOD)FF(REPS)FF(BUTTON)?F(SINGLE)
			fwVersion = message.substring(0, 4);
			fIrLearnBuffer.append("FWVER=");
			fIrLearnBuffer.append(fwVersion);
			fIrLearnBuffer.append("\r\n");
			codeVersion = message.substring(4, 8);
			fIrLearnBuffer.append("CODEVER=");
			fIrLearnBuffer.append(codeVersion);
			fIrLearnBuffer.append("\r\n");
			fIrLearnCodeCoda = Integer.parseInt(message.substring(10, 12),
					16);

			carrierPeriod = Integer.parseInt(message.substring(12, 16), 16);
			// A period of 32000 gives 40000, which is written as FREQ=40.0; a zero period is
			// written as 0.0 instead of dividing by zero.
			carrierFreq = (carrierPeriod == 0 ? 0 : (1280000000) / carrierPeriod);
			fIrLearnBuffer.append("FREQ=");
			fIrLearnBuffer.append(carrierFreq/1000.0f);
			fIrLearnBuffer.append("\r\n");
			
			int repetitions = Integer.parseInt(message.substring(16,18), 16);
			fIrLearnBuffer.append("REPS=");
			fIrLearnBuffer.append(repetitions);
			fIrLearnBuffer.append("\r\n");
			int originalButton = Integer.parseInt(message.substring(18, 20), 16);
			fIrLearnBuffer.append("BUTTON=");
			fIrLearnBuffer.append(originalButton);
			fIrLearnBuffer.append("\r\n");
			// A '0' at position 21 is written as SINGLESHOT=1; any other character is written as
			// 0.
			boolean singleshot = message.charAt(21) == '0';
			fIrLearnBuffer.append("SINGLESHOT=");
			fIrLearnBuffer.append(singleshot ? "1" : "0");
			fIrLearnBuffer.append("\r\n");
			fIrLearnBuffer.append("DATA=");
			// Reset together with the received count, so body lines counted toward a new code
			// start from zero.
			fIrLearnCodeLen = Integer.parseInt(message.substring(8, 10), 16);
			fIrLearnCodeRcvd = 0;
			break;
		}
	}

	@Override
	protected ArrayList<DataPtDeltaMsg> createSyncDeltaMessages() {
		// A finished driver is only delivered through fireListener when its table arrives; it is
		// never replayed as a sync message.
		return null;
	}

}
