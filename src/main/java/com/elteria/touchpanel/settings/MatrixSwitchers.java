/*
 * Holds a fixed catalogue of matrix switcher descriptors, each pairing a display name with a
 * command template and the four serial-line settings that go with it. The constructor creates
 * every entry, appending them in a fixed order to a public list. The main method builds the
 * catalogue and hands each template, together with a lambda that supplies values for substitution
 * variables, to CommandStringParser.testParse, so every template can be exercised without a
 * connected device.
 */
package com.elteria.touchpanel.settings;

import com.elteria.driver.CommandStringParser;
import com.elteria.driver.LocalVariableOverride;
import com.elteria.driver.SubstitutionVariable;
import com.elteria.nrcstatedelta.common.RSCodeParameters.BaudRate232;
import com.elteria.nrcstatedelta.common.RSCodeParameters.NumBits232;
import com.elteria.nrcstatedelta.common.RSCodeParameters.Parity232;
import com.elteria.nrcstatedelta.common.RSCodeParameters.StopBits232;

import java.io.IOException;
import java.util.ArrayList;

public class MatrixSwitchers {

	/**
	 * Immutable record of one device. As a non-static inner class it needs an enclosing
	 * MatrixSwitchers instance, and its package-private constructor limits creation to this
	 * package, here the constructor below.
	 */
	public class MatrixSwitcherDesc
	{
		public final 	String 						switcherName;
		/**
		 * Template built from comma-separated tokens: quoted literals, &FORMAT(...) calls naming
		 * IN or OUT, and $-prefixed tokens. The token order differs per device, so IN is not
		 * always first.
		 */
		public final	String						switcherCmd;
		/**
		 * These four values describe the serial line and are kept alongside the template; nothing
		 * in this class checks them against the template or the device.
		 */
		public final	BaudRate232					baud;
		public final	Parity232					parity;
		public final	NumBits232					numBits;
		public final	StopBits232					stopBits;
		
		/**
		 * Parameters come in the order baud, bits, parity, stop bits, while the fields declare
		 * parity before bits; callers must follow the parameter order, not the field order.
		 */
		MatrixSwitcherDesc(String name, String cmd, BaudRate232 baud, NumBits232 nb, Parity232 par, StopBits232 sb ) {
			switcherName = name;
			switcherCmd = cmd;
			this.baud = baud;
			numBits = nb;
			parity = par;
			stopBits = sb;
		}
	}
	/**
	 * Public and mutable, so any holder of an instance can add or remove entries; iteration order
	 * follows the order of the add calls in the constructor.
	 */
	public ArrayList<MatrixSwitcherDesc>	switchers = new ArrayList<MatrixSwitcherDesc>();
			
	/**
	 * The loop's only call that can throw a checked exception is testParse, so the first
	 * IOException ends the run and the remaining templates go untested.
	 */
	public static void main(String[] args) throws IOException {

		// Fixed values for three variables: Volume 99, MatrixIn 1, MatrixOut 4. Using distinct
		// input and output numbers makes it possible to tell the two apart in the parsed output.
		LocalVariableOverride override = (SubstitutionVariable var) -> {
				switch (var) {
				case Volume:
					return 99;
				case MatrixIn:
					return 1;
				case MatrixOut:
					return 4;
				}	
				
				// Any other variable falls through the switch to null, leaving it without an
				// override value; how null is treated is up to the parser.
				return null;
		};
		
		MatrixSwitchers ms = new MatrixSwitchers();
		// Each descriptor is parsed once, in list order; the name and serial settings are not used
		// here.
		for (MatrixSwitcherDesc msd : ms.switchers) {		
			CommandStringParser.testParse(msd.switcherCmd, override);
		}
	}
	
