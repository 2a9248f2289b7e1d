package com.elteria.nrcstatedelta.webviewhttp;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

/**
 *
 * Utility class with static methods for use in cryptography
 *
 */
public class CryptUtils {
	
	/**
	 *
	 * Method to return MD5 hex digest from java "String"
	 *
	 */
	public static String md5Hex(String stringToCompute) {
		if( stringToCompute == null )
    		return null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
	    	try {
	    		md.reset();
	    		byte[] data = stringToCompute.getBytes("8859_1");
	    		md.update(data);
		        byte[] dig = md.digest();
		        StringBuffer buff = new StringBuffer();
		        for( int i=0; i<dig.length; i++ ) {
		        	if ((0xFF & dig[i]) < 16)
		        		buff.append("0");
		        	buff.append(Integer.toHexString(0xFF & dig[i]));
		        }
		        return buff.toString();
	    	} catch (UnsupportedEncodingException e) {
	    	}
		} catch (NoSuchAlgorithmException e) {
		}
		return "";
	}

	/**
	 *
	 * Method to return java string in hex 
	 *
	 */
	public static String stringToHexadecimal (String candidate) {
		// Single-digit values are padded with a leading zero
		if( candidate == null )
    		return candidate;
		StringBuffer hexStringBuffer = new StringBuffer();
    	for ( int i = 0; i < candidate.length(); i++ ) {
    		String hexString = Integer.toHexString( (int)candidate.charAt(i) );
    		if( hexString.length() < 2 )
    			hexStringBuffer.append( "0" );
    		hexStringBuffer.append( hexString );
    	}
		return hexStringBuffer.toString();
	}
	
	/**
	 *
	 * Utility method for encrypting authentication block
	 *
	 */		
	static int[] rollKeyLeft( int[] key ) {
		boolean carry = false;
		for( int i=key.length-1; i>=0; i-- ) {
			key[i] *= 2;
			if( carry )
				key[i] += 1;
			carry = key[i] > 255;
			key[i] = key[i] & 0xff;
		}
		if( carry )
			key[3] += 1;
		return key;
	}

	/**
	 *
	 * Crypt method for the Web Security subscriptions request format
	 *
	 */
	public static String encryptBlock( String credentials, int localPort ) {
		// Parse the "credentials" field ("userid:hexMD5")
		// and extract the userid and MD5 hash.
		int[] key = new int[4];
		StringBuffer userid = new StringBuffer();
		StringBuffer md5hash = new StringBuffer();
		boolean foundcolon = false, firstnib = true;
		int data = 0;
		for( int i=0; i<credentials.length(); i++ ) {
			if( credentials.charAt(i) == ':' ) {
				foundcolon = true;
				firstnib = true;
			} else {
				if( foundcolon ) {
					if( firstnib ) {
						data = Integer.parseInt( credentials.substring(i,i+1), 16 );
						firstnib = false;
					} else {
						data = data*16 + Integer.parseInt( credentials.substring(i,i+1), 16 );
						md5hash.append( (char)data );
						firstnib = true;
					}
				} else {
					userid.append( credentials.charAt(i) );
				}
			}
		}

		// Create random padding bytes interleaved with the clear data
		int skipchars = 16 - userid.length();
		Random generator = new SecureRandom();
		StringBuffer clearBuffer = new StringBuffer();
		clearBuffer.append( (char)(generator.nextDouble()*256) );
		clearBuffer.append( (char)skipchars );
		for( int i=0; i<skipchars*2; i++ )
			clearBuffer.append( (char)(generator.nextDouble()*256) );
		for( int i=0; i<userid.length(); i++ ) {
			clearBuffer.append( (char)(generator.nextDouble()*256) );
			clearBuffer.append( userid.charAt(i) );
		}
		for( int i=0; i<md5hash.length(); i++ ) {
			clearBuffer.append( (char)(generator.nextDouble()*256) );
			clearBuffer.append( md5hash.charAt(i) );
		}

		// Encode each byte pair with a rolling key
		key[0] = 0x21;
		key[1] = 0x4F;
		key[2] = 0x4A;
		key[3] = 0x95 ;
		StringBuffer cryptBuffer = new StringBuffer();
		for( int i=0; i<clearBuffer.length()/2; i++ ) {
			int msb = (int)clearBuffer.charAt(i*2);
			int lsb = (int)clearBuffer.charAt(i*2+1);
			int msbClear = msb;
			if( key[0] >= 0x80 ) {
				msb = 0xff - (msb^key[1]);
				lsb = 0xff - (lsb^key[0]);
			} else {
				msb ^= key[2];
				lsb ^= key[3];
			}
			key = rollKeyLeft( key);
			key[3] = (key[3]+msbClear) & 0xff;
			cryptBuffer.append( (char)msb );
			cryptBuffer.append( (char)lsb );
		}

		// Final string is in HEX format
		String returnStr = stringToHexadecimal( cryptBuffer.toString() );

		return returnStr;
	}
}
