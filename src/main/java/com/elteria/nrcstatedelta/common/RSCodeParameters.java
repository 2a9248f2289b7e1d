/*
 * Holds one RS-232 port configuration as four immutable enum choices. Each enum converts from its
 * display text through the shared linear lookup and returns null for unknown text.
 */
package com.elteria.nrcstatedelta.common;

import java.util.function.Function;

public class RSCodeParameters {

	// the value whose text is h, null when none has it
	private static <E> E lookup(E[] values, Function<E, String> text, String h) {
		// Compares case-sensitively and returns the first match in enum order. A null h matches
		// nothing, since equals(null) is false.
		for (E v : values) {
			if (text.apply(v).equals(h)) {
				return v;
			}
		}
		return null;
	}

	// the enum order is the order of the NRC's index for each setting
	public enum BaudRate232 {
		BAUD_1200("1200"),
		BAUD_2400("2400"),
		BAUD_4800("4800"),
		BAUD_9600("9600"),
		BAUD_14400("14400"),
		BAUD_19200("19200"),
		BAUD_38400("38400"),
		BAUD_56000("56000"),
		BAUD_57600("57600"),
		BAUD_76800("76800"),
		BAUD_96000("96000"),
		BAUD_115200("115200"),
		BAUD_128000("128000");

		public final String human;
		BaudRate232(String human) {
			this.human = human;
		}
		/**
		 * Example: "9600" gives BAUD_9600, while "9,600" gives null.
		 */
		public static BaudRate232 fromHuman(String h) {
			return lookup(values(), v -> v.human, h);
		}
	}

	public enum Parity232 {
		PARITY_NONE("None", "N"),
		PARITY_MARK("Mark", "M"),
		PARITY_SPACE("Space", "S"),
		PARITY_EVEN("Even", "E"),
		PARITY_ODD("Odd", "O");

		public final String humanLong;
		public final String humanChar;
		Parity232(String humanLong, String humanChar) {
			this.humanLong = humanLong;
			this.humanChar = humanChar;
		}
		/**
		 * Case-sensitive: "Even" gives PARITY_EVEN but "even" gives null, and fromHumanChar("E")
		 * gives the same constant.
		 */
		public static Parity232 fromHumanLong(String h) {
			return lookup(values(), v -> v.humanLong, h);
		}
		public static Parity232 fromHumanChar(String h) {
			return lookup(values(), v -> v.humanChar, h);
		}
	}

	public enum StopBits232 {
		STOP_BIT_1("1"),
		STOP_BIT_2("2");

		public final String human;
		StopBits232(String human) {
			this.human = human;
		}
		public static StopBits232 fromHuman(String h) {
			return lookup(values(), v -> v.human, h);
		}
	}

	public enum NumBits232 {
		NUM_BITS_8("8"),
		NUM_BITS_7("7");

		public final String human;
		NumBits232(String human) {
			this.human = human;
		}
		public static NumBits232 fromHuman(String h) {
			return lookup(values(), v -> v.human, h);
		}
	}

	private final BaudRate232	baud;
	private final Parity232		parity;
	private final StopBits232	stopbits;
	private final NumBits232	numbits;

	/**
	 * Arguments are not checked, so a null from a failed lookup is stored as is.
	 */
	public RSCodeParameters(BaudRate232 baud, Parity232 parity, StopBits232 stopbits, NumBits232 numbits) {
		this.baud = baud;
		this.parity = parity;
		this.stopbits = stopbits;
		this.numbits = numbits;
	}

	/**
	 * Enum constants are immutable, so sharing them leaves the copy fully independent of the
	 * original.
	 */
	public RSCodeParameters(RSCodeParameters copy) {
		this(copy.baud, copy.parity, copy.stopbits, copy.numbits);
	}

	public BaudRate232 getBaud() {
		return baud;
	}
	public Parity232 getParity() {
		return parity;
	}
	public StopBits232 getStopbits() {
		return stopbits;
	}
	public NumBits232 getNumbits() {
		return numbits;
	}
}
