/*
 * Builds an 800-by-480 touch-panel view from eight control sections and keeps it in step with
 * delta messages from the NRC data model. The constructor lays out a connection overlay and the
 * sections, then registers one listener with both the data model and the descriptor. Every message
 * that listener receives goes through evProcessor. Connection status switches between the overlay
 * and the sections, and feedback, legend, selection and power updates go to the shared feedback
 * registry. Each section gets that registry and a key listener that forwards button presses to the
 * data model's state-delta thread.
 */
package com.elteria.touchpanel.controlUI;

import com.elteria.nrcstatedelta.common.ConnState;
import com.elteria.nrcstatedelta.common.EventIDEnum;
import com.elteria.nrcstatedelta.common.KeyStatusEnum;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;
import com.elteria.nrcstatedelta.msgImpl.DataPtButtonFeedback;
import com.elteria.nrcstatedelta.msgImpl.DataPtComStatus;
import com.elteria.nrcstatedelta.msgImpl.DataPtCurSelection;
import com.elteria.nrcstatedelta.msgImpl.DataPtDeltaListener;
import com.elteria.nrcstatedelta.msgImpl.DataPtLabels;
import com.elteria.nrcstatedelta.msgImpl.DataPtLabels.LegendIDEnum;
import com.elteria.nrcstatedelta.msgImpl.DataPtLabels.MPSectEnum;
import com.elteria.nrcstatedelta.msgImpl.DataPtPowerState;
import com.elteria.touchpanel.controlCallbacks.MPFeebackRegistry;
import com.elteria.touchpanel.controlCallbacks.MPLegendFeedbackI;
import com.elteria.touchpanel.settings.NRCDescriptor;

