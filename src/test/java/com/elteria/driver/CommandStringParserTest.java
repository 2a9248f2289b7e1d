/*
 * Checks that command strings parse into lexemes that encode to NRC bytes, fill &FORMAT values
 * from a local override, print back as text, and report the index where a bad string fails.
 */
package com.elteria.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CommandStringParserTest {

	private static final LocalVariableOverride LOCAL = variable -> {
		switch (variable) {
		case Volume: return 99;
		case MatrixIn: return 1;
		case MatrixOut: return 4;
		default: return null;
		}
	};

	@Test
	void switcherCommandWithAndWithoutLocalValues() throws CommandParseException {
		CommandStringParser parser = new CommandStringParser("'x',&FORMAT(IN,'%d'),'AVx',&FORMAT(OUT,'%d',-1),$0D");
		assertEquals("7831415678330D", parser.makeNRCHexString(false, LOCAL));
		// OUT is 4 in LOCAL yet prints as '3', so the third &FORMAT argument, -1, is added to the
		// value.
		assertEquals("'x','1','AVx','3',$0D", parser.toStringFromLex(LOCAL));
		assertEquals("78, 1B,46,06,00,00,25,64,00, 41,56,78, 1B,46,07,FF,FF,25,64,00, 0D, ", parser.makeNRCHexString(true, null));
	}

	@Test
	void checksumAndVolumeLexemes() throws CommandParseException {
		CommandStringParser parser = new CommandStringParser("&VBIN, &VASC3, &CHKSUM");
		assertEquals("1B460500002563001B4605000025303364001B43", parser.makeNRCHexString(false, null));
		// With volume 99, %c gives the single byte 63 and %03d the digits 30 39 39; &CHKSUM keeps
		// its ESC 'C' pair.
		assertEquals("633039391B43", parser.makeNRCHexString(false, LOCAL));
		assertEquals("&VBIN,&VASC3,&CHKSUM", parser.toStringFromLex(null));
	}

	@Test
	void malformedCommandReportsErrorPosition() {
		// 21 is the quote of 'AVx', just after the missing comma; 4 is where the rejected &VOL or
		// &FORMAT begins.
		assertEquals(21, assertThrows(CommandParseException.class, () -> new CommandStringParser("'x',&FORMAT(IN,'%d') 'AVx'")).errpos);
		assertEquals(4, assertThrows(CommandParseException.class, () -> new CommandStringParser("'x',&VOL,$0D")).errpos);
		assertEquals(4, assertThrows(CommandParseException.class, () -> new CommandStringParser("'x',&FORMAT(IN,'%f')")).errpos);
	}
}