	public MatrixSwitchers() {
		// This entry puts OUT before IN and passes an extra third FORMAT argument, unlike most
		// later ones; both must be kept when editing.
		switchers.add(new MatrixSwitcherDesc("Ater MS808UTP",  "'@0001,01,0002,',&FORMAT(OUT,'%02d',-1),',',&FORMAT(IN,'%02d',-1),'01,02!'", BaudRate232.BAUD_57600, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
		switchers.add(new MatrixSwitcherDesc("Atlona AT-PRO3HD88M",  "'x',&FORMAT(IN,'%d'),'AVx',&FORMAT(OUT,'%d'),$0D", BaudRate232.BAUD_115200, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
		switchers.add(new MatrixSwitcherDesc("Digitalinx DL-HDM44A-H2",  "'SET ',&FORMAT(IN,'%02d'),' ',&FORMAT(OUT,'%02d'),$0D,$0A", BaudRate232.BAUD_9600, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
		// These three entries share one template string but stay separate descriptors, so each
		// name keeps its own place in the list.
		switchers.add(new MatrixSwitcherDesc("Extron DTP84",  "&FORMAT(IN,'%d'),'*',&FORMAT(OUT,'%d'),'!',$0D", BaudRate232.BAUD_9600, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
		switchers.add(new MatrixSwitcherDesc("Extron DXP44",  "&FORMAT(IN,'%d'),'*',&FORMAT(OUT,'%d'),'!',$0D", BaudRate232.BAUD_9600, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
		switchers.add(new MatrixSwitcherDesc("Extron MAV88",  "&FORMAT(IN,'%d'),'*',&FORMAT(OUT,'%d'),'!',$0D", BaudRate232.BAUD_9600, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
		switchers.add(new MatrixSwitcherDesc("Gefen GTBHD4K2K",  "'r ',&FORMAT(IN,'%d'),' ',&FORMAT(OUT,'%d'),$0D,$0A", BaudRate232.BAUD_19200, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
		switchers.add(new MatrixSwitcherDesc("Gofanco Matrix44-HDBT",  "&FORMAT(IN,'%d'),'V',&FORMAT(OUT,'%d'),'.'", BaudRate232.BAUD_9600, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
		switchers.add(new MatrixSwitcherDesc("Hall Research HSM-04-02",  "'CO',&FORMAT(OUT,'%d'),',',&FORMAT(IN,'%d'),$0D", BaudRate232.BAUD_9600, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
		switchers.add(new MatrixSwitcherDesc("Hall Research HSM-04-04",  "'CO',&FORMAT(OUT,'%d'),',',&FORMAT(IN,'%d'),$0D", BaudRate232.BAUD_9600, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
		switchers.add(new MatrixSwitcherDesc("Hall Research HSM-44-BX", "'CV',&FORMAT(OUT,'%d'),',',&FORMAT(IN,'%d'),$0D", BaudRate232.BAUD_9600, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
		switchers.add(new MatrixSwitcherDesc("Intelix DIGI-88FS","'swi',&FORMAT(IN,'%02d'),'o',&FORMAT(OUT,'%02d'),$0D,$0A", BaudRate232.BAUD_9600, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
		switchers.add(new MatrixSwitcherDesc("Intelix FLX-44",  "&FORMAT(IN,'%02d'),'B',&FORMAT(OUT,'%02d'),'.'", BaudRate232.BAUD_9600, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
		switchers.add(new MatrixSwitcherDesc("Intelix INT-PS82-H2",  "&FORMAT(IN,'%02d'),'B',&FORMAT(OUT,'%02d'),'.'", BaudRate232.BAUD_9600, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
		switchers.add(new MatrixSwitcherDesc("KanexPro HDMX44", "&FORMAT(IN,'%d'),'V',&FORMAT(OUT,'%d'),'.'", BaudRate232.BAUD_9600, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
		
		// These two templates contain no quoted literal; they are made only of $-tokens and '%c'
		// formats with an extra numeric argument.
		switchers.add(new MatrixSwitcherDesc("Kramer VP-4x4",  "$01,&FORMAT(IN,'%c',128),&FORMAT(OUT,'%c',128),$81", BaudRate232.BAUD_9600, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
		switchers.add(new MatrixSwitcherDesc("Kramer VP-8x8",  "$01,&FORMAT(IN,'%c',128),&FORMAT(OUT,'%c',128),$81", BaudRate232.BAUD_9600, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
		// The baud here differs from the 9600 used by most earlier entries; settings must always
		// be copied together with the template they belong to.
		switchers.add(new MatrixSwitcherDesc("Kramer VP-4x4K","'#AV ',&FORMAT(IN,'%d'),'>',&FORMAT(OUT,'%d'),$0D", BaudRate232.BAUD_115200, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
		switchers.add(new MatrixSwitcherDesc("Kramer VP-553","'#ROUTE 1,',&FORMAT(OUT,'%d',-1),',',&FORMAT(IN,'%d',-1),$0D", BaudRate232.BAUD_115200, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
		switchers.add(new MatrixSwitcherDesc("Kramer VS-42HN","'#AV ',&FORMAT(IN,'%d'),'>',&FORMAT(OUT,'%d'),$0D", BaudRate232.BAUD_115200, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
		switchers.add(new MatrixSwitcherDesc("Kramer VS-42UHD","'#AV ',&FORMAT(IN,'%d'),'>',&FORMAT(OUT,'%d'),$0D", BaudRate232.BAUD_115200, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
		switchers.add(new MatrixSwitcherDesc("Kramer VS-44DT","'#AV ',&FORMAT(IN,'%d'),'>',&FORMAT(OUT,'%d'),$0D", BaudRate232.BAUD_115200, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
		switchers.add(new MatrixSwitcherDesc("Kramer VS-44UHD","'#AV ',&FORMAT(IN,'%d'),'>',&FORMAT(OUT,'%d'),$0D", BaudRate232.BAUD_115200, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
		switchers.add(new MatrixSwitcherDesc("Kramer VS-88UHD","'#AV ',&FORMAT(IN,'%d'),'>',&FORMAT(OUT,'%d'),$0D", BaudRate232.BAUD_115200, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
		switchers.add(new MatrixSwitcherDesc("Kramer VSM-4x4A","'#ROUTE 1,',&FORMAT(OUT,'%d'),',',&FORMAT(IN,'%d'),$0D", BaudRate232.BAUD_115200, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
		switchers.add(new MatrixSwitcherDesc("Kramer VSM-44HFS","'#ROUTE 1,',&FORMAT(OUT,'%d'),',',&FORMAT(IN,'%d'),$0D", BaudRate232.BAUD_115200, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
		
		// OUT comes before IN here, and both carry the extra -1 argument, as in the first entry.
		switchers.add(new MatrixSwitcherDesc("Roland XS-82H","'OAV:',&FORMAT(OUT,'%d',-1),',',&FORMAT(IN,'%d',-1),';',$0D", BaudRate232.BAUD_9600, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
		switchers.add(new MatrixSwitcherDesc("Roland XS-83H","'OAV:',&FORMAT(OUT,'%d',-1),',',&FORMAT(IN,'%d',-1),';',$0D", BaudRate232.BAUD_9600, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
		switchers.add(new MatrixSwitcherDesc("Roland XS-84H","'OAV:',&FORMAT(OUT,'%d',-1),',',&FORMAT(IN,'%d',-1),';',$0D", BaudRate232.BAUD_9600, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
		// Last entry; a new device is added with another add call here, and its position sets when
		// main tests it.
		switchers.add(new MatrixSwitcherDesc("Shinybow SB-5544LCM","'OUTPUT',&FORMAT(OUT,'%02d'),' ',&FORMAT(IN,'%02d'),';'", BaudRate232.BAUD_9600, NumBits232.NUM_BITS_8, Parity232.PARITY_NONE, StopBits232.STOP_BIT_1));
	}

}
