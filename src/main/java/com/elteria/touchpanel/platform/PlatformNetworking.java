/*
 * Tracks the device's network state by periodically running one combined root shell command. It
 * splits the command's output at header lines and parses host name, interfaces, routes, DNS and
 * SSH service status into NicDescriptor objects. Each poll is compared with reportedNics, and
 * registered NicChangeListener objects are told which interfaces were added, deleted or updated,
 * and of host name or SSH changes. Polling is started by the first listener registration and
 * stopped when the listener list becomes empty. Static addressing is loaded from dhcpcd.conf into
 * dhcpcdSetup at construction and rewritten in full by addOrUpdate, which also re-binds the
 * interface.
 */
package com.elteria.touchpanel.platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlatformNetworking {
    private static final Logger logger = LoggerFactory.getLogger(PlatformNetworking.class);
    // dhcpcd static address creation and query
    private static Path dhcpcdConfigFile = Paths.get("/etc/dhcpcd.conf");
    private static Path hostsConfigFile = Paths.get("/etc/hosts");

    /**
     * Static address settings per interface name, seeded from dhcpcd.conf and replaced entry by
     * entry in addOrUpdate; every entry is written back whenever any one interface changes.
     */
    private HashMap<String, DHCPDescriptor> dhcpcdSetup = new HashMap<>();
    /**
     * Interfaces as last sent to listeners, keyed by interface name; each poll is compared against
     * this map and then brought in line with it.
     */
    private HashMap<String, NicDescriptor> reportedNics = new HashMap<>();
    /**
     * Stays null until the first poll returns a host name, so a listener registered before then
     * receives null from hostnameChanged.
     */
    private AtomicReference<String> hostname = new AtomicReference<String>();
    /**
     * Raw text from systemctl is-enabled, or "?" until the first poll returns an answer.
     */
    private AtomicReference<String> sshEnabled = new AtomicReference<String>();
    private AtomicReference<String> sshActive = new AtomicReference<String>();
    /**
     * Copy-on-write so that iterating in fireListeners and the SSH branches of parseIpQuery sees a
     * fixed snapshot even if registration changes the list at the same time.
     */
    private CopyOnWriteArrayList<NicChangeListener> listeners = new CopyOnWriteArrayList<>();
    // Periodically runs the combined network query and parses its output
    private PeriodicMonitorAction monitorAction = new PeriodicMonitorAction(
            () -> TPPlatform.getInstance().shellexec(NetworkQueries.getfullCmd(), (ctxt) -> parseIpQuery(ctxt.textOutput)), 10
    );
    
    
    
    // Registration of listeners and nic list refresh
    public void registerListener(NicChangeListener l) {
        // A duplicate registration returns early, so an existing listener is not sent the snapshot
        // again.
        TPPlatform.getInstance().runAsync(() -> {
            if (!listeners.addIfAbsent(l)) return;

            // Copies the current interfaces so the new listener gets a list it can keep,
            // independent of later changes to reportedNics.
            ArrayList<NicDescriptor> refresher = new ArrayList<>(reportedNics.values());

            l.nicsAdded(refresher);
            l.hostnameChanged(hostname.get());
            l.sshActiveChanged(sshActive.get());
            l.sshEnabledChanged(sshEnabled.get());

            // Only the first listener schedules the poll; later registrations reuse the running
            // one.
            if(listeners.size() == 1) {
                TPPlatform.getInstance().addRecurring(monitorAction);
            }
        });
    }
    public void deRegisterListener(NicChangeListener l) {
        TPPlatform.getInstance().runAsync(() -> {
            listeners.remove(l);
            // Polling stops once the last listener leaves; the next registration sees size 1 and
            // schedules it again.
            if(listeners.isEmpty()) {
                TPPlatform.getInstance().stopRecurring(monitorAction);
            }
        });

    }
    /**
     * Sends all three lists to every listener on each poll, even when they are empty; the host
     * name is sent only when it changed.
     */
    private void fireListeners(ArrayList<NicDescriptor> added,
                               ArrayList<NicDescriptor> deleted,
                               ArrayList<NicDescriptor> updated,
                               String hostNameChange) {
        for(NicChangeListener l: listeners) {
            l.nicsAdded(added);
            l.nicsDeleted(deleted);
            l.nicsUpdated(updated);
            if(hostNameChange != null) l.hostnameChanged(hostNameChange);
        }
    }


    // One instance
    private static PlatformNetworking instance;
    /**
     * Creates the shared instance lazily on first call; the constructor is public as well, so
     * other instances can still exist.
     */
    public static PlatformNetworking getInstance() {
        if(instance == null) instance = new PlatformNetworking();
        return instance;
    }
    public PlatformNetworking() {
        try {
            // Starting at "?" means the first real systemctl answer always differs, so listeners
            // get an initial SSH notification; it also keeps the equals calls in parseIpQuery off
            // null.
            sshActive.set("?");
            sshEnabled.set("?");
            // read all existing static addresses
            readDhcpcdConf();
        } catch (IOException e) {
            logger.error("can't read dchp config", e);
        }
    }

    /**
     * Parses "ip addr" output. A line that does not start with a space opens an interface, and
     * indented lines that follow add details to it. For "2: eth0: <BROADCAST,UP> mtu 1500",
     * tokens[1] "eth0:" becomes id eth0, and tokens[2] loses its angle brackets to give flags
     * BROADCAST and UP. An interface is committed only when the next header or the end of input is
     * reached, and loopback entries are dropped.
     */
    private HashMap<String, NicDescriptor> parseNics(ArrayList<String> lines) {
        HashMap<String, NicDescriptor> nics = new HashMap<>();
        NicDescriptor nic = null;
        boolean discardEntry = false;
        for(String line: lines) {
            if(line.length()>0) {
                String tokens[] = line.trim().split(" ");
                if(line.charAt(0) != ' ') {
                    // Header lines with three or fewer tokens are skipped, and their indented
                    // lines go to the previous interface.
                    if (tokens.length > 3) {
                        if (nic != null && !discardEntry) {
                            nics.put(nic.nicId, nic);
                        }
                        discardEntry = false;
                        String ifName = tokens[1].replace(":", "");
                        nic = new NicDescriptor(ifName);

                        // the bracketed list holds the status flags of the nic
                        String[] flagTokens = tokens[2].substring(1, tokens[2].length() - 1).split(",");
                        nic.setStatusFlags(flagTokens);
                    }
                } else {
                     if(tokens.length > 0 && tokens[0].equalsIgnoreCase("link/loopback")) {
                         discardEntry = true;
                     } else if (tokens.length > 1 && tokens[0].equalsIgnoreCase("link/ether")) {
                        nic.setMacAddr(tokens[1]);
                    } else  if(tokens.length > 1 && tokens[0].equalsIgnoreCase("inet")) {
                        nic.addInet4Addr(tokens[1]);
                    } else if(tokens.length > 1 && tokens[0].equalsIgnoreCase("inet6")) {
                        nic.addInet6Addr(tokens[1]);
                    }
                }
            }
        }
        if(nic != null && !discardEntry) {
            nics.put(nic.nicId, nic);
        }
        return nics;
    }

    private static boolean gatherWAP = false;
    /**
     * Output arrives as a run of sections, each introduced by a header line. A section is only
     * parsed when the next header appears, so the trailing "----EOF" header from eDone is what
     * flushes the SSH-enabled section. Routes and DNS write into the map built from the NICS
     * section, so that section must come before them, as it does in the enum order.
     */
    private void parseIpQuery(String textOutput) {
        String newHostName = null;
        String[] lines = textOutput.split("[\\r\\n]+");
        ArrayList<String> section = new ArrayList<>();
        NetworkQueries currentQry = null;
        HashMap<String, NicDescriptor> nics = null;
        for (String line : lines) {
            NetworkQueries newQry = NetworkQueries.getQueryEnum(line);
            if (newQry == null) {
                section.add(line);
            } else {
                if(currentQry != null) {
                    switch (currentQry) {
                        case eGetHostname:
                            // The first line of the section is taken as the host name; a changed
                            // name is stored at once but reported only after the whole output is
                            // parsed.
                            if (section.size() > 0) {
                                // don't fire if host name isn't changed
                                if (!section.get(0).equals(hostname.get())) {
                                    newHostName = section.get(0);
                                    hostname.set(newHostName);
                                }
                            }
                        break;
                        case eGetNics:
                            nics = parseNics(section);
                        break;
                        case eGetGateways:
                            parseRoutes(nics, section);
                        break;
                        case eGetDNS:
                            parseDNS(nics, section);
                        break;
                        case eGetWireless:
                            parseWireless(nics, section);
                        break;
                        case eGetSSHActive:
                            // SSH state changes are sent straight away, during parsing, and not
                            // through fireListeners.
                            if(section.size()>=1) {
                                String text = section.get(0);
                                if(!sshActive.get().equals(text)) {
                                    sshActive.set(text);
                                    for(NicChangeListener l: listeners) {
                                        l.sshActiveChanged(text);
                                    }
                                }
                            }
                        break;
                        case eGetSSHEnabled:
                            if(section.size() >= 1) {
                                String text = section.get(0);
                                if(!sshEnabled.get().equals(text)) {
                                    sshEnabled.set(text);
                                    for (NicChangeListener l : listeners) {
                                        l.sshEnabledChanged(text);
                                    }
                                }
                            }
                        break;
                    }
                }
                section.clear();
                currentQry = newQry;
            }
        }

        // wlan0 is never reported to listeners
        nics.remove("wlan0");

        ArrayList<NicDescriptor> deletions = new ArrayList<>();
        ArrayList<NicDescriptor> additions = new ArrayList<>();
        ArrayList<NicDescriptor> changes = new ArrayList<>();

        // Any interface previously reported but absent from this poll is a deletion.
        for(NicDescriptor reportedNic: reportedNics.values()) {
            if(!nics.containsKey(reportedNic.nicId)) {
                deletions.add(reportedNic);
            }
        }

        for(NicDescriptor newNic: nics.values()) {
            NicDescriptor oldNic = reportedNics.get(newNic.nicId);
            if(oldNic == null && !newNic.nicId.equals("wlan0")) {
                additions.add(newNic);
            } else if(!newNic.sameAs(oldNic)) {
                changes.add(newNic);
            }
        }
        // update reportedNics to new list
        for(NicDescriptor newNic: additions) {
            reportedNics.put(newNic.nicId, newNic);
        }
        // order additions by lowest metric
        additions.sort(NicDescriptor.metricSortComparator);

        for(NicDescriptor newNic: deletions) {
            reportedNics.remove(newNic.nicId);
        }
        for(NicDescriptor newNic: changes) {
            reportedNics.replace(newNic.nicId, newNic);
        }

        // Fire listeners
        fireListeners(additions, deletions, changes, newHostName);
    }

    /**
     * Each line starting with "wlan" selects a reported interface by its first four characters;
     * the lines that follow feed its WAPDescriptor until the next such header. A header naming an
     * unknown interface keeps the previous descriptor as the target.
     */
    private void parseWireless(HashMap<String, NicDescriptor> nics, ArrayList<String> section) {
            WAPDescriptor wap = null;
        for(String line: section) {
            NicDescriptor wlan = null;
            if(line.startsWith("wlan")) {
                wlan = reportedNics.get(line.substring(0, 4));
                if (wlan != null) {
                    wap = new WAPDescriptor(wlan.nicId);
                }
             } else if(wap != null){
                 wap.parseIwlistLine(line);
            }
        }

    }

    /**
     * Reads "resolvconf -l" output. A header like "# resolv.conf from eth0.dhcp" selects eth0 for
     * IPv4 and "eth0.dhcp6" for IPv6. Any other header clears the selection, so the nameserver
     * lines under it are ignored.
     */
    private boolean parseDNS(HashMap<String, NicDescriptor> nics, ArrayList<String> section) {
        boolean changed = false;
        NicDescriptor currentNic = null;
        boolean isV6 = false;
        for(String line: section) {
            String[] tokens = line.split(" ");
            if (tokens.length >= 4 && tokens[0].equals("#") && tokens[1].equals("resolv.conf")) {
                String[] nicParts = tokens[3].split("\\.");
                if (nicParts.length == 2 && nicParts[1].startsWith("dhcp")) {
                    currentNic = nics.get(nicParts[0]);
                    isV6 = nicParts[1].equals("dhcp6");
                } else {
                    currentNic = null;
                }
            } else if (currentNic != null && tokens.length > 1 && tokens[0].equals("nameserver")) {
                String newns = tokens[1];
                if(isV6) currentNic.addNameserverV6(newns);
                else currentNic.addNameserverV4(newns);
            }
        }
        return changed;
    }
    private void parseRoutes(HashMap<String, NicDescriptor> nics, ArrayList<String> section) {
        for(String line: section) {
            String[] tokens = line.split(" ");
            if(tokens.length == 9 && tokens[0].equals("default")) {
                NicDescriptor nic = nics.get(tokens[4]);
                if (nic != null) {
                    nic.setGateway(tokens[2]);
                    nic.setMetric(Integer.parseInt(tokens[8]));
                }
            }
        }
    }



    private void readDhcpcdConf() throws IOException {
        List<String> lines = Files.readAllLines(dhcpcdConfigFile);
        DHCPDescriptor currentNic = null;
        for (String line: lines) {
            if (line.startsWith("interface ")) {
                String[] kvp = line.split(" ");
                if(kvp.length == 2) {
                    currentNic = new DHCPDescriptor(kvp[1]);
                    dhcpcdSetup.put(currentNic.nicId, currentNic);
                }
            } else if(currentNic != null && line.startsWith("static ip_address=")) {
                // Splitting on "=" must give exactly two parts, so a value containing "=" is
                // skipped.
                String[] kvp = line.split("=");
                if(kvp.length == 2) {
                    String[] lineParts = kvp[1].split("/");
                    if(lineParts.length==2) {
                        currentNic.setAddr(lineParts[0]);
                        currentNic.setNetmask(Integer.parseInt(lineParts[1]));
                    }
                }
            } else if(currentNic != null && line.startsWith("static routers=")) {
                String[] kvp = line.split("=");
                if(kvp.length == 2) {
                    currentNic.setRouters(kvp[1]);
                }
            } else if(currentNic != null && line.startsWith("static domain_name_servers=")) {
                String[] kvp = line.split("=");
                if(kvp.length == 2) {
                    currentNic.setDomainServers(kvp[1]);
                }
            }
        }
    }

    // Strips characters that could break out of the quoted shell command
    private static String shellSafe(String value) {
        // Null passes through unchanged. Otherwise it removes quotes, backticks, dollar signs,
        // backslashes, semicolons, ampersands, pipes, angle brackets, parentheses and line breaks,
        // so none of these can reach the text.
        if(value == null) return null;
        return value.replaceAll("['\"`$\\\\;&|<>()\\r\\n]", "");
    }

    public void setSSHActive(boolean val) {
        TPPlatform.getInstance().shellexec("sudo systemctl " + (val ? "start": "stop")+" ssh");
    }
    public void setSSHEnable(boolean val) {
        TPPlatform.getInstance().shellexec("sudo systemctl " + (val ? "enable": "disable")+" ssh");
    }
    public void applyHostname(String newHostname, ShellReqCallback callback) throws IOException {
        newHostname = shellSafe(newHostname);
        StringBuffer hostsfileText = new StringBuffer();

        // The Java string "\\n" puts a literal backslash-n into the command, which echo -e turns
        // into a newline; the hosts file is rebuilt from these fixed lines and not edited in
        // place.
        hostsfileText.append("127.0.0.1       localhost\\n");
        hostsfileText.append("::1             localhost ip6-localhost ip6-loopback\\n");
        hostsfileText.append("ff02::1         ip6-allnodes\\n");
        hostsfileText.append("ff02::2         ip6-allrouters\\n");
        hostsfileText.append("127.0.1.1       " + newHostname+"\\n");

        StringBuffer hostChangeCommand = new StringBuffer("");
        hostChangeCommand.append("sudo bash -c \"");
        hostChangeCommand.append("echo -e '" + hostsfileText.toString() + "' > " + hostsConfigFile+"; ");
        // Both steps run in one root shell; the semicolon means hostnamectl runs even if writing
        // the hosts file fails.
        hostChangeCommand.append("hostnamectl set-hostname " + newHostname + ";");
        hostChangeCommand.append("\"");

        TPPlatform.getInstance().shellexec(hostChangeCommand.toString(), callback);
    }
    // Interaction with static address configuration
    public DHCPDescriptor getCopy(String displayName) {
        DHCPDescriptor orig = dhcpcdSetup.get(displayName);
        if(orig != null) return orig.getCopy();
        return new DHCPDescriptor(displayName);
    }

    // this is a command that will roll out an immediate change
    public void addOrUpdate(DHCPDescriptor changedNic, ShellReqCallback callback) throws IOException {
        // Get old values so we can eliminate them from the adapter before committing our changes
        ArrayList<String> oldValues = reportedNics.get(changedNic.nicId).getReportedV4Addrs();

        // The new settings go into the map before the file text is built, so the loop below writes
        // them.
        dhcpcdSetup.put(changedNic.nicId, changedNic);

        StringBuffer nicCommands = new StringBuffer("");
        nicCommands.append("sudo bash -c \"");
        nicCommands.append("echo -e '");
        // fixed dhcpcd options
        nicCommands.append("hostname\\n");
        nicCommands.append("clientid\\n");
        nicCommands.append("persistent\\n");
        nicCommands.append("option rapid_commit\\n");
        nicCommands.append("option domain_name_servers, domain_name, domain_search, host_name\\n");
        nicCommands.append("option classless_static_routes\\n");
        nicCommands.append("option ntp_servers\\n");
        nicCommands.append("option interface_mtu\\n");
        nicCommands.append("require dhcp_server_identifier\\n");
        nicCommands.append("slaac private\\n");
        // Each descriptor writes an interface line, then only the static settings it has; the
        // netmask is emitted only together with an address.
        for(DHCPDescriptor desc: dhcpcdSetup.values()) {
            nicCommands.append("interface " + shellSafe(desc.nicId) + "\\n");
            if(desc.getAddr() != null)
                nicCommands.append("static ip_address=" + shellSafe(desc.getAddr()) + "/" + desc.getNetmask() + "\\n");
            if(desc.getRouters() != null)
                nicCommands.append("static routers=" + shellSafe(desc.getRouters()) + "\\n");
            if(desc.getDomainServers() != null)
                nicCommands.append("static domain_name_servers=" + shellSafe(desc.getDomainServers()) + "\\n");
        }
        nicCommands.append("' > " + dhcpcdConfigFile+"; ");

        // Craft a command to eliminate current V4 addresses only, delete them
        if(oldValues != null) {
            for(String oldAddr: oldValues) {
                nicCommands.append("ip addr del " + shellSafe(oldAddr) + " dev " + shellSafe(changedNic.nicId) + "; ");
            }
        }
        // Runs after the old addresses are removed, so the interface picks up its addresses again
        // from the file just written.
        nicCommands.append("dhcpcd -n " + shellSafe(changedNic.nicId) + "; ");

        // close the bash -c quoting
        nicCommands.append("\"");

        // the command itself writes down the new persisted values
        TPPlatform.getInstance().shellexec(nicCommands.toString(), callback);
    }
    /**
     * SSH values are the raw systemctl text, or "?" before the first poll. The lists passed in are
     * fresh for each call, though the descriptors inside them are the ones held in reportedNics.
     */
    public interface NicChangeListener {
        void nicsAdded(ArrayList<NicDescriptor> nics);
        void nicsDeleted(ArrayList<NicDescriptor> nics);
        void nicsUpdated(ArrayList<NicDescriptor> nics);
        void hostnameChanged(String hostname);
        void sshActiveChanged(String active);
        void sshEnabledChanged(String enabled);
    }

    /**
     * Each constant pairs the header echoed before a command with that command. Declaration order
     * is the order of the sections in the output, which parseIpQuery relies on.
     */
    private enum NetworkQueries {
        eGetHostname("----HOSTNAME", "hostname"),
        eGetNics("----NICS", "ip addr"),
        eGetGateways("----ROUTE", "ip route"),
        eGetDNS("----RESOLVE", "resolvconf -l"),
        eGetWireless("----WIRELESS", "iwlist wlan0 scan"),
        eGetSSHActive("----SSHACT", "systemctl is-active ssh"),
        eGetSSHEnabled("----SSHEN", "systemctl is-enabled ssh"),
        eDone("----EOF", null);

        final private String headerTxt;
        final private String queryCmd;

        /**
         * With gatherWAP false, the output looks like sudo bash -c "echo '----HOSTNAME'; hostname;
         * echo '----NICS'; ip addr; ... echo '----EOF'". The wireless scan is left out, and eDone
         * adds only its header.
         */
        static String getfullCmd() {
            StringBuffer cmd = new StringBuffer("sudo bash -c \"");
            for(NetworkQueries q: values()) {
                if(q != eGetWireless || gatherWAP) {
                    cmd.append("echo '" + q.headerTxt + "'");
                    if(q.queryCmd != null) {
                        cmd.append("; " + q.queryCmd + "; ");
                    }
                }
            }
            cmd.append("\"");
            return cmd.toString();
        }

        static NetworkQueries getQueryEnum(String line) {
            for(NetworkQueries q: values()) {
                // Only a line equal to a header as a whole counts; everything else is section
                // content.
                if (line.equals(q.headerTxt)) return q;
            }
            return null;
        }

        NetworkQueries(String headerTxt, String queryCmd) {
            this.queryCmd = queryCmd;
            this.headerTxt = headerTxt;
        }

    }
}
