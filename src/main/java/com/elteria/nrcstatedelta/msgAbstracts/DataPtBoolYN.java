package com.elteria.nrcstatedelta.msgAbstracts;

import com.elteria.nrcstatedelta.common.ParseException;

/**
 * A data point holding a flag; the payload is 'Y' or 'N'.
 */
public abstract class DataPtBoolYN extends DataPt {

	protected Boolean fBool;

	public Boolean getValue() {
		return fBool;
	}

	public abstract class BoolDeltaMsg extends DataPtDeltaMsg {
		private final boolean value;

		public BoolDeltaMsg(boolean value) {
			this.value = value;
		}

		public boolean getValue() {
			return value;
		}

		@Override
		public String toString() {
			return value ? "Y" : "N";
		}
	}

	/**
	 * @return a message of this data point's own delta class for the current value
	 */
	protected abstract DataPtDeltaMsg createDeltaMessage();

	@Override
	protected void parse(int idx, CharSequence charSequence) throws ParseException {
		String s = charSequence.toString().trim();
		Boolean newValue;
		if (s.equalsIgnoreCase("Y")) {
			newValue = Boolean.TRUE;
		} else if (s.equalsIgnoreCase("N")) {
			newValue = Boolean.FALSE;
		} else {
			throw new ParseException("expected Y or N, got '" + charSequence + "'");
		}
		if (!newValue.equals(fBool)) {
			fBool = newValue;
			fireListener(createDeltaMessage());
		}
	}
}
