/*
 * Keeps the latest text of each numbered configuration label, keyed by LegendIDEnum. parse maps an
 * incoming index to its constant through kIdxToLabel and stores the text only when it differs from
 * the stored text, then fires a LabelsDeltaMsg. createSyncDeltaMessages replays every stored
 * label. When the active-sections string changes, the selection label array is rebuilt from the
 * labels stored at that moment, and labels parsed later do not change it.
 */
package com.elteria.nrcstatedelta.msgImpl;

import com.elteria.nrcstatedelta.common.ParseException;
import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataPtLabels extends DataPt {

	public enum MPSectEnum
	{
		eSECTION_TOGGLE_POWER(0),
		eSECTION_DISCRETE_POWER(1),
		eSECTION_VOLUME(2),
		eSECTION_SCREEN(3),
		eSECTION_SELECTION_1( 4 ),
		eSECTION_SELECTION_2( 5 ),
		eSECTION_SELECTION_3( 6 ),
		eSECTION_SELECTION_4( 7 ),
		eSECTION_SELECTION_5( 8 ),
		eSECTION_SELECTION_6( 9 ),
		eSECTION_SELECTION_7( 10 ),
		eSECTION_SELECTION_8( 11 ),
		eSECTION_AUX1(12),
		eSECTION_AUX2(13),
		eSECTION_AUX3(14),
		eSECTION_AUX4(15),
		eSECTION_SELECTION_NAVROSE(16), // rose, index
		eSECTION_SELECTION_TRANPORT(17), // tape transport
		eSECTION_SELECTION_CHANNEL(18),  // dig/sat channel buttons and Light, Caption,...
		eSECTION_STATUS_SECTION(-1)
		;
		
		private final int idx;
		private MPSectEnum( int idx ) {
			this.idx = idx;
		}
		
		public Integer getSectionIdx() {
			return Integer.valueOf( this.idx );
		}
		
		/**
		 * Any string whose length is not exactly 19, including "", counts as all active, and so
		 * does the status section; otherwise the character at the section's index decides, e.g.
		 * "-001--11-1111----00" gives VOLUME (2) '0' inactive and SCREEN (3) '1' active.
		 */
		public static boolean isSectionActive( MPSectEnum sect, String sections ) {
			if (sections.length() != 19  ||  sect == eSECTION_STATUS_SECTION  )
				return true;
			if (sections.charAt( sect.getSectionIdx().intValue() ) == '1')
				return true;
			return false;
		}
	}
	
	public enum LegendIDEnum {
		eIDX_CFG_ROOM_NAME_STR(0), 
		eIDX_CFG_POWER_POLL_MATCH_BYTES_STR( 1),
		eIDX_CFG_PWR_LABEL_STR( 2 ),
		eIDX_CFG_VOL_LABEL_STR,
		eIDX_CFG_SCR_LABEL_STR,
		eIDX_CFG_SEL_1_LABEL_STR,
		eIDX_CFG_SEL_2_LABEL_STR,
		eIDX_CFG_SEL_3_LABEL_STR,
		eIDX_CFG_SEL_4_LABEL_STR,
		eIDX_CFG_SEL_5_LABEL_STR,
		eIDX_CFG_SEL_6_LABEL_STR,
		eIDX_CFG_SEL_7_LABEL_STR,
		eIDX_CFG_SEL_8_LABEL_STR,
		eIDX_CFG_AUX1_LABEL_STR,
		eIDX_CFG_AUX2_LABEL_STR,
		eIDX_CFG_AUX3_LABEL_STR,
		eIDX_CFG_AUX4_LABEL_STR,
		eIDX_CFG_TCMNW_LABEL_STR,	// nw key in tc mode
		eIDX_CFG_TCMNE_LABEL_STR,	// ne key in tc mode
		eIDX_CFG_TCMSW_LABEL_STR,	// sw key in tc mode
		eIDX_CFG_TCMSE_LABEL_STR,	// se key in tc mode
		eIDX_CFG_CHANNEL_LABEL_STR,
		eIDX_CFG_HOSTNAME_STR,
		eIDX_CFG_DOMAIN_NAME_STR,
		eIDX_CFG_SYSLOG_SERVER_STR,
		eIDX_CFG_MAIL_SERVER_STR,
		eIDX_CFG_TIME_SERVER_STR,
		eIDX_CFG_ALERT_EMAIL_LIST_STR,
		eIDX_CFG_STATS_EMAIL_LIST_STR,
		eIDX_CFG_SECUR_EMAIL_LIST_STR,
		eIDX_CFG_MAIL_FROM_ADDRESS_STR,
		eIDX_CFG_LOCK_CODE_STR,
		eIDX_CFG_SYSLOG_IP_STR,
		eIDX_CFG_SMTP_IP_STR,
		eIDX_CFG_SNTP_IP_STR,
		eIDX_CFG_SECTIONS_ACTIVE_STR, // "-001--11-1111----00" or "" for all
		eIDX_CFG_EMERG_EMAIL_STR,
		eIDX_CFG_BUTTON_EMAIL_STR,
		eIDX_CFG_PROJ_DRIVER_STR,
		;

		private final int labidx;
		/**
		 * Constants without an explicit index take their ordinal, and the first three give 0, 1
		 * and 2, which match their ordinals, so every index equals the ordinal, e.g.
		 * eIDX_CFG_VOL_LABEL_STR gets 3.
		 */
		private LegendIDEnum() {
			labidx = this.ordinal();
		}
		private LegendIDEnum( int labidx ) {
			this.labidx = labidx;
		}
		public Integer labIdx() {
			return( this.labidx );
		}
		/**
		 * Filled once when the enum loads, so parse can turn a wire index into its constant; an
		 * index with no constant maps to null.
		 */
		public static Map<Integer, LegendIDEnum> kIdxToLabel = new HashMap<Integer, LegendIDEnum>();
		static {
			for ( LegendIDEnum labl: LegendIDEnum.values() ) {
				kIdxToLabel.put( labl.labIdx(), labl  );
			}
		}
	}
	
	public static int legendIDEnumToSelection(LegendIDEnum id) {
		// SEL_1 through SEL_8 map by ordinal offset to 0 through 7 (SEL_1 has ordinal 5, which
		// gives 0); any other label gives -1.
		if (id.ordinal() >= LegendIDEnum.eIDX_CFG_SEL_1_LABEL_STR.ordinal() && id.ordinal() <= LegendIDEnum.eIDX_CFG_SEL_8_LABEL_STR.ordinal()) 
			return id.ordinal()-LegendIDEnum.eIDX_CFG_SEL_1_LABEL_STR.ordinal();
		return -1;
	}

	private final static Logger logger = LoggerFactory.getLogger( DataPtLabels.class );

	String[] selLabels = new String[0];

	@Override
	public Class<? extends DataPtDeltaMsg> getDeltaMsgClass() {
		return LabelsDeltaMsg.class;
	}
	
	public class LabelsDeltaMsg extends DataPtDeltaMsg
	{
		private LegendIDEnum id;
		private String label;
		
		public LabelsDeltaMsg( LegendIDEnum id, String label) {
			this.id = id;
			// Copying the text means a null label fails here with a NullPointerException.
			this.label = new String(label);
		}
		
		public LegendIDEnum getLabelID() { return( this.id ); }
		public String getLabelText() { return( this.label ); }
		public String getLabelTextAsOneLine() { return( this.label.replace( "<br/>", " " ) ); }
		public String getLabelTextCR() { return( this.label.replace( "<br/>", "\r\n" ) ); }
		public String toString() { return( String.format( "%s=%s, ", this.id.toString(), this.label ) ); }
		
		@Override
		public DataPt getSourceDataPt() {
			// Being an inner class, each message refers back to the data point that created it.
			return DataPtLabels.this;
		}
	}
	
	private Map<LegendIDEnum, String> fLabelMap = new HashMap<LegendIDEnum, String>();

	/**
	 * Returns the live map rather than a copy, so callers see later updates.
	 */
	public Map<LegendIDEnum, String> getValue() { return( this.fLabelMap ); }
	
	public String getLabel( LegendIDEnum id ) {
		return( this.fLabelMap.get( id ) );
	}
	
	public String[] getSelectionLabels() {return(this.selLabels);}
	
	private void setSelectionLabels() {
		int selectionsActive = 0;
		this.selLabels = new String[0];
		String activeSections = getLabel(LegendIDEnum.eIDX_CFG_SECTIONS_ACTIVE_STR);
		// Reads selection sections at positions 4 to 11 and counts only the leading run of '1':
		// positions 4 to 6 '1' and 7 '0' give SEL_1 to SEL_3, while "-001--11-1111----00" has '-'
		// at 4 and gives none, as does any string of 12 characters or fewer.
		if(activeSections.length() > 12) {
			for(int i = 0; i < 8; i++) {
				char section = activeSections.charAt(i+4);
				if(section == '1')
					selectionsActive = i+1;
				else
					break;
			}
		}
		
		if(selectionsActive > 0) {
			this.selLabels = new String[selectionsActive];
			for(int i = 0; i < selectionsActive; i++) {
				// Each entry is whatever is stored when this runs, so a selection label not yet
				// parsed is null.
				selLabels[i] = getLabel(LegendIDEnum.values()[LegendIDEnum.eIDX_CFG_SEL_1_LABEL_STR.ordinal()+i]);
			}
		}		
	}
	
	@Override
	protected void parse(int idx, CharSequence charSequence)
	throws ParseException 
	{
        LegendIDEnum lablId = LegendIDEnum.kIdxToLabel.get( idx );
        if ( lablId == null ) {
        	throw new ParseException("undefined label index " + idx );
        }
        String labText = charSequence.toString();
        // Unchanged text is skipped, so a repeated value fires no message.
        if ( ( this.fLabelMap.get( lablId ) == null ) || ( !this.fLabelMap.get( lablId ).equals( labText ) ) ) {
        	this.fLabelMap.put( lablId,  labText );
        	// Runs after the put because setSelectionLabels reads the new value back from the map.
        	if( lablId == LegendIDEnum.eIDX_CFG_SECTIONS_ACTIVE_STR )
        		setSelectionLabels();
        	else if (lablId == LegendIDEnum.eIDX_CFG_PROJ_DRIVER_STR ) {
        		logger.info( "projector driver=" + labText );
        	}
        	fireListener( new LabelsDeltaMsg( lablId, labText ));
    	}
	}

	@Override
	protected ArrayList<DataPtDeltaMsg> createSyncDeltaMessages() {
		// Returns null rather than an empty list when nothing is stored; otherwise it builds one
		// message per label, in HashMap iteration order.
		if ( fLabelMap.size() == 0 ) return null;
		ArrayList<DataPtDeltaMsg> sync = new ArrayList<DataPtDeltaMsg>();
		for ( LegendIDEnum lablId: this.fLabelMap.keySet() )
		{
			sync.add( new LabelsDeltaMsg( lablId, this.fLabelMap.get( lablId ) ) );
		}
		return sync;
	}
	

}
