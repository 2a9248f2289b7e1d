/*
 * Holds the configuration files an NRC sends, parsing each kind into its own field so callers can
 * fetch it by kind. parse maps the incoming index to a file kind through fileIdx and passes the
 * text to setNRCConfigFile, which builds the matching parsed object and replaces the stored one.
 * Only the nrc1142 file notifies listeners, and only its raw text is kept in fStr, which the sync
 * and delta messages carry. cloneNrcConfig copies a file from elsewhere by printing and reparsing
 * it, keeping this point's network host and domain names.
 */
package com.elteria.nrcstatedelta.msgImpl;

import com.elteria.nrcstatedelta.common.CfgFileAlerts;
import com.elteria.nrcstatedelta.common.CfgFileBase;
import com.elteria.nrcstatedelta.common.CfgFileCredents;
import com.elteria.nrcstatedelta.common.CfgFileNRC1142;
import com.elteria.nrcstatedelta.common.CfgFileNetwork;
import com.elteria.nrcstatedelta.common.CfgFileSchedule;
import com.elteria.nrcstatedelta.common.DriverString;
import com.elteria.nrcstatedelta.common.ParseException;
import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtString;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataPtNRCConfigFile extends DataPtString {

	private static final Logger logger = LoggerFactory
			.getLogger(DataPtNRCConfigFile.class);
	private CfgFileNRC1142 nrcConfigFile;
	private CfgFileCredents credents;
	private CfgFileAlerts alerts;
	private CfgFileSchedule schedule;
	private CfgFileNetwork network;

	public DataPtNRCConfigFile() {
	}

	@Override
	public Class<? extends DataPtDeltaMsg> getDeltaMsgClass() {
		return DataPtNRCConfigFileDeltaMsg.class;
	}

	/**
	 * Copies by reparsing from.printFile() through setNRCConfigFile, so the stored object is a
	 * fresh parse and not the caller's instance. Returns whatever setNRCConfigFile returns, which
	 * is null on failure.
	 */
	public CfgFileBase cloneNrcConfig(CfgFileBase from) throws ParseException {
		DriverString domainHost = null;
		DriverString domainName = null;
		// Names can only be carried over when a network file is already stored; otherwise the
		// copy's own names stay.
		boolean keepNames = from.getCfgFileType() == CfgFileBase.ConfigFileEnum.networkCfg && network != null;

		if (keepNames) {
			domainHost = network.getHostName();
			domainName = network.getDomainName();
		}

		CfgFileBase result = this.setNRCConfigFile(from.getCfgFileType(),
				from.printFile());

		// network now refers to the newly parsed object, so the saved names are written onto it.
		if (keepNames) {
			network.setDomainName(domainName);
			network.setHostName(domainHost);
		}

		return result;
	}

	/**
	 * Returns null for a kind not yet received, or for a kind with no field here such as
	 * interfaceCfg.
	 */
	public CfgFileBase getCfgFileByType(CfgFileBase.ConfigFileEnum thisCfgFile) {
		switch (thisCfgFile) {
		case nrc1142Cfg:
			return nrcConfigFile;
		case scheduleCfg:
			return schedule;
		case alertsCfg:
			return alerts;
		case credentsCfg:
			return credents;
		case networkCfg:
			return network;
		}
		return null;
	}

	/**
	 * Null contents, interfaceCfg, any unlisted kind, or an exception thrown while parsing all
	 * lead to null. Errors are logged rather than rethrown, and a failed constructor leaves the
	 * previously stored object in place.
	 */
	public CfgFileBase setNRCConfigFile(CfgFileBase.ConfigFileEnum thisCfgFile,
			String contents) throws ParseException {
		if (contents != null) {
			try {
				switch (thisCfgFile) {
				case nrc1142Cfg:
					nrcConfigFile = new CfgFileNRC1142(contents);
					// Listeners get the raw text of the main NRC file only; the other kinds are
					// stored without notification.
					fireListener(new DataPtNRCConfigFileDeltaMsg(contents));
					logger.info("(" + this.getParentObject().getHostName()
							+ ")-> projdrv="
							+ nrcConfigFile.getProjDriverName());
					return nrcConfigFile;
				case scheduleCfg:
					schedule = new CfgFileSchedule(contents);
					return schedule;
				case alertsCfg:
					alerts = new CfgFileAlerts(contents);
					return alerts;
				case credentsCfg:
					credents = new CfgFileCredents(contents);
					return credents;
				case networkCfg:
					network = new CfgFileNetwork(contents);
					return network;
				case interfaceCfg:
					break;
				default:
					logger.debug(thisCfgFile.filename + " for "
							+ this.getParentObject().getHostName());
				}
			} catch (Exception e) {
				logger.error("Failed to parse config file "
						+ thisCfgFile.filename + " for "
						+ this.getParentObject().getHostName(), e);
			}
		}
		return null;
	}

	/**
	 * Every kind whose fileIdx equals idx is parsed. For example, if idx is the schedule index,
	 * schedule is replaced but fStr is left unchanged.
	 */
	@Override
	protected void parse(int idx, CharSequence charSequence) throws ParseException {
		// the class code is the index of the file the NRC sends
		for (CfgFileBase.ConfigFileEnum type : CfgFileBase.ConfigFileEnum.values()) {
			if (type.fileIdx == idx) {
				setNRCConfigFile(type, charSequence.toString());
			}
		}
		if (idx == CfgFileBase.ConfigFileEnum.nrc1142Cfg.fileIdx) {
			fStr = charSequence.toString();
		}
	}

	public CfgFileNRC1142 getConfigFile() {
		return nrcConfigFile;
	}

	@Override
	protected ArrayList<DataPtDeltaMsg> createSyncDeltaMessages() {
		// Nothing can be synced until the main NRC file has arrived.
		if (fStr == null) {
			return null;
		}
		ArrayList<DataPtDeltaMsg> sync = new ArrayList<>();
		sync.add(new DataPtNRCConfigFileDeltaMsg(fStr));
		return sync;
	}

	@Override
	protected DataPtDeltaMsg createDeltaMessage() {
		return new DataPtNRCConfigFileDeltaMsg(fStr);
	}

	/**
	 * Carries raw config text and links back to the enclosing data point.
	 */
	public class DataPtNRCConfigFileDeltaMsg extends StringDeltaMsg {
		public DataPtNRCConfigFileDeltaMsg(String val) {
			super(val);
		}

		@Override
		public DataPt getSourceDataPt() {
			return DataPtNRCConfigFile.this;
		}
	}
}
