/*
 * Builds a description of one wireless access point from `iwlist` scan output, one line per call
 * to `parseIwlistLine`. The method picks a field by the line's leading label and stores the text
 * after the separator. Unknown lines are ignored, and a repeated label overwrites the earlier
 * value.
 */
package com.elteria.touchpanel.platform;

public class WAPDescriptor {
	private final String uid ;
	private String SSID ;
	private int quality = 0 ;
	private String mode ;
	private String eSSID ;
	private String encryption ;
	private String groupCipher ;
	private String pairwiseCiphers ;
	private String authSuites ;
	private String wifiProtAccess ;
	
	public WAPDescriptor (String uid) {
		this.uid = uid ;
	}
	
	/**
	 * `splitChar` is treated as a regex by `String.split`, which drops trailing empty tokens, so
	 * `"Mode:"` yields one token and `defaultVal` is returned.
	 */
	private String tokenAt (int tokenNum, String line, String splitChar, String defaultVal) {
		String[] tokens = line.split (splitChar) ;
		if (tokens.length <= tokenNum)
			return defaultVal ;	// token out of bounds
		return tokens [tokenNum].trim () ;
	}
	
	public void parseIwlistLine (String line) {
		line = line.trim () ;
		if (line.startsWith ("Quality")) {
			// Quality=42/70  Signal level=-68 dBm
			String qualityProp = tokenAt (0, line, " ", null) ;
			if (qualityProp != null) {
				// For `"Quality=42/70"`, this yields `"42/70"`, and the next split keeps 42.
				String qualityStr = tokenAt (1, qualityProp, "=", null) ;
				if (qualityStr != null) {
					// keep only the numerator of "n/max"
					quality = Integer.parseInt (tokenAt (0, qualityStr, "/", qualityStr)) ;
				}
			}
		} else if (line.startsWith ("Mode:")) {
			mode = tokenAt (1, line, ":", "") ; 
		} else if (line.startsWith ("ESSID:")) {
			eSSID = tokenAt (1, line, ":", "") ; 
		} else if (line.startsWith ("Encryption key:")) {
			encryption = tokenAt (1, line, ":", "") ; 
		} else if (line.startsWith ("Group Cipher")) {
			 groupCipher = tokenAt (1, line, ":", "") ; 
		} else if (line.startsWith ("Pairwise Ciphers")) {
			pairwiseCiphers = tokenAt (1, line, ":", "") ; 
		} else if (line.startsWith ("Authentication Suites")) {
			authSuites = tokenAt (1, line, ":", "") ; 
		} else if (line.startsWith ("IE: IEEE 802.11")) {
			// For `"IE: IEEE 802.11i/WPA2 Version 1"`, this stores `"WPA2 Version 1"`.
			wifiProtAccess = tokenAt (1, line, "/", "") ; 
		}
	}

}
