/*
 * Reads network configuration text whose ADDR lines carry hexadecimal address values, each keyed
 * by a subscript that must name one of the NRC1142Addrs slots, and writes them back in the same
 * form. The constructor parses the text through the inherited parseFile. Host and domain names sit
 * in the inherited strings map and are read or replaced through the getters and setters.
 */
package com.elteria.nrcstatedelta.common;

import com.elteria.nrcstatedelta.webviewhttp.IpAddress;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CfgFileNetwork extends CfgFileBase {
	
	/**
	 * Maps the numeric subscript of an ADDR line to a DNS slot; find throws ParseException for any
	 * subscript other than 3 or 4.
	 */
	public enum NRC1142Addrs {
		CFG_ADDR_DNS_1(	3),
		CFG_ADDR_DNS_2(	4);
		private final int idx;
		NRC1142Addrs (int idx){
			this.idx = idx;
		}
		
		public Integer getIdx () {
			return idx;
		} 
		public static NRC1142Addrs find(int idx) throws ParseException {
			for (NRC1142Addrs val : NRC1142Addrs.values()) {
				if (idx == val.idx) {
					return val;
				}
			}
			throw new ParseException ("invalid NRC1142Addrs index = " + idx);
		}
	}

	
	private static final Logger logger = LoggerFactory.getLogger(CfgFileNetwork.class);

	private HashMap<NRC1142Addrs, IpAddress> addrs = new HashMap<NRC1142Addrs, IpAddress>();

	protected static final String TAG_IPADDR = "ADDR";
	
	public CfgFileNetwork(String contents) throws ParseException {
		super();
		parseFile (contents);
	}

	
	@Override
	void checkSemantics() throws ParseException {}
	
	@Override
	public CfgFileBase.ConfigFileEnum getCfgFileType() {
		return CfgFileBase.ConfigFileEnum.networkCfg;
	}
	
	@Override
	void appendCfgItems(StringBuffer out) throws ParseException {
		for (Map.Entry<NRC1142Addrs, IpAddress> e : addrs.entrySet()) {
			// Output order follows the HashMap, not the slot index.
			out.append("ADDR[" + FormatUtils.hex2(e.getKey().idx) + "]=" + e.getValue().asHex() + " \r\n");
		}
		
	}
	
	@Override
	protected void parseLine(String key, String vals, int subscript, LineTokenizer.LineTokens tokens) throws ParseException {
		NRC1142Addrs idx;
		long val;
		IpAddress addr;

		switch (key) {
		case TAG_IPADDR:
			idx = NRC1142Addrs.find (subscript);
			// Read as base 16, so "C0A80001" gives 3232235521; a non-hex value throws
			// NumberFormatException, which the try below does not catch.
			val = Long.parseLong(vals, 16);
			try {
				addr = new IpAddress(val);
			} catch (Exception e) {
				throw new ParseException ("can't parse IP address: " + vals);
			}
			// Each slot may appear once, so a second ADDR with the same subscript is rejected
			// instead of overwriting the first.
			if (addrs.get(idx) != null) {
				throw new ParseException ("duplicate " + key + " index=" + idx);	
			}
			addrs.put(idx, addr);
			break;
		default:
			throw new ParseException ("invalid key=" + key);
		}			
	}
	
	public DriverString getHostName() {
		return strings.get(NRC1142Strings.CFG_HOSTNAME_STR);
	}
	public DriverString getDomainName() {
		return strings.get(NRC1142Strings.CFG_DOMAIN_NAME_STR);
	}

	public void setHostName (DriverString name) {
		// Replaces any existing entry under the hostname key.
		strings.put(NRC1142Strings.CFG_HOSTNAME_STR, new DriverString (name));
	}
	
	public void setDomainName (DriverString name) {
		strings.put(NRC1142Strings.CFG_DOMAIN_NAME_STR, new DriverString (name));
	}

}
