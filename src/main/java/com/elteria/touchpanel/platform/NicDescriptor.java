/*
 * Holds one network interface's name, MAC address, IPv4 and IPv6 addresses, DNS servers for each
 * family, status flags, gateway and route metric. Callers fill it through setters and add methods,
 * then compare two snapshots with sameAs to detect changes, match interfaces by name with
 * sameIfName, and order several by metric with the shared comparator. Getters return the live
 * lists, so edits made through them change the descriptor itself.
 */
package com.elteria.touchpanel.platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

// describe some network connectivity parameters for DHCP/DNS
public class NicDescriptor  {
	
	// compare using the metric for z-order. metric:  LOWER METRIC is has preference
	public static class SortByMetric implements Comparator<NicDescriptor>
	{	
	    /**
	     * Sorts ascending, so the preferred lowest-metric interface comes first; metrics 10 and
	     * 1000 return -1, placing 10 ahead. Explicit comparisons avoid the overflow that
	     * subtracting could cause.
	     */
	    public int compare(NicDescriptor o1, NicDescriptor o2)
	    {
	    	if (o1.getMetric() < o2.getMetric()) return -1; 
	     	if (o1.getMetric() > o2.getMetric()) return 1; 
	    	return 0;
	    }
	}
	
	public final String nicId;
	/**
	 * Until a metric is set, this default ranks the interface behind any interface given a smaller
	 * metric.
	 */
	private int metric = 1000;
	private  String gateway = "";	
	private String macAddr = "";
	private  ArrayList<String> inetv4addrs = new ArrayList<String>();	
	private  ArrayList<String> inetv6addrs = new ArrayList<String>();
	private  ArrayList<String> nameserversV4 = new ArrayList<String>();
	private  ArrayList<String> nameserversV6 = new ArrayList<String>();
	private  ArrayList<String> flags = new ArrayList<String>();

	
	public static final SortByMetric metricSortComparator = new SortByMetric();
	
	public NicDescriptor(String name) {
		this.nicId=name;
	}
	
	public void setStatusFlags(String[] flagTokens) {
		// Replaces any earlier flags, and copying gives a growable list rather than the fixed-size
		// Arrays.asList view.
		flags = new ArrayList<>( Arrays.asList(flagTokens));
	}	
	
	public void setMacAddr(String string) {
		macAddr=string;		
	}

	public void addInet4Addr(String string) {
		inetv4addrs.add(string);
	}
	public void addInet6Addr(String string) {
		inetv6addrs.add(string);
	}

	// return true if the MAC address and all the "soft" parameters match.
	public boolean sameAs(NicDescriptor other ) {
	 	// Every field except nicId takes part, so two interfaces with different names but equal
	 	// settings count as the same.
	 	if (other.macAddr.equals( macAddr)
				&& PlatformUtils.listEqual(other.getReportedV4Addrs(),inetv4addrs) // ipv4 addrs
				&& PlatformUtils.listEqual(other.getReportedV6Addrs(),inetv6addrs) // ipv6 addrs
				&& PlatformUtils.listEqual(other.getNameserversV4(),nameserversV4) 
				&& PlatformUtils.listEqual(other.getNameserversV6(),nameserversV6) 
				&& PlatformUtils.listEqual(other.getReportedFlags(),flags)
				&& (other.metric==metric) 
				&& (other.gateway.equals(gateway))) {
		 		return true;
		 	}
	 	return false;
	}

	public ArrayList<String> getNameserversV4() {
		return nameserversV4;
	}
	
	public ArrayList<String> getNameserversV6() {
		return nameserversV6;
	}
	
	public ArrayList<String> getReportedV4Addrs() {
		return inetv4addrs;
	}
	
	public ArrayList<String> getReportedV6Addrs() {
		return inetv6addrs;
	}
	
	public ArrayList<String> getReportedFlags() {
		return flags;
	}


	@Override public String toString(){
		// Fields are separated by carriage returns, and each list is joined by
		// PlatformUtils.commaString.
		return   nicId+": MAC: "+macAddr+"\rV4: "+ PlatformUtils.commaString(inetv4addrs)+" GATEWAY: "+gateway +"\rV6: "+PlatformUtils.commaString(inetv6addrs) +"\rDNS4: "+PlatformUtils.commaString(nameserversV4)+"\rDNS6: "+PlatformUtils.commaString(nameserversV6) +"\rFLAGS: "+PlatformUtils.commaString(flags)+" METRIC: "+metric;
	}
	/**
	 * Leaves out the name, IPv4 addresses, IPv4 DNS servers and gateway.
	 */
	public String ipV6String() {
		return "MAC: "+macAddr+ "\rAddrV6: "+PlatformUtils.commaString(inetv6addrs) +"\rDNSv6: "+PlatformUtils.commaString(nameserversV6 )  +"\rFLAGS: " +PlatformUtils.commaString(flags) + " METRIC: "+metric;
	}
	
	/**
	 * Matches by name only, unlike sameAs.
	 */
	public boolean sameIfName(NicDescriptor n) {
		return nicId.equals(n.nicId);
	}

	public int getMetric() {
		return metric;
	}

	public void setMetric(int metric) {
		this.metric = metric;
	}

	public String getGateway() {
		return gateway;
	}

	public void setGateway(String gateway) {
		this.gateway = gateway;
	}

	public void addNameserverV6(String newns) {
		nameserversV6.add(newns);		
	}

	public void addNameserverV4(String newns) {
		nameserversV4.add(newns);
	}
}
