package com.elteria.nrcstatedelta.msgAbstracts;

import com.elteria.nrcstatedelta.common.ParseException;

/**
 * A data point holding a whole number; the payload is the number in decimal.
 */
public abstract class DataPtInteger extends DataPt {

	protected Integer fIntValue;

	public Integer getValue() {
		return fIntValue;
	}

	/**
	 * sets the value, telling the listeners only when it changes
	 */
	public void setValue(Integer val) {
		if (val != null && !val.equals(fIntValue)) {
			fIntValue = val;
			fireListener(createDeltaMessage());
		}
	}

	public abstract class IntegerDeltaMsg extends DataPtDeltaMsg {
		private final Integer value;

		public IntegerDeltaMsg(Integer value) {
			this.value = value;
		}

		public Integer getValue() {
			return value;
		}

		@Override
		public String toString() {
			return String.valueOf(value);
		}
	}

	/**
	 * @return a message of this data point's own delta class for the current value
	 */
	protected abstract DataPtDeltaMsg createDeltaMessage();

	@Override
	protected void parse(int idx, CharSequence charSequence) throws ParseException {
		try {
			setValue(Integer.valueOf(charSequence.toString().trim()));
		} catch (NumberFormatException e) {
			throw new ParseException("invalid number '" + charSequence + "'");
		}
	}
}
