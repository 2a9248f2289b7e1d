/*
 * Parses ALERTS.CFG text as soon as it is constructed, accepting only the tagged lines the base
 * class handles and adding no checks or extra output.
 */
package com.elteria.nrcstatedelta.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CfgFileAlerts extends CfgFileBase {
    private static final Logger logger = LoggerFactory.getLogger(CfgFileAlerts.class);

    public CfgFileAlerts(String alertsFile) throws ParseException {
        parseFile(alertsFile);
    }

    @Override
    public ConfigFileEnum getCfgFileType() {
        return ConfigFileEnum.alertsCfg;
    }

    @Override
    void checkSemantics() throws ParseException {
        // The full printed text is built even when debug logging is off.
        logger.debug(printFile());
    }

    @Override
    void appendCfgItems(StringBuffer outStr) throws ParseException {
    }
}
