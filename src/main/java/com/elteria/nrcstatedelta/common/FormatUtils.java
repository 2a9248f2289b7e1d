/*
 * Static helpers render numbers and characters as uppercase hexadecimal through a digit table.
 */
package com.elteria.nrcstatedelta.common;

public class FormatUtils {

	
	private static char [] hexCh = { '0', '1', '2', '3', '4', '5', '6', '7',
	                                 '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

	public static String hex2(int num) {    
	    // Only the low byte counts, e.g. 0x1A3 gives "A3".
	    return "" + hexCh[(num >>> 4) & 0x0F ] + hexCh[num  & 0x0F ];
	}    
	
	public static String hex4(int num) {    
	    return "" + hexCh[(num >>> 12) & 0x0F ] + hexCh[(num >>> 8) & 0x0F] + 
	    		    hexCh[(num >>> 4) & 0x0F] + hexCh[num & 0x0F];
	}


	public static String hexDump(CharSequence seq) {

		String ret = "";
		for (int i=0; i<seq.length(); i++) {
			// Commas go between entries only, so "AB" gives "41,42" and an empty sequence gives
			// "".
			ret += hex2(seq.charAt(i)) + ( (i<seq.length()-1) ? "," : "") ;   
		}
		return ret;
		
	}


	public static String toBinary(int charVal) {
		return null;
	}

}
