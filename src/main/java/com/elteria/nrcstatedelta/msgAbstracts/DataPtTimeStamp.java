package com.elteria.nrcstatedelta.msgAbstracts;

import com.elteria.nrcstatedelta.common.ParseException;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A data point holding a point in time; the payload is the number of seconds
 * since 1970-01-01 00:00 UTC in hex, e.g. "5F5E1000".
 */
public abstract class DataPtTimeStamp extends DataPt {

	protected Calendar fTimeStamp;

	public Calendar getValue() {
		return fTimeStamp;
	}

	/**
	 * @return the time as "yyyy-MM-dd HH:mm:ss" in local time, "" for null
	 */
	public static String timeStampFormat(Calendar cal) {
		if (cal == null) {
			return "";
		}
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return fmt.format(cal.getTime());
	}

	public abstract class TimestampDeltaMsg extends DataPtDeltaMsg {
		private final Calendar value;

		public TimestampDeltaMsg(Calendar value) {
			this.value = value;
		}

		public Calendar getValue() {
			return value;
		}

		@Override
		public String toString() {
			return timeStampFormat(value);
		}
	}

	/**
	 * @return a message of this data point's own delta class for the current value
	 */
	protected abstract DataPtDeltaMsg createDeltaMessage();

	@Override
	protected void parse(int idx, CharSequence charSequence) throws ParseException {
		long seconds;
		try {
			seconds = Long.parseLong(charSequence.toString().trim(), 16);
		} catch (NumberFormatException e) {
			throw new ParseException("invalid time stamp '" + charSequence + "'");
		}
		if (fTimeStamp != null && fTimeStamp.getTimeInMillis() == seconds * 1000L) {
			return;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(seconds * 1000L);
		fTimeStamp = cal;
		fireListener(createDeltaMessage());
	}
}
