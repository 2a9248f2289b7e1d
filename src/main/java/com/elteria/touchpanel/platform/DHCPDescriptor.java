/*
 * Holds one interface's address, integer netmask, gateway and name-server settings under a fixed
 * nicId. String setters store values through PlatformUtils.nullTrim, and validateNicEntries checks
 * the stored strings with PlatformUtils.validateIPV4.
 */
package com.elteria.touchpanel.platform;

public class DHCPDescriptor {
    public final String nicId;

    private String dhcpFileAddr;
    private int dhcpFileNetmask;
    private String dhcpFileRouters;
    private String dhcpFileNameServers;

    public DHCPDescriptor(String nicId) {
        this.nicId = nicId;
        this.dhcpFileNetmask = 24; // default
    }

    public DHCPDescriptor getCopy() {
        // Goes through the setters, so copied strings are passed through nullTrim again; the
        // netmask, including its default of 24, carries over.
        DHCPDescriptor copy = new DHCPDescriptor(nicId);
        copy.setAddr(this.dhcpFileAddr);
        copy.setDomainServers(this.dhcpFileNameServers);
        copy.setNetmask(this.dhcpFileNetmask);
        copy.setRouters(this.dhcpFileRouters);
        return copy;
    }

    public String validateNicEntries() {
         StringBuffer errString = new StringBuffer();
         // Null fields are skipped, so unset values never produce an error.
         if (dhcpFileAddr != null && !PlatformUtils.validateIPV4(dhcpFileAddr, false)) {
            // The CRLF separator is added only between messages, e.g. a bad address and gateway
            // give "Invalid IP address\r\nInvalid gateway address".
            errString.append((errString.length()==0?"":"\r\n")+"Invalid IP address");
        }

        if (dhcpFileRouters != null && !PlatformUtils.validateIPV4(dhcpFileRouters, false)) {
            errString.append((errString.length()==0?"":"\r\n")+"Invalid gateway address");
        }

        // Unlike the other two checks, this one passes true to validateIPV4.
        if (dhcpFileNameServers != null && !PlatformUtils.validateIPV4(dhcpFileNameServers, true)) {
            errString.append((errString.length()==0?"":"\r\n")+"Invalid dns server address");
        }

        // An empty result means no check failed.
        return errString.toString();

    }

    public String getAddr() {
        return dhcpFileAddr;
    }

    public int getNetmask() {
        return dhcpFileNetmask;
    }

    public String getRouters() {
        return dhcpFileRouters;
    }

    public String getDomainServers() {
        return dhcpFileNameServers;
    }

    public void setAddr(String addr) {
        this.dhcpFileAddr = PlatformUtils.nullTrim(addr);
    }

    public void setNetmask(int netmask) {
        this.dhcpFileNetmask = netmask;
    }

    public void setRouters(String routers) {
        this.dhcpFileRouters = PlatformUtils.nullTrim(routers);
    }

    public void setDomainServers(String domainServers) {
        this.dhcpFileNameServers = PlatformUtils.nullTrim(domainServers);
    }
}
