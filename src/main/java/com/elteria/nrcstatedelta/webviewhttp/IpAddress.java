/*
 * Holds an IPv4 address as four int octets and offers static regex checks for a single octet
 * string and for a dotted quad. Constructors fill the octets from a dotted string, four strings, a
 * packed long, another IpAddress, four ints or an int array. Only the string forms validate, so
 * the int and long forms store whatever they are given. Callers read the result back per octet, as
 * a copy of the array, as dotted decimal text or as hex built with hex2.
 */
package com.elteria.nrcstatedelta.webviewhttp;

import com.elteria.nrcstatedelta.common.FormatUtils;

import java.util.regex.Pattern;

public class IpAddress {

	/**
	 * Matches one decimal value from 0 to 255 with up to three digits, so leading zeros pass: "7",
	 * "07" and "007" all match, while "256" does not.
	 */
	private static String _255 = "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
	private static Pattern ipAddrPart = Pattern.compile("^" + _255 + "$");
	private static Pattern ipAddrTotal = Pattern.compile("^(?:" + _255 + "\\.){3}" + _255 + "$");

	public static boolean isValidIPDigit(String s) {
		return ipAddrPart.matcher(s).matches();
	}

	public static boolean isValidDottedIP(String s) {
		return ipAddrTotal.matcher(s).matches();
	}

	/**
	 * Runs the same regex check as isValidIPDigit, then parses the string and compares the value
	 * with 255.
	 */
	public static boolean validIP(String s) {
		if (ipAddrPart.matcher(s).matches()) {
			if (Integer.parseInt(s) <= 255) return true;
		}
		return false;
	}

	private int[] octets = new int[4];

	public IpAddress(String ip) throws Exception {
		if (!isValidDottedIP(ip)) throw new Exception("Invalid Ip address");
		// Validation above guarantees exactly four parts, and parseInt reads each as decimal, so
		// "010" becomes 10.
		String[] parts = ip.split("\\.");
		for (int i = 0; i < 4; i++)
			octets[i] = Integer.parseInt(parts[i]);
	}

	public IpAddress(String ip0, String ip1, String ip2, String ip3) throws Exception {
		if ((!isValidIPDigit(ip0)) || (!isValidIPDigit(ip1)) || (!isValidIPDigit(ip2)) || (!isValidIPDigit(ip3)))
			throw new Exception("Invalid Ip address");
		octets[0] = Integer.parseInt(ip0);
		octets[1] = Integer.parseInt(ip1);
		octets[2] = Integer.parseInt(ip2);
		octets[3] = Integer.parseInt(ip3);
	}

	/**
	 * Takes the low 32 bits, most significant byte first: 0x01020304 gives octets 1, 2, 3, 4, and
	 * the 0xFF masks drop any higher bits.
	 */
	public IpAddress(long longAddr) throws Exception {
		octets[0] = ((int) (0xFF & (longAddr >> 24)));
		octets[1] = ((int) (0xFF & (longAddr >> 16)));
		octets[2] = ((int) (0xFF & (longAddr >> 8)));
		octets[3] = ((int) (0xFF & (longAddr >> 0)));
	}

	public IpAddress(IpAddress ipAddr) {
		octets[0] = ipAddr.getOctet(0);
		octets[1] = ipAddr.getOctet(1);
		octets[2] = ipAddr.getOctet(2);
		octets[3] = ipAddr.getOctet(3);
	}

	public int[] getParts() {
		int[] ipAddr = new int[4];
		for (int i = 0; i < 4; i++)
			ipAddr[i] = this.octets[i];
		return ipAddr;
	}

	public IpAddress(int ip0, int ip1, int ip2, int ip3) {
		this.octets[0] = ip0;
		this.octets[1] = ip1;
		this.octets[2] = ip2;
		this.octets[3] = ip3;
	}

	/**
	 * Reads only the first four entries; a shorter array throws ArrayIndexOutOfBoundsException.
	 */
	public IpAddress(int[] ipParts) {
		for (int i = 0; i < 4; i++)
			this.octets[i] = ipParts[i];
	}

	@Override
	public String toString() {
		return String.format("%01d.%01d.%01d.%01d", this.octets[0], this.octets[1], this.octets[2], this.octets[3]);
	}

	public int getOctet(int i) {
		return this.octets[i];
	}

	public String getOctetString(int i) {
		return String.format("%01d", this.octets[i]);
	}

	/**
	 * A null argument yields false rather than throwing.
	 */
	public boolean isEqual(IpAddress ipAddr) {
		if ((ipAddr != null) && (this.octets[0] == ipAddr.getOctet(0)) && (this.octets[1] == ipAddr.getOctet(1)) && (this.octets[2] == ipAddr.getOctet(2)) && (this.octets[3] == ipAddr.getOctet(3)))
			return true;
		return false;
	}

	public String asHex() {
		return "" + FormatUtils.hex2(this.octets[0]) + FormatUtils.hex2(this.octets[1]) + FormatUtils.hex2(this.octets[2]) + FormatUtils.hex2(this.octets[3]);
	}
}
