package com.elteria.nrcstatedelta.msgAbstracts;

import com.elteria.nrcstatedelta.common.ParseException;

/**
 * A data point holding a decimal number; the payload is the number as text, e.g. "12.5".
 */
public abstract class DataPtDecimal extends DataPt {

	protected Float fDecimalValue;

	public Float getValue() {
		return fDecimalValue;
	}

	public abstract class DecimalDeltaMsg extends DataPtDeltaMsg {
		private final Float value;

		public DecimalDeltaMsg(Float value) {
			this.value = value;
		}

		public Float getValue() {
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
		Float newValue;
		try {
			newValue = Float.valueOf(charSequence.toString().trim());
		} catch (NumberFormatException e) {
			throw new ParseException("invalid decimal number '" + charSequence + "'");
		}
		if (!newValue.equals(fDecimalValue)) {
			fDecimalValue = newValue;
			fireListener(createDeltaMessage());
		}
	}
}
