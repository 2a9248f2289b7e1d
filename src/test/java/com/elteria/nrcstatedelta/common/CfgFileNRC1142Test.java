/*
 * Feeds a state-delta message that carries a configuration file through NRCMonitorRoomData and
 * checks what the parsed CfgFileNRC1142 reports: projector name, power sensing type, polling
 * interval, and the polling action's code string and serial parameters. It also builds
 * CfgFileNRC1142 straight from text to check two parse rules.
 */
package com.elteria.nrcstatedelta.common;

import static org.junit.jupiter.api.Assertions.*;

import com.elteria.nrcstatedelta.NRCMonitorRoomData;
import com.elteria.nrcstatedelta.msgImpl.DataPtNRCConfigFile;

import org.junit.jupiter.api.Test;

class CfgFileNRC1142Test {

	/**
	 * The RS-232 action line. toString must give it back unchanged, and the assertions below
	 * expect its BAUD, PAIR, SBIT and NBIT fields to read as 115200 baud, even parity, 2 stop bits
	 * and 7 data bits.
	 */
	private static final String ACT2 = "ACT2[D5]=\"'PON,',0D\",BAUD=0B,NBIT=01,PAIR=03,SBIT=01,IODN=05,REPS=02,NODE=01,PORT=02,WAIT=0A";

	@Test
	void parsesTheFileTheNRCSendsAndPrintsTheRS232ActionBack() throws ParseException {
		NRCMonitorRoomData room = new NRCMonitorRoomData();
		// The config file is read back from the DataPtNRCConfigFile data point, so this message
		// must reach it.
		room.stateDeltaMessageRcpt(new StringBuffer("C\0REVN[00]=01\r\n"
				+ "BYTE[00]=01 \r\n"
				+ "WORD[00]=000A \r\n"
				+ "STRI[00]=\"'Room 1, East'\" \r\n"
				+ "STRI[26]=\"'Panasonic PT-VX400'\" \r\n"
				+ "\r\n"
				+ ACT2 + "\r\n"));
		CfgFileNRC1142 cfg = room.getDataPoint(DataPtNRCConfigFile.class).getConfigFile();
		assertEquals("Panasonic PT-VX400", cfg.getRawProjName());
		assertEquals(CfgFileNRC1142.PowerSenseType.POWER_SENSE_RS232, cfg.getPowerSenseType());
		assertEquals(1000, cfg.getPowerPollingIntervalInMS());

		CfgFileNRC1142.ActionRS232 act = cfg.getPpollCmdParms();
		assertEquals(ACT2, act.toString());
		// The quoted text keeps its comma, and the 0D after it becomes a trailing carriage return.
		assertEquals("PON,\r", act.codeString.toSimpleString());
		assertEquals(RSCodeParameters.BaudRate232.BAUD_115200, act.codeParams.getBaud());
		assertEquals(RSCodeParameters.Parity232.PARITY_EVEN, act.codeParams.getParity());
		assertEquals(RSCodeParameters.StopBits232.STOP_BIT_2, act.codeParams.getStopbits());
		assertEquals(RSCodeParameters.NumBits232.NUM_BITS_7, act.codeParams.getNumbits());

		// an RS-232 action must name its node
		assertThrows(ParseException.class, () -> new CfgFileNRC1142(
				"STRI[26]=\"'Panasonic PT-VX400'\"\r\n" + ACT2.replace(",NODE=01", "")));

		// an apostrophe inside the double quotes is text
		CfgFileNRC1142 apostrophe = new CfgFileNRC1142("STRI[26]=\"'Panasonic PT-VX400'\"\r\n" + ACT2.replace("'PON,',0D", "'Joe's PC'"));
		assertEquals("Joe's PC", apostrophe.getPpollCmdParms().codeString.toSimpleString());
	}
}
