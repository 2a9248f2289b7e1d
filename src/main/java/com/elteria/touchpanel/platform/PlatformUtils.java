package com.elteria.touchpanel.platform;

import com.elteria.touchpanel.settings.TPSettings;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlatformUtils {
	
	private static final Logger logger = LoggerFactory.getLogger(PlatformUtils.class);
	
	private static final Pattern IPV4Regex = Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
	/**
	 * One label only: letters, digits and inner hyphens, with no dots and no length limit.
	 */
	private static final Pattern HOSTNAMERegex = Pattern.compile("^([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])$");
	
	public static boolean validateIPV4(String ip, boolean allowList) {
		// An empty field counts as valid. Whitespace-only input still fails in both branches,
		// because trimming leaves one empty token.
		if (ip.length() == 0)
			return true;
		if (allowList) { // a list is separated by spaces, as dhcpcd.conf takes it
			// Trimming first keeps a leading space from producing an empty first token.
			for (String one : ip.trim().split(" +"))
				if (!IPV4Regex.matcher(one).matches())
					return false;
			return true;
		}
		return IPV4Regex.matcher(ip.trim()).matches();
	}
	
	public static boolean validateHostname(String hostname) {
		return HOSTNAMERegex.matcher(hostname).matches();
	}
	
	/**
	 * compares two version strings.
	 * 
	 * Use this instead of String.compareTo() for a non-lexicographical
	 * comparison that works for version strings. e.g. "1.10".compareTo("1.6").
	 * Trailing zero components are ignored, so "1.10" equals "1.10.0".
	 * 
	 * @param str1
	 *            a string of ordinal numbers separated by decimal points.
	 * @param str2
	 *            a string of ordinal numbers separated by decimal points.
	 * @return The result is a negative integer if str1 is _numerically_ less than str2. 
	 *         The result is a positive integer if str1 is _numerically_ greater than str2. 
	 *         The result is zero if the strings are _numerically_ equal.
	 */
	public static int versionCompare(String str1, String str2) {
		try (Scanner s1 = new Scanner(str1); Scanner s2 = new Scanner(str2);) {
			s1.useDelimiter("\\.");
			s2.useDelimiter("\\.");
			// Stops at the first component that is not an int in either string, so anything after
			// it is ignored, e.g. "2-rc" in "1.2-rc".
			while (s1.hasNextInt() && s2.hasNextInt()) {
				int v1 = s1.nextInt();
				int v2 = s2.nextInt();
				if (v1 < v2) {
					return -1;
				} else if (v1 > v2) {
					return 1;
				}
			}
			// Only the next component of the longer string decides: "1.10.0" vs "1.10" gives 0,
			// and "1.10.3" vs "1.10" gives 1.
			if (s1.hasNextInt() && s1.nextInt() != 0)
	            return 1; // str1 has an additional lower-level version number
			if (s2.hasNextInt() && s2.nextInt() != 0)
	            return -1; // str2 has an additional lower-level version number
	        return 0;	
		}
	}
	
	/**
	 * reads the application version from the jar Manifest file.
	 * When running outside a packaged jar (development environment), returns "dev".
	 * @return version of application as a string.
	 */
	public static String getApplicationVersion() {
		// grab app version from the jarfile manifest...
		String version = TPSettings.class.getPackage().getImplementationVersion();
		// this only works for running within a jar file; otherwise it's null.
		if (version == null) {
			version = "dev"; // running from non-packaged app
		}
		
		return version;
	}
	
	public static String bitMaskFromInt(int maskIdx) {
		int mask = (int) ~((1L<<(32-maskIdx))-1); // bitmask for the given number of bits.
		int x[] = new int[4];
		// split into bytes; the most significant byte is printed first.
		for (int i=3; i>=0; i--) {
			// The mask is negative, so >> copies the sign bit into the high bits; & 0xFF keeps
			// only the one byte.
			x[i] = (mask>>(i*8)) & 0x000000FF;
		}
		return ""+x[3] + "." + x[2] + "." + x[1] + "." + x[0];
	}
	

	/**
	 * Order matters: elements are compared pairwise with equals.
	 */
	public static boolean listEqual(ArrayList<String> l1, ArrayList<String> l2) {
		if (l1.size() != l2.size())
			return false;
		else {
			for (int i=0; i<l1.size(); i++) {
				if (!l1.get(i).equals(l2.get(i)))
					return false;
			}
		}
		return true;
	}
	
	/**
	 * convenience method for dealing with textFields / etc that don't allow nulls / return nulls
	 * trims the string and returns null if zero length or null.
	 * @param str
	 * @return null or trimmed string of 1 or more characters length
	 */
	public static String nullTrim(String str) {
		if (str == null)
			return null;
		String trimmedString = str.trim();
		if (trimmedString.length() == 0)
			return null;
		return trimmedString;
	}
	
	/**
	 * Items are joined with no spaces, and nothing is added after the last one.
	 */
	public static String commaString(ArrayList<String> list) {
		if (list.size() == 0)
			return "";
		StringBuffer buf = new StringBuffer();
		for (int i=0; i<list.size(); i++) {
			buf.append(list.get(i));
			if (i != list.size()-1)
				buf.append(",");
		}
		return buf.toString();
	}
	
	/**
	 * helpful for use with JavaFX interfaces, in the control panel.
	 * @param iface the NetworkInterface object to describe.
	 * @return a string with the interface addresses, up/down status and MAC address (if possible).
	 */
	public static String formatNetworkInfo(NetworkInterface iface) {
		StringBuffer addrList = new StringBuffer();
		boolean isFirst = true;
		try {
			for (InterfaceAddress addr : iface.getInterfaceAddresses()) {
				if (!isFirst)
					addrList.append("\r\n");
				addrList.append(addr.getAddress().getHostAddress()+"/"+addr.getNetworkPrefixLength());
				isFirst = false;
				logger.debug("  addr:"+addr.toString());
			}
			// add in the interface status
			addrList.append("\r\nStatus: ");
			addrList.append(iface.isUp()?"Up":"Down");
			addrList.append("\r\n");
			
			isFirst=true;
			 if (iface.getHardwareAddress() != null) // none on loopback
			 for (byte b : iface.getHardwareAddress()) {
				 if (!isFirst)
					 addrList.append(":");
				 else
					 addrList.append("MAC: ");
				 // For a byte argument %02x prints the unsigned value, so -85 gives "ab", not
				 // "ffffffab".
				 addrList.append(String.format("%02x", b));
				 isFirst=false;
			 }
			
			logger.debug(iface.getInterfaceAddresses().toString());
		} catch (Exception e) {
			logger.error("interface enumeration", e);
		}
	
		return addrList.toString();
	}
}