import java.util.ArrayList;
import java.util.Vector;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.effect.BlurType;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.InnerShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPFullPanelFX extends AnchorPane{
    private static final Logger logger = LoggerFactory.getLogger(MPFullPanelFX.class);
	/**
	 * Loaded from the classpath and scaled to fit 50 by 50 pixels, keeping aspect ratio with
	 * smooth filtering; shown at the top of the overlay column.
	 */
	private Image nrcErrorImg = new Image(this.getClass().getResourceAsStream("/Images/attentionMark.png"), 50, 50, true, true);
	private int CONTRLLER_HEIGHT = 480;
	private int CONTRLLER_WIDTH = 800;
	/**
	 * Selects between two layouts: when set, the left column starts at x 95 instead of 25 and is
	 * 180 wide instead of 220.
	 */
	private final boolean hasMultiple;
	/**
	 * Filled by addSection in creation order; the connection handlers walk it to hide or show
	 * every section at once.
	 */
	private ArrayList<MPSectionFX> allSections = new ArrayList<>();
	/**
	 * Added as the last child of this pane, so it is drawn over all sections; it stays visible
	 * from construction until a connected status arrives.
	 */
	private StackPane overlayPane = new StackPane(); 
	private ProgressIndicator pi;
	private Button restartConBtn;
	private Label connectionText;
	private MPFeebackRegistry feedbackRegistry = new MPFeebackRegistry();
	private NRCDescriptor nrcDesc;
	/**
	 * The same instance is given to both the data model and the descriptor, so messages from
	 * either source reach evProcessor.
	 */
	private DataPtDeltaListener dataListener = (dp) -> evProcessor(dp);

	/**
	 * Listeners are registered only after every node and the registry callback exist, so any
	 * message they deliver finds them in place.
	 */
	public MPFullPanelFX(NRCDescriptor nrc, boolean hasMultiple) {
		this.nrcDesc = nrc;
		this.hasMultiple = hasMultiple;
		createOverlayGUI();
		createGUI();
		// The overlay was already sized while the width was still 800, so this reassignment does
		// not reach it.
		CONTRLLER_WIDTH = hasMultiple ? 680 : 780;
		nrcDesc.getNrcDataModel().registerAllListeners(dataListener);
		nrc.setUIDataListener(dataListener);
	}
	/**
	 * Field initializers run before the constructor body, so this is set by the time createGUI
	 * hands it to each section, even though it is declared below the constructor.
	 */
	MPKeyActionListenter keyListener = new MPKeyActionListenter(){

		public void KeyActionOccurred(EventIDEnum evID, KeyStatusEnum stat){
		    // Presses are dropped without logging when the descriptor has no data model.
		    if(nrcDesc.getNrcDataModel( )!=null){
		        logger.debug("key ="+evID+" state="+stat);
		        nrcDesc.getNrcDataModel( ).getStateDeltaThread( ).sendEvent(evID, stat);
		    }
		}

	};

	/**
	 * Stacks the alert icon, retry button, spinner and status text in a centred column over a
	 * dimming rectangle; showConnectingOverlay later decides whether the button or the spinner
	 * shows.
	 */
	private void createOverlayGUI() {
		pi = new ProgressIndicator();
		pi.setStyle(" -fx-progress-color: white;");
		pi.setMaxWidth(100);
		pi.setMaxHeight(100);
		connectionText = new Label();
		connectionText.setFont(Font.font("Arial", FontWeight.BOLD, 18));
		connectionText.setTextFill(Color.WHITE);
		connectionText.setEffect(
				new DropShadow(BlurType.GAUSSIAN, Color.BLACK, 0, 0, 1, 1));
		connectionText.setTextAlignment(TextAlignment.CENTER);
		connectionText.setAlignment(Pos.BOTTOM_CENTER);
		Rectangle borderRect = new Rectangle();
		borderRect.setFill(new Color(0.0, 0.0, 0.0, 0.5));
		borderRect.setEffect(
				new InnerShadow(BlurType.GAUSSIAN, new Color(0.0, 0.0, 0.0, 1.0), 5.0, 5.0, 5.0, 5.0));
		// The rectangle starts 20 in from the top left; with the width still 800 here it spans 780
		// by 460, half-transparent black with rounded corners.
		int inset = 20;
		borderRect.setX(inset);
		borderRect.setY(inset);
		borderRect.setWidth(CONTRLLER_WIDTH - inset);
		borderRect.setHeight(CONTRLLER_HEIGHT - inset);
		borderRect.setArcWidth(20);
		borderRect.setArcHeight(20);
		
		ImageView alertIcon = new ImageView(nrcErrorImg);
		restartConBtn = new Button("Retry Connection");
		// Retry only asks the descriptor to connect again; the resulting status comes back through
		// evProcessor.
		restartConBtn.setOnAction(event -> 
		nrcDesc.startConnection());
		
		VBox vb = new VBox(alertIcon, restartConBtn, pi, connectionText);
		vb.setSpacing(30);
		vb.setAlignment(Pos.CENTER);
		overlayPane.getChildren().addAll(borderRect, vb);
		overlayPane.setPrefSize(CONTRLLER_WIDTH, CONTRLLER_HEIGHT);
	}

	/**
	 * Sections are placed absolutely with setBounds. In the multi layout, power sits at (95, 7)
	 * and is 180 by 108, volume starts at y 7+108+10=125 and screen at y 125+190+10=325.
	 */
	private void createGUI() {
		int spacing = 10;
		int powerSectX = hasMultiple ? 95 : 25;
		int powerSectY = 7;
		int powerSectH = 108;
		int powerSectW = hasMultiple ? 180 : 220;

		int navSectW = 240;
		int volSectH = 190;
		int screenSectH = 69;
        Image img = null;
		// The relative file URL is resolved against the working directory; a missing file sets
		// isError rather than throwing, so both paths fall back to a black fill.
		try{
		    img = new Image("file:background.png");
		}catch(Exception e){
		    logger.debug("no background image file", e);
		}
        if(img!=null && !img.isError()){
            BackgroundImage bi = new BackgroundImage(img, BackgroundRepeat.NO_REPEAT, BackgroundRepeat.NO_REPEAT, BackgroundPosition.CENTER, null);
            this.setBackground(new Background(bi));
        }else{
            this.setBackground(new Background(new BackgroundFill(Color.BLACK, null, null)));
        }
		MPSectionFX powerSect = new MPSectionPowerFX(feedbackRegistry, keyListener);
		powerSect.setBounds(powerSectX, powerSectY, powerSectW, powerSectH);
		addSection(powerSect);

		MPSectionFX volumeSect = new MPSectionVolumeFX(feedbackRegistry, keyListener);
		volumeSect.setBounds(powerSectX, powerSectY + powerSectH + spacing, powerSectW, volSectH);
		addSection(volumeSect);
		
		MPSectionFX screenSect = new MPSectionScreenFX(feedbackRegistry, keyListener);
		screenSect.setBounds(powerSectX, powerSectY + powerSectH + spacing + volSectH + spacing, powerSectW, screenSectH);
		addSection(screenSect);
		int navSectX = hasMultiple ? 550 : 530;
		int navSectH = 226;
		MPSectionFX navSect = new MPSectionNavroseFX(feedbackRegistry, keyListener);
		navSect.setBounds(navSectX, powerSectY, navSectW, navSectH);
		addSection(navSect);

		int transSectH = 150;
		MPSectionFX transSection = new MPSectionTransportFX(feedbackRegistry, keyListener);
		transSection.setBounds(navSectX, powerSectY + navSectH + spacing, navSectW, transSectH);
		addSection(transSection);

		int chSectH = 70;
		// Both bottom rows start below the right column: 7 + 226 + 150 + 20 = 403.
		int chSectY = powerSectY + navSectH + transSectH + (spacing * 2);
		MPSectionFX channelsection = new MPSectionChannelFX(feedbackRegistry, keyListener);
		channelsection.setBounds(navSectX, chSectY, navSectW, chSectH);
		addSection(channelsection);

		int selSectionX = powerSectX + powerSectW + spacing;
		// Selection fills the gap between the left and right columns with 10 spacing on each side.
		// Multi layout: it starts at 95+180+10=285 and is 550-285-10=255 wide. Single layout: it
		// starts at 255 and is 265 wide.
		int selSectionW = navSectX - selSectionX - spacing;
		int selSectionH = 386;
		MPSectionFX selectionSect = new MPSectionSelectionFX(feedbackRegistry, keyListener,nrcDesc);
		selectionSect.setBounds(selSectionX, powerSectY, selSectionW, selSectionH);
		addSection(selectionSect);

		// The aux row spans the left and selection columns: 180+10+255=445 in the multi layout,
		// ending at x 540, which is 10 short of the channel section.
		int chSectW = powerSectW + spacing + selSectionW;
		MPSectionFX auxSection = new MPSectionAuxFX(feedbackRegistry, keyListener);
		auxSection.setBounds(powerSectX, chSectY, chSectW, chSectH);
		addSection(auxSection);
		// Visibility of five sections follows the active-sections legend; this callback never
		// changes the power or selection sections.
		feedbackRegistry.registerInterestInLegendFor(DataPtLabels.LegendIDEnum.eIDX_CFG_SECTIONS_ACTIVE_STR, new MPLegendFeedbackI(){
			/**
			 * The legend has changed for the given legend ID
			 * 
			 * @param legendID
			 *            - the ID of the legend
			 * @param legend
			 *            - the text that the legend is now set to
			 */
			public void setLegendText(LegendIDEnum legendID, String legend) {
				volumeSect.setVisible(MPSectEnum.isSectionActive(MPSectEnum.eSECTION_VOLUME, legend));
				screenSect.setVisible(MPSectEnum.isSectionActive(MPSectEnum.eSECTION_SCREEN, legend));
				navSect.setVisible(MPSectEnum.isSectionActive(MPSectEnum.eSECTION_SELECTION_NAVROSE, legend));
				transSection.setVisible(MPSectEnum.isSectionActive(MPSectEnum.eSECTION_SELECTION_TRANPORT, legend));
				channelsection.setVisible(MPSectEnum.isSectionActive(MPSectEnum.eSECTION_SELECTION_CHANNEL, legend));
				// One aux section stands for all four aux flags, so any one of them being active
				// shows it.
				auxSection.setVisible(
						MPSectEnum.isSectionActive(MPSectEnum.eSECTION_AUX1, legend)
						|| MPSectEnum.isSectionActive(MPSectEnum.eSECTION_AUX2, legend)
						|| MPSectEnum.isSectionActive(MPSectEnum.eSECTION_AUX3, legend)
						|| MPSectEnum.isSectionActive(MPSectEnum.eSECTION_AUX4, legend));
			}
		});
		getChildren().add(overlayPane);
	}

	/**
	 * The list drives bulk show and hide, and the child list makes the section drawn, so both
	 * additions are needed.
	 */
	private void addSection(MPSectionFX sect) {
		allSections.add(sect);
		getChildren().add(sect);
	}

	private void showConnectingOverlay(String hostName, ConnState connState) {
		for (MPSectionFX s : allSections) {
			s.setVisible(false);
		}
		overlayPane.setVisible(true);
		// The text is replaced only when the state has a description; otherwise the previous text
		// stays. A retry time of 5 adds a third line "retrying in 5 seconds", and zero or less
		// adds nothing.
		if(connState.getState().description != null )
		connectionText.setText("Paired with NRC at " + hostName + "\r\n" + connState.getDesc()
				+ (connState.getRetrytime() > 0 ? "\r\n retrying in " + connState.getRetrytime() + " seconds" : ""));
		// Non-terminal states show the spinner; terminal states hide it and show the retry button
		// instead.
		pi.setVisible(!connState.getState().isTerminalState);
		restartConBtn.setVisible(connState.getState().isTerminalState);		
	}

	private void setConnected() {
		for (MPSectionFX s : allSections) {
			s.setVisible(true);
		}
		overlayPane.setVisible(false);
	}

	public NRCDescriptor getNrcDesc() {
		return nrcDesc;
	}
	/**
	 * Uses exact class comparison, so a subclass of a listed message type matches no branch, and
	 * unlisted types are ignored.
	 */
	private void evProcessor(DataPtDeltaMsg dp) {
		    // route each delta message type to the matching UI update
		    Class<? extends DataPtDeltaMsg> type = dp.getClass();
			if (type == DataPtComStatus.ConnStatusDeltaMsg.class) {
				DataPtComStatus.ConnStatusDeltaMsg msg = (DataPtComStatus.ConnStatusDeltaMsg) dp;
				alertConnectionStatus(msg);
			} else if (type == DataPtButtonFeedback.FeedBackDeltaMsg.class) {
				DataPtButtonFeedback.FeedBackDeltaMsg fb = (DataPtButtonFeedback.FeedBackDeltaMsg) dp;
				Vector<DataPtButtonFeedback.FeedBackDelta> deltas = fb.getFeedBackDeltaMsg();
				// One feedback message can carry several key states; each is fired separately, in
				// vector order.
				for(DataPtButtonFeedback.FeedBackDelta delta : deltas){
				    feedbackRegistry.fireFeedbackState(delta.getKeyID(), delta.getState());
				}
			}else if(type == DataPtLabels.LabelsDeltaMsg.class){
			    DataPtLabels.LabelsDeltaMsg labels = (DataPtLabels.LabelsDeltaMsg) dp;
			    feedbackRegistry.setLegends(labels.getLabelID( ), labels.getLabelTextCR( ));
			}else if(type == DataPtCurSelection.CurSelectionDeltaMsg.class){
			    DataPtCurSelection.CurSelectionDeltaMsg selMsg = (DataPtCurSelection.CurSelectionDeltaMsg) dp;
			    feedbackRegistry.setCurrentSelection( selMsg.getValue( ));
			}else if(type == DataPtPowerState.PowerStatusDeltaMsg.class){
			    DataPtPowerState.PowerStatusDeltaMsg msg = (DataPtPowerState.PowerStatusDeltaMsg) dp;
			    feedbackRegistry.setPowerState(msg.getValue( ));
			}
			
		}

	public MPFeebackRegistry getFeedbackRegistry() {
		return feedbackRegistry;
	}

	public void alertConnectionStatus(DataPtComStatus.ConnStatusDeltaMsg msg) {
		// Any state not listed leaves the display as it is. The host shown is the descriptor's
		// address property value at the time of the message.
		switch(msg.getValue().getState()){
		case eAQUIRING:
		case eWAIT_RETRY:
		case eBAD_AUTH:
		case eSTOPPED:
		case eNOTNRC:
		    showConnectingOverlay(nrcDesc.getAddrProp().get(), msg.getValue());
			break;
		case eCONNECTED:
			setConnected();
			break;
		}; 
	}
}
