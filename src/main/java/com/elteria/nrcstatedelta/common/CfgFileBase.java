/*
 * Parses and rebuilds a line-based configuration format in which each line carries a tag, a hex
 * subscript and a value. parseFile splits the text into lines and hands each tokenized line to
 * parseLineForPrimitives. That method resolves the subscript through one of the four index enums,
 * requires the entry to belong to the subclass's file type, rejects repeats and stores the value
 * in the matching map; unknown tags go to the parseLine hook. After the last line, the subclass's
 * checkSemantics runs. printFile rebuilds text from the same maps, then lets the subclass append
 * its own items, so subclasses and this class share those maps.
 */
package com.elteria.nrcstatedelta.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CfgFileBase {

    /**
     * Index table for WORD lines: each constant pairs the subscript used in the file with the
     * single file type allowed to hold it; indices 0 to 10 are defined.
     */
    public enum NRC1142Words {
        CFG_POWER_POLL_INTERVAL_WORD       (0 , ConfigFileEnum.nrc1142Cfg, true),
        CFG_POWER_POLL_TIMEOUT_WORD        (1 , ConfigFileEnum.nrc1142Cfg, true),
        CFG_TMR_WARM_NO_COM_WORD           (2 , ConfigFileEnum.nrc1142Cfg, true),
        CFG_TMR_WARM_COM_NO_POFF_WORD      (3 , ConfigFileEnum.nrc1142Cfg, true),
        CFG_TMR_GOINGDN_NO_COM_WORD        (4 , ConfigFileEnum.nrc1142Cfg, true),
        CFG_TMR_GOINGDN_COM_NO_PON_WORD    (5 , ConfigFileEnum.nrc1142Cfg, true),
        CFG_INACTIVITY_TIMEOUT_WORD        (6 , ConfigFileEnum.nrc1142Cfg, true),
        CFG_TMR_COSMETIC_WARM_WORD         (7 , ConfigFileEnum.nrc1142Cfg, true),
        /**
         * The only word accepted in an alerts file; every other word belongs to the nrc1142Cfg
         * type.
         */
        CFG_MAX_BULB_LIFE_WORD             (8 , ConfigFileEnum.alertsCfg, true),
        CFG_TMR_POLL_DURING_COOL_WORD      (9 , ConfigFileEnum.nrc1142Cfg, true),
        CFG_TMR_POLL_DURING_WARM_WORD      (10, ConfigFileEnum.nrc1142Cfg, true);


        /**
         * Subscript as written in the file; private, but printFile reads it directly because the
         * enum is nested in this class.
         */
        private final int idx;
        /**
         * Only a parser whose getCfgFileType returns this value accepts the entry; any other file
         * type raises ParseException.
         */
        public final ConfigFileEnum configFile;
        /**
         * Every constant in this enum passes true.
         */
        public final boolean shouldClone;

        NRC1142Words(int idx, ConfigFileEnum config, boolean clone)
        {
            this.idx  = idx ;
            this.configFile = config;
            this.shouldClone = clone;
        }
        /**
         * Returns the subscript boxed as an Integer, e.g. 10 for CFG_TMR_POLL_DURING_WARM_WORD.
         */
        public Integer getIdx()
        {
            return this.idx;
        }
        /**
         * Linear scan over values(); indices are unique, so the first match is the only one. An
         * index outside 0 to 10 throws ParseException, which parseFile lets pass unchanged.
         */
        public static NRC1142Words find(int idx) throws ParseException {
            for (NRC1142Words val:NRC1142Words.values()) {
                if (idx == val.idx)
                    return val;
            }
            throw new ParseException("invalid word index = " + idx);
        }
    }

    /**
     * Index table for STRI lines, defining indices 0 to 38 spread over four file types.
     */
    public enum NRC1142Strings {
        CFG_ROOM_NAME_STR          (0, ConfigFileEnum.nrc1142Cfg, true),
        CFG_POWER_POLL_MATCH_BYTES_STR (1, ConfigFileEnum.nrc1142Cfg, true),
        CFG_PWR_LABEL_STR                   (2, ConfigFileEnum.nrc1142Cfg, true),
        CFG_VOL_LABEL_STR                   (3, ConfigFileEnum.nrc1142Cfg, true),
        CFG_SCR_LABEL_STR                   (4, ConfigFileEnum.nrc1142Cfg, true),
        CFG_SEL_1_LABEL_STR                 (5, ConfigFileEnum.nrc1142Cfg, true),
        CFG_SEL_2_LABEL_STR                 (6, ConfigFileEnum.nrc1142Cfg, true),
        CFG_SEL_3_LABEL_STR                 (7, ConfigFileEnum.nrc1142Cfg, true),
        CFG_SEL_4_LABEL_STR                 (8, ConfigFileEnum.nrc1142Cfg, true),
        CFG_SEL_5_LABEL_STR                 (9, ConfigFileEnum.nrc1142Cfg, true),
        CFG_SEL_6_LABEL_STR                 (10, ConfigFileEnum.nrc1142Cfg, true),
        CFG_SEL_7_LABEL_STR                 (11, ConfigFileEnum.nrc1142Cfg, true),
        CFG_SEL_8_LABEL_STR                 (12, ConfigFileEnum.nrc1142Cfg, true),
        CFG_AUX1_LABEL_STR                  (13, ConfigFileEnum.nrc1142Cfg, true),
        CFG_AUX2_LABEL_STR                  (14, ConfigFileEnum.nrc1142Cfg, true),
        CFG_AUX3_LABEL_STR                  (15, ConfigFileEnum.nrc1142Cfg, true),
        CFG_AUX4_LABEL_STR                  (16, ConfigFileEnum.nrc1142Cfg, true),
        CFG_TCMNW_LABEL_STR                 (17, ConfigFileEnum.nrc1142Cfg, true),
        CFG_TCMNE_LABEL_STR                 (18, ConfigFileEnum.nrc1142Cfg, true),
        CFG_TCMSW_LABEL_STR                 (19, ConfigFileEnum.nrc1142Cfg, true),
        CFG_TCMSE_LABEL_STR                 (20, ConfigFileEnum.nrc1142Cfg, true),
        CFG_CHANNEL_LABEL_STR               (21, ConfigFileEnum.nrc1142Cfg, true),

        /**
         * Network entries take indices 22 to 26 and 32 to 34, so one file's strings are not
         * contiguous.
         */
        CFG_HOSTNAME_STR                    (22, ConfigFileEnum.networkCfg, true),
        CFG_DOMAIN_NAME_STR                 (23, ConfigFileEnum.networkCfg, true),
        CFG_SYSLOG_SERVER_STR               (24, ConfigFileEnum.networkCfg, true),
        CFG_MAIL_SERVER_STR                 (25, ConfigFileEnum.networkCfg, true),
        CFG_TIME_SERVER_STR                 (26, ConfigFileEnum.networkCfg, true),

        CFG_ALERT_EMAIL_LIST_STR            (27, ConfigFileEnum.alertsCfg, true),
        CFG_STATS_EMAIL_LIST_STR            (28, ConfigFileEnum.alertsCfg, true),
        CFG_SECUR_EMAIL_LIST_STR            (29, ConfigFileEnum.alertsCfg, true),
        CFG_MAIL_FROM_ADDRESS_STR           (30, ConfigFileEnum.alertsCfg, true),
        /**
         * The only string that belongs to the credentsCfg type.
         */
        CFG_LOCK_CODE_STR                   (31, ConfigFileEnum.credentsCfg, true),

        CFG_SYSLOG_IP_STR                   (32, ConfigFileEnum.networkCfg, true),
        CFG_SMTP_IP_STR                     (33, ConfigFileEnum.networkCfg, true),
        CFG_SNTP_IP_STR                     (34, ConfigFileEnum.networkCfg, true),
        CFG_SECTIONS_ACTIVE_STR             (35, ConfigFileEnum.nrc1142Cfg, true),

        CFG_EMERG_EMAIL_STR                 (36, ConfigFileEnum.alertsCfg, true),
        CFG_BUTTON_EMAIL_STR                (37, ConfigFileEnum.alertsCfg, true),
        CFG_PROJ_DRIVER_STR                 (38, ConfigFileEnum.nrc1142Cfg, true);

        private final int idx;
        public final ConfigFileEnum configFile;
        public final boolean shouldClone;

        NRC1142Strings(int idx, ConfigFileEnum config, boolean clone)
        {
            this.idx  = idx ;
            this.configFile = config;
            this.shouldClone = clone;
        }
        public Integer getIdx()
        {
            return this.idx;
        }
        /**
         * Same lookup as the other tables; valid indices are 0 to 38.
         */
        public static NRC1142Strings find(int idx) throws ParseException {
            for (NRC1142Strings val:NRC1142Strings.values()) {
                if (idx == val.idx)
                    return val;
            }
            throw new ParseException("invalid String index = " + idx);
        }
    }

    /**
     * Index table for BYTE lines, defining indices 0 to 13; their values are parsed as hex.
     */
    public enum NRC1142Bytes {
        CFG_POWER_SENSE_BYTE           (0, ConfigFileEnum.nrc1142Cfg, true),
        CFG_POWER_POLL_THRESHOLD_BYTE  (1, ConfigFileEnum.nrc1142Cfg, true),
        CFG_POWER_POLL_STARTBYTE_BYTE  (2, ConfigFileEnum.nrc1142Cfg, true),
        CFG_POWER_POLL_MATCH_MASK_BYTE (3, ConfigFileEnum.nrc1142Cfg, true),

        CFG_ACTIVE_SELECTIONS_BYTE     (4, ConfigFileEnum.nrc1142Cfg, true),
        CFG_PANEL_BRIGHTNESS_BYTE      (5, ConfigFileEnum.nrc1142Cfg, true),
        CFG_STARTUP_VOL_BYTE           (6, ConfigFileEnum.nrc1142Cfg, true),
        CFG_STARTUP_SELECTION_BYTE     (7, ConfigFileEnum.nrc1142Cfg, true),
        CFG_VOL_FLOOR_BYTE             (8, ConfigFileEnum.nrc1142Cfg, true),
        CFG_VOL_MUTE_BYTE              (9, ConfigFileEnum.nrc1142Cfg, true),
        CFG_VOL_RANGE_BYTE             (10, ConfigFileEnum.nrc1142Cfg, true),

        CFG_LOG_LEVEL_BYTE             (11, ConfigFileEnum.networkCfg, true),
        CFG_BULB_LIFE_PCT_BYTE         (12, ConfigFileEnum.alertsCfg, true),
        CFG_GMTOFFSET_BYTE             (13, ConfigFileEnum.networkCfg, true);

        private final int idx;
        public final ConfigFileEnum configFile;
        public final boolean shouldClone;

        NRC1142Bytes(int idx, ConfigFileEnum config, boolean clone)
        {
            this.idx  = idx ;
            this.configFile = config;
            this.shouldClone = clone;
        }
        public Integer getIdx()
        {
            return this.idx;
        }
        public static NRC1142Bytes find(int idx) throws ParseException {
            for (NRC1142Bytes val:NRC1142Bytes.values()) {
                if (idx == val.idx)
                    return val;
            }
            throw new ParseException("invalid byte index = " + idx);
        }
    }

    /**
     * Index table for FLAG lines; values are decimal 0 or 1.
     */
    public enum NRC1142Bools {
        CFG_POWER_POLL_MATCH_ANY_FLAG         (0, ConfigFileEnum.nrc1142Cfg, true),
        CFG_SCREEN_BUT_ALWAYS_ACT             (1, ConfigFileEnum.nrc1142Cfg, true),
        CFG_MISC_BUT_ALWAYS_ACT               (2, ConfigFileEnum.nrc1142Cfg, true),
        CFG_TCM_IS_MODAL_FLAG                 (3, ConfigFileEnum.nrc1142Cfg, true),
        CFG_OFF_PRESSHOLD_FLAG                (4, ConfigFileEnum.nrc1142Cfg, true),
        CFG_USE_CLICKSOUND_FLAG               (5, ConfigFileEnum.nrc1142Cfg, true),
        CFG_USE_FIXED_BRIGHT_FLAG             (6, ConfigFileEnum.nrc1142Cfg, true),
        CFG_HIDDEN_FUNCT_TOGGLE_FLAG          (7, ConfigFileEnum.nrc1142Cfg, true),
        CFG_USE_STARTUP_VOL_FLAG              (8, ConfigFileEnum.nrc1142Cfg, true),
        CFG_USE_IACTIVITY_TIMER_FLAG          (9, ConfigFileEnum.nrc1142Cfg, true),

        /**
         * No constant uses index 10, so a FLAG line with subscript 10 (hex 0A) fails in find.
         */
        CFG_MANUAL_DNS_FLAG                   (11, ConfigFileEnum.networkCfg, true),
        CFG_USE_SYSLOG_SERVER_FLAG            (12, ConfigFileEnum.networkCfg, true),
        CFG_USE_SYSLOG_IP_ADDR                (13, ConfigFileEnum.networkCfg, true),
        CFG_USE_MAIL_SERVER_FLAG              (14, ConfigFileEnum.networkCfg, true),
        CFG_USE_MAIL_IP_ADDR                  (15, ConfigFileEnum.networkCfg, true),
        CFG_USE_TIME_SERVER_FLAG              (16, ConfigFileEnum.networkCfg, true),
        CFG_USE_TIME_IP_ADDR                  (17, ConfigFileEnum.networkCfg, true),

        CFG_SEND_BULB_FLAG                    (18, ConfigFileEnum.alertsCfg, true),
        CFG_SEND_NRC_RECONFIG_FLAG            (19, ConfigFileEnum.alertsCfg, true),
        CFG_SEND_NRC_POWER_FLAG               (20, ConfigFileEnum.alertsCfg, true),
        CFG_SEND_NRC_BUS_CHG_FLAG             (21, ConfigFileEnum.alertsCfg, true),
        CFG_SEND_NRC_ODD_DISPLAY_PWR_FLAG     (22, ConfigFileEnum.alertsCfg, true),
        CFG_SEND_NRC_RS232_DISCONNECT_FLAG    (23, ConfigFileEnum.alertsCfg, true),
        CFG_SEND_NRC_TIMESERVER_FAIL_FLAG     (24, ConfigFileEnum.alertsCfg, true),
        CFG_SEND_NRC_DNSSERVER_FAIL_FLAG      (25, ConfigFileEnum.alertsCfg, true),
        CFG_SEND_NRC_INACTIVITY_SHUTDOWN_FLAG (26, ConfigFileEnum.alertsCfg, true),
        CFG_SEND_NRC_ERROR_FLAG               (27, ConfigFileEnum.alertsCfg, true),

        CFG_USE_SECURITY_LOOP_FLAG            (28, ConfigFileEnum.alertsCfg, true),
        /**
         * Kept in the credentsCfg type alongside CFG_LOCK_CODE_STR.
         */
        CFG_USE_LOCK_CODE_FLAG                (29, ConfigFileEnum.credentsCfg, true),
        CFG_USE_DAYLIGHT_SAVINGS_FLAG         (30, ConfigFileEnum.networkCfg, true);

        private final int idx;
        public final ConfigFileEnum configFile;
        public final boolean shouldClone;

        NRC1142Bools(int idx, ConfigFileEnum config, boolean clone)
        {
            this.idx  = idx ;
            this.configFile = config;
            this.shouldClone = clone;
        }
        public Integer getIdx()
        {
            return this.idx;
        }
        public static NRC1142Bools find(int idx) throws ParseException {
            for (NRC1142Bools val:NRC1142Bools.values()) {
                if (idx == val.idx)
                    return val;
            }
            throw new ParseException("invalid flat index = " + idx);
        }
    }

    /**
     * File types, each with its filename and the fileIdx that a REVN line's subscript must equal
     * and that printFile writes back.
     */
    public enum ConfigFileEnum
    {
        nrc1142Cfg ("NRC1142.CFG", 0),
        scheduleCfg("SCHED.CFG", 1),
        alertsCfg("ALERTS.CFG", 2),
        credentsCfg("CREDENT.CFG", 3),
        networkCfg("NETWORK.CFG", 5),
        interfaceCfg("IF.CFG", -1);

        public final String filename;
        public final int fileIdx;

        ConfigFileEnum(String fileName, int fileIdx)
        {
            this.filename = fileName;
            this.fileIdx = fileIdx;
        }

        /**
         * Builds a new mutable list on each call, holding all six constants in declaration order.
         */
        public static ArrayList<ConfigFileEnum> getAllFilesList()
        {
            ArrayList<ConfigFileEnum> fileEnumList = new ArrayList<>();
            for (ConfigFileEnum type:ConfigFileEnum.values())
            {
                fileEnumList.add(type);
            }
            return fileEnumList;
        }

        /**
         * Matches the text after the last '/' against filename, ignoring case: "/cfg/alerts.cfg"
         * gives "alerts.cfg", which matches alertsCfg. A uri without '/' is compared whole, and
         * "a/b/" yields "b" because split drops trailing empty strings. Returns null when nothing
         * matches. uri must be non-null, since split is called on it.
         */
        public static ConfigFileEnum findByFilename(String uri) {
            String[] params = uri.split("/");
            // Empty only when the uri consists solely of '/' characters, e.g. "/" or "//"; ""
            // gives one empty element, which matches no filename.
            if (params.length == 0) {
                return null;
            }
            else {
                String filename = params[params.length - 1];
                for (ConfigFileEnum file:ConfigFileEnum.values()) {
                    if (file.filename.equalsIgnoreCase(filename)) {
                        return file;
                    }
                }
                return null;
            }
        }

    }
    private static final Logger logger = LoggerFactory.getLogger(CfgFileBase.class);

    /**
     * Tags that open each line. parseLineForPrimitives switches on them, printFile writes them
     * back as TAG[subscript]=value, and any other tag goes to parseLine.
     */
    protected static final String TAG_FILE_REVISION = "REVN";
    protected static final String TAG_STRING_VALUE = "STRI";
    protected static final String TAG_16BIT_VALUE = "WORD";
    protected static final String TAG_BOOLEAN_VALUE = "FLAG";
    protected static final String TAG_BYTE_VALUE = "BYTE";

    protected static final int CFG_MAX_FILES = 6;
    protected static final int CFG_MAX_BUS_DEV_TYPES = 33;
    protected static final int CFG_MAX_FLAGS = 32;
    protected static final int CFG_MAX_BYTES = 40;
    protected static final int CFG_MAX_WORDS = 16;
    protected static final int CFG_MAX_ADDRS = 8;
    protected static final int CFG_MAX_STRINGS = 42;
    protected static final int CFG_MAX_CREDENTS = 32;
    protected static final int CFG_MAX_ACTLISTS = 255;
    protected static final int CFG_MAX_RS232_STRING = 254;
    protected static final int CFG_DNS1_ADDR = 3;
    protected static final int CFG_DNS2_ADDR = 4;

    /**
     * Raw text from the latest parseFile call, stored before any line is parsed, so it is set even
     * when parsing fails.
     */
    private String originalFile;
    /**
     * Parsed values keyed by enum constant, at most one per key. Subclasses read them in
     * checkSemantics and appendCfgItems. Nothing clears them, so a second parseFile on the same
     * object adds to the existing entries, and any key seen before then fails as a duplicate.
     */
    protected HashMap<NRC1142Bools, Boolean> flags = new HashMap<>();
    protected HashMap<NRC1142Bytes, Integer> bytes = new HashMap<>();
    protected HashMap<NRC1142Words, Integer> words = new HashMap<>();
    protected HashMap<NRC1142Strings, DriverString> strings = new HashMap<>();

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Interface calls that each configuration file type must implement
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public abstract ConfigFileEnum getCfgFileType();
    /**
     * Called by parseFile only after every line has been stored; a subclass checks the complete
     * maps here and throws ParseException to reject the file.
     */
    abstract void checkSemantics() throws ParseException;

    // hook for keys not handled as primitives; subclasses override it
    protected void parseLine(String key, String vals, int subscript, LineTokenizer.LineTokens lt) throws ParseException {
        // By default every key not handled as a primitive is rejected, so a subclass without an
        // override accepts only REVN, FLAG, BYTE, WORD and STRI lines.
        throw new ParseException("invalid key=" + key);
    }
    /**
     * Dispatches one tokenized line on its key. The index is read as hex, so "1A" gives subscript
     * 26. For FLAG, BYTE, WORD and STRI it finds the enum constant (ParseException if the index is
     * unknown), requires the constant's configFile to equal this file's type, rejects a second
     * value for the same constant, and then stores the value.
     */
    protected void parseLineForPrimitives(LineTokenizer.LineTokens lt) throws ParseException {
        // Checked first, because Integer.parseInt on null would throw a NumberFormatException with
        // a less specific message.
        if (lt.mainKeyValue.idx == null) {
            throw new ParseException("line does not have an index");
        }
        int subscript = Integer.parseInt(lt.mainKeyValue.idx, 16);
        String key = lt.mainKeyValue.key;
        String vals = lt.mainKeyValue.value;
        ConfigFileEnum thisType = getCfgFileType();
        switch(key) {
            case TAG_FILE_REVISION:
                // The REVN subscript must equal this type's fileIdx (2 for alertsCfg), and its hex
                // value must be exactly 1; nothing is stored.
                if (subscript != thisType.fileIdx)
                    throw new ParseException("type of file index does not match in REVN");
                // val is declared in the switch's scope, so the FLAG case below assigns and reuses
                // it.
                Integer val = Integer.parseInt(vals, 16);
                if (val != 1)
                    throw new ParseException("can't parse file REVN=" + val);
                break;
            case TAG_BOOLEAN_VALUE:
                NRC1142Bools idx = NRC1142Bools.find(subscript);
                // Flags are parsed as decimal, unlike bytes and words: "1" stores true, "2" is
                // rejected below, and non-numeric text throws NumberFormatException, which
                // parseFile wraps.
                val = Integer.parseInt(vals);
                if (idx.configFile != thisType)
                    throw new ParseException(key + "[" + idx + "]" +
                            " should not be in file " + thisType.filename);
                if ((val != 1) && (val != 0)) {
                    throw new ParseException("bad boolean " + key + " index=" + idx + " val=" + vals);
                }
                if (flags.get(idx) != null) {
                    throw new ParseException("duplicate " + key + " index=" + idx);
                }
                flags.put(idx, val == 1);
                break;
            case TAG_BYTE_VALUE:
                NRC1142Bytes idxB = NRC1142Bytes.find(subscript);
                if (idxB.configFile != thisType)
                    throw new ParseException(key + "[" + idxB + "]" +
                            " should not be in file " + thisType.filename);
                // Hex value, so "FF" stores 255.
                Integer valB = Integer.parseInt(vals, 16);
                if (bytes.get(idxB) != null) {
                    throw new ParseException("duplicate " + key + " index=" + idxB);
                }
                bytes.put(idxB, valB);
                break;
            case TAG_16BIT_VALUE:
                NRC1142Words idxW = NRC1142Words.find(subscript);
                // Here the value is parsed before the file-type check, so a misplaced WORD line
                // with a malformed value reports the number error rather than the file mismatch.
                Integer valW = Integer.parseInt(vals, 16);
                if (idxW.configFile != thisType)
                    throw new ParseException(key + "[" + idxW + "]" +
                            " should not be in file " + thisType.filename);
                if (words.get(idxW) != null) {
                    throw new ParseException("duplicate " + key + " index=" + idxW);
                }
                words.put(idxW, valW);
                break;
            case TAG_STRING_VALUE:
                NRC1142Strings idxS = NRC1142Strings.find(subscript);
                if (idxS.configFile != thisType)
                    throw new ParseException(key + "[" + idxS + "]" +
                            " should not be in file " + thisType.filename);
                if (strings.get(idxS) != null) {
                    throw new ParseException("duplicate " + key + " index=" + idxS);
                }
                // Wraps the same text as vals in a DriverString; printFile writes it back through
                // toString.
                DriverString strVal = new DriverString(lt.mainKeyValue.value, false, true);
                strings.put(idxS, strVal);
                break;
            default:
                // Unknown tags reach the subclass hook with the subscript already parsed from hex.
                parseLine(key, vals, subscript, lt);
                break;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Parser
    ////////////////////////////////////////////////////////////////////////////////////////////////
    public void parseFile(String fileContents) throws ParseException {
        originalFile = fileContents;
        for (String line:fileContents.split("[\r\n]+")) {
            try {
                LineTokenizer.LineTokens lt = LineTokenizer.tokenize(line);
                if (lt != null) {
                    parseLineForPrimitives(lt);
                }
            } catch (ParseException pe) {
                // Rethrown as is, so messages from the lookup and checks are not wrapped a second
                // time by the catch below.
                throw pe;
            } catch (Exception e) { // other exception
                logger.error("exception in parser", e);
                // Other failures, such as a NumberFormatException from a bad hex value, become a
                // ParseException with the offending line appended.
                throw new ParseException(e.getMessage() + " in line: " + line);
            }
        }
        // Runs only after the whole text has parsed without error.
        checkSemantics();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Printer
    ////////////////////////////////////////////////////////////////////////////////////////////////
    abstract void appendCfgItems(StringBuffer outStr) throws ParseException;

    /**
     * Rebuilds file text from the maps. The REVN line comes first, with this type's fileIdx and
     * value 01, then all flags, bytes, words and strings, then the subclass's items. Within each
     * group, order follows HashMap iteration rather than index order. Each entry line ends with a
     * space before CRLF; the REVN line does not.
     */
    public String printFile() throws ParseException {
        // The same buffer goes to appendCfgItems, which appends after the tagged lines.
        StringBuffer outStr = new StringBuffer();
        outStr.append(TAG_FILE_REVISION + "[" + FormatUtils.hex2(getCfgFileType().fileIdx) + "]=01\r\n");
        for (Map.Entry<NRC1142Bools, Boolean> e: flags.entrySet()) {
            // Booleans are written as 1 or 0, the only values the FLAG case accepts.
            outStr.append(TAG_BOOLEAN_VALUE + "["+ FormatUtils.hex2(e.getKey().idx) + "]=" +
                    (e.getValue() ? "1" : "0") + " \r\n");
        }
        for (Map.Entry<NRC1142Bytes, Integer> e: bytes.entrySet()) {
            outStr.append(TAG_BYTE_VALUE + "["+ FormatUtils.hex2(e.getKey().idx) + "]=" +
                    FormatUtils.hex2(e.getValue()) + " \r\n");
        }
        for (Map.Entry<NRC1142Words, Integer> e: words.entrySet()) {
            // Word values are formatted with hex4, while every subscript uses hex2.
            outStr.append(TAG_16BIT_VALUE + "["+ FormatUtils.hex2(e.getKey().idx) + "]=" +
                    FormatUtils.hex4(e.getValue()) + " \r\n");
        }
        for (Map.Entry<NRC1142Strings, DriverString> e: strings.entrySet()) {
            outStr.append(TAG_STRING_VALUE + "["+ FormatUtils.hex2(e.getKey().idx) + "]=" +
                    e.getValue().toString() + " \r\n");
        }
        // Subclass items always come last, after every tagged line.
        appendCfgItems(outStr);
        return outStr.toString();
    }
}
