package com.elteria.nrcstatedelta;

import com.elteria.nrcstatedelta.common.CfgFileBase;

public interface CfgFileRcptListener {
	/**
	 * Called when a configuration file is received from the NRC
	 * 
	 * @param type The type of config file which was received
	 * @param file this is the data in the config file
	 */
	public void parseCfgFile(CfgFileBase.ConfigFileEnum type, String file);
}
