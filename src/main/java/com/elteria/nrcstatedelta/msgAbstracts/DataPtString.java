package com.elteria.nrcstatedelta.msgAbstracts;

import com.elteria.nrcstatedelta.common.ParseException;

/**
 * A data point holding a text; the payload is the text itself.
 */
public abstract class DataPtString extends DataPt {

	protected String fStr;

	public String getValue() {
		return fStr;
	}

	public abstract class StringDeltaMsg extends DataPtDeltaMsg {
		private final String str;

		public StringDeltaMsg(String str) {
			this.str = str;
		}

		public String getValue() {
			return str;
		}

		@Override
		public String toString() {
			return str;
		}
	}

	/**
	 * @return a message of this data point's own delta class for the current value
	 */
	protected abstract DataPtDeltaMsg createDeltaMessage();

	@Override
	protected void parse(int idx, CharSequence charSequence) throws ParseException {
		String newStr = charSequence.toString();
		if (!newStr.equals(fStr)) {
			fStr = newStr;
			fireListener(createDeltaMessage());
		}
	}
}
