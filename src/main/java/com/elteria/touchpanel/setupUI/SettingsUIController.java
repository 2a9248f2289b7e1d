/*
 * Drives a touch-panel settings screen built from FXML, with tabs for network interfaces, NRC
 * connections, system and display options, software updates, a matrix switcher test bench and a
 * hidden sensor debug tab. After the constructor runs and FXML injects the controls, initialize
 * sets up each tab. Many controls are bound bidirectionally to properties of the TPSettings
 * singleton, so an edit changes the stored settings at once. Callbacks from PlatformNetworking,
 * TPPlatform and the sensor thread reach the controls through Platform.runLater in most handlers.
 * exitClicked persists the settings, removes every listener that setup added, and then tells the
 * owner through SetupUiActions.
 */
package com.elteria.touchpanel.setupUI;

import com.elteria.driver.CommandParseException;
import com.elteria.nrcstatedelta.common.ConnState;
import com.elteria.nrcstatedelta.common.ConnStatusEnum;
import com.elteria.nrcstatedelta.common.FormatUtils;
import com.elteria.nrcstatedelta.common.ParseException;
import com.elteria.nrcstatedelta.common.RSCodeParameters;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;
import com.elteria.nrcstatedelta.msgImpl.DataPtDeltaListener;
import com.elteria.nrcstatedelta.msgImpl.DataPtRS232Msg;
import com.elteria.touchpanel.platform.DHCPDescriptor;
import com.elteria.touchpanel.platform.JarDescriptor;
import com.elteria.touchpanel.platform.NicDescriptor;
import com.elteria.touchpanel.platform.PlatformNetworking;
import com.elteria.touchpanel.platform.PlatformUtils;
import com.elteria.touchpanel.platform.SensorVL6180Thread;
import com.elteria.touchpanel.platform.TPPlatform;
import com.elteria.touchpanel.settings.LockWhenEnum;
import com.elteria.touchpanel.settings.MatrixSwitchers;
import com.elteria.touchpanel.settings.NRCDescriptor;
import com.elteria.touchpanel.settings.TPSettings;
import com.sun.javafx.scene.control.skin.FXVK;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.effect.Bloom;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.util.Duration;
import javafx.util.StringConverter;
import javafx.util.converter.NumberStringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the platform listener interfaces so that this one object can be registered with
 * PlatformNetworking, the proximity, ambient and sensor-setup feeds, and the IR detector. Each
 * registration is undone in exitClicked.
 */
public class SettingsUIController implements PlatformNetworking.NicChangeListener, SensorVL6180Thread.RawProximityListener, SensorVL6180Thread.RawAmbientLightListener, SensorVL6180Thread.SensorSetupListener, TPPlatform.IRDetectorListener
{
	private static final Logger logger = LoggerFactory.getLogger(SettingsUIController.class);
	/**
	 * Counts live controllers. The constructor increments it and finalize decrements it, so it
	 * reaches zero only after every controller has been garbage collected.
	 */
	public static int instCount = 0;


	/**
	 * Icons are loaded once per controller and scaled with their aspect ratio kept. The spinner
	 * file is loaded twice, at 20 px for NRC status cells and at 30 px for download cells.
	 */
	private Image nrcConnectedImg = new Image(getClass().getResourceAsStream("/Images/checkboxGreen.png"), 20, 20, true, true);
	private Image nrcLookingImg = new Image(getClass().getResourceAsStream("/Images/spinner.gif"), 20, 20, true, true);
	private Image downloadingImg = new Image(getClass().getResourceAsStream("/Images/spinner.gif"), 30, 30, true, true);
	private Image nrcErrorImg = new Image(getClass().getResourceAsStream("/Images/attentionMark.png"), 20, 20, true, true);

	/**
	 * The txtHostName text listener sets this to true on any change, including the fill done by
	 * hostnameChanged. After the first fill, later hostname reports update only the curHostname
	 * label and leave the edit field alone.
	 */
	private boolean txtHostNameHasBeenSet = false;
	/**
	 * The NIC currently selected in nicListView. It supplies the read-only labels and the nicId
	 * used to fetch the editable copy below.
	 */
	private NicDescriptor selectedNicDesc;
	/**
	 * An editable copy obtained from PlatformNetworking.getCopy. nicApplyClicked writes the form
	 * into this copy and then hands it to addOrUpdate.
	 */
	private DHCPDescriptor selectedDHCPdesc;
	/**
	 * The live list owned by TPSettings, not a copy. Add, delete and swap here change the stored
	 * NRC order directly. The NRC table, the matrix table and the control-NRC choice box all show
	 * this same list.
	 */
	private ObservableList<NRCDescriptor> nrcList = TPSettings.getInstance().getNrcs();
    /**
     * Starts empty and is filled only by the nicsAdded, nicsDeleted and nicsUpdated callbacks.
     */
    private ObservableList<NicDescriptor> niclist = FXCollections.observableArrayList();
	/**
	 * The NRC selected on the NRC tab. stateChgListener is attached to its connection-state
	 * property only.
	 */
	private NRCDescriptor selectedNrc;
    @FXML
    private ResourceBundle resources;

    @FXML
    private URL location;

	private final SetupUiActions uiCallbacks;
	/**
	 * When true, the constructor registers for IR detector edges and initialize opens the debug
	 * tab straight away.
	 */
	private boolean isTestMode;

	/**
	 * Target of the long-press filter set up in initialize.
	 */
	@FXML
	public Label hiddenLabel;

	@FXML
	Tab debugTab;
	@FXML
	TabPane tabPane;

    @FXML
    public ListView<NicDescriptor> nicListView;

    @FXML
    public TextField nicIPAddr;

    @FXML
    public ChoiceBox<Integer> nicIPAddrMask;
    @FXML
    public Label nicIPAddrErr;
    @FXML
    public TextField nicGateway;
    @FXML
    public TextField dnsServers;

    @FXML
    public TextField txtHostName;

    @FXML
    public Label networkInfo;
	@FXML
	public Label curHostname;

	@FXML
	public Label curAddrLabel;

	@FXML
	public Label curGatewayLabel;

	@FXML
	public Label curDNSLabel;

	/**
	 * Shown while a hostname or network change is being applied, and hidden by the completion
	 * callback.
	 */
	@FXML
	public AnchorPane coverUpdatingPane;

	/**
	 * Made visible first in exitClicked so that the settings cannot be used while the teardown
	 * runs.
	 */
	@FXML
	public AnchorPane coverAllSettingsPane;

    //************ Updates Tab ****************
    @FXML
    public Tab tabUpdates;
	@FXML
	public Label curVersionLabel;
	@FXML
	public TableView<JarDescriptor> remoteJarsTable;
	@FXML
	public TableColumn<JarDescriptor, Void> remoteJarsInfoCol;
	@FXML
	public TableColumn<JarDescriptor, String> remoteJarsVersionCol;
	@FXML
	public TableColumn<JarDescriptor, JarDescriptor.JarDownloadStatus> remoteJarsDownloadCol;
	@FXML
	public ProgressIndicator updateCheckPi;
	@FXML
	public Button restartAppBtn;

	@FXML
	public TableView<JarDescriptor> localJarsTable;
	@FXML
	public TableColumn<JarDescriptor, String> localJarsVersCol;
	@FXML
	public TableColumn<JarDescriptor, Void> localJarsDeleteCol;

    //************ DEBUG Tab ****************
	@FXML
	public Label proximityValue;
	@FXML
	public Label ambientRawValue;
	@FXML
	public Label convTimeValue;
	@FXML
	public Label ambientValue;
	@FXML
	public TextField xtalkTb;
	@FXML
	public TextField pTopTb;
	@FXML
	public TextField rangeIngnoreTB;
	@FXML
	public TextField convThresTb;
	@FXML
	public Circle userPresentIndicator1;
	@FXML
	public Button xtalkCalBtn;
	@FXML
	public Button convThreshCalBtn;
	@FXML
	public Button pToPCalBtn;
	@FXML
	public Button facDefaultsBtn;
	@FXML
	public Label luxLevelLabel;
	@FXML
	public Label lblEeprom;
	@FXML
	public Label messageLabel;

	@FXML
	public Label lblSSHActive;
	@FXML
	public Label lblSSHEnabled;

	@FXML
	public TextField updateURITf;

	/**
	 * Stops the debug text listeners from writing to the sensor until doSensorSetupChange has run
	 * once. The first batch of sensor values fills the fields without being written back, because
	 * the flag is cleared only after those fields are set. From then on, every change to those
	 * fields is pushed to the sensor, whether it was typed or delivered by a later callback.
	 */
	boolean firstTime = true;

    //************ System Tab ****************
	@FXML
	public CheckBox useClickSoundCbox;

	@FXML
	public CheckBox useAutoDimCbox;
	@FXML
	public CheckBox useProximityCbox;
	@FXML
	public Slider backlightSlider;
	@FXML
	public Slider maxDimSlider;
	@FXML
	public Slider minDimSlider;
	@FXML
	public ChoiceBox<Number> sleepTimoutChoiceBox;
	@FXML
	public AnchorPane dimmingControls;
	@FXML
	public AnchorPane manualControls;
	@FXML
	public ChoiceBox<LockWhenEnum> lockWhenChoiceBox;
	@FXML
	public TextField unlockPinTf;
    @FXML
    public Circle userPresentIndicator;


	/**
	 * Shared glow applied to both presence indicator circles while the proximity sensor reports a
	 * user nearby.
	 */
	Bloom proximityStatusBloom = new Bloom();

	/**
	 * Renders the selected NRC's connection state on the NRC tab. A non-connected state shows its
	 * description and detail text, plus a retry line when retrytime is above zero (for example, 5
	 * gives "retrying in 5 seconds"). A connected state clears the label. The spinner shows while
	 * the state is not terminal, and the alert image shows only for terminal states other than
	 * connected.
	 */
	private ChangeListener<ConnState> stateChgListener = new ChangeListener<ConnState>()
	{
		public void changed(ObservableValue<? extends ConnState> obs, ConnState oldValue, ConnState connState)
		{
			// Called with a null value when the property has no state yet; the labels are left as
			// they are.
			if(connState == null)
				return;
			if(connState.getState() != ConnStatusEnum.eCONNECTED)
			{
				nrcStatusLabel.setText(connState.getState().description + "\r\n" + connState.getDesc() +
						(connState.getRetrytime() > 0 ? "\r\nretrying in " + connState.getRetrytime() + " seconds" : ""));
			}
			else
				nrcStatusLabel.setText("");
			connectingPi.setVisible(!connState.getState().isTerminalState);
			conAlertImage.setVisible(connState.getState().isTerminalState && connState.getState() != ConnStatusEnum.eCONNECTED);
		}
	};


	/**
	 * Supplies the switcher models listed in cbMatrixModel and searched by
	 * MatrixSwitcherConvertor.
	 */
	MatrixSwitchers matrixSwitchers = new MatrixSwitchers();
	@FXML
	public ChoiceBox<MatrixSwitchers.MatrixSwitcherDesc> cbMatrixModel;
	@FXML
	public ChoiceBox<NRCDescriptor> cbControlNRC;
	@FXML
	public TextField tfNodeNum;
	@FXML
	public TextField tfPortNum;
	@FXML
	public ChoiceBox<String> cbMatrixNode;
	@FXML
	public ChoiceBox<RSCodeParameters.BaudRate232> cbNodeBaud;
	@FXML
	public ChoiceBox<RSCodeParameters.NumBits232> cbNodeBits;
	@FXML
	public ChoiceBox<RSCodeParameters.Parity232> cbNodeParity;
	@FXML
	public ChoiceBox<RSCodeParameters.StopBits232> cbNodeStops;
	@FXML
	public TextArea txtMatrixCmd;
	@FXML
	public TableView<NRCDescriptor> nrcTableViewMatrix;
	@FXML
	public TableColumn<NRCDescriptor, String> nrcTableColTabNameMatrix;
	@FXML
	public CheckBox cbAllMatrixSame;
	@FXML
	public TextField tfMatrixOut;
	@FXML
	public TextField tfInput1;
	@FXML
	public TextField tfInput2;
	@FXML
	public TextField tfInput3;
	@FXML
	public TextField tfInput4;
	@FXML
	public TextField tfInput5;
	@FXML
	public TextField tfInput6;
	@FXML
	public TextField tfInput7;
	@FXML
	public TextField tfInput8;
	/**
	 * Filled with the eight input fields by setupMatrixTab and cleared in exitClicked.
	 * connectMatrixBeans indexes it from 0 to 7.
	 */
	TextField[] tfInput;
	@FXML
	public Button butMatrixSel1;
	@FXML
	public Button butMatrixSel2;
	@FXML
	public Button butMatrixSel3;
	@FXML
	public Button butMatrixSel4;
	@FXML
	public Button butMatrixSel5;
	@FXML
	public Button butMatrixSel6;
	@FXML
	public Button butMatrixSel7;
	@FXML
	public Button butMatrixSel8;
	/**
	 * The eight source buttons, kept in the same order as tfInput. Button i sends the command for
	 * input i.
	 */
	Button[] butMatrixSel;
	@FXML
	public TextArea txtMatrixCmdOut;
	@FXML
	public TextArea txtMatrixCmdResp;
	@FXML
	public Tab matrixTab;

    //************ NRC Tab ****************
	@FXML
	public TableView<NRCDescriptor> nrcTableView;
	@FXML
	public TextField nrcAddress;
	@FXML
	public TextField nrcUserID;
	@FXML
	public PasswordField nrcPassword;
	@FXML
	public TextField nrcTabName;
	@FXML
	public Button nrcAdd;
	@FXML
	public Button nrcDelete;
	@FXML
	public Button nrcMoveUp;
	@FXML
	public Button nrcMoveDown;
	@FXML
	public Button nrcApplyChangesBut;
	@FXML
	public Button nrcReverChangesBut;
	@FXML
	public ProgressIndicator connectingPi;
	@FXML
	public Label nrcStatusLabel;
	@FXML
	public ImageView conAlertImage;
	@FXML
	public CheckBox useAllOnButCkb;
	@FXML
	public CheckBox useAllOffButCkb;
	@FXML
	public CheckBox ConfOnButCkb;
	@FXML
	public CheckBox ConfOffButCkb;
	@FXML
	public AnchorPane nrcMultiUiSettings;
	@FXML
	public TableColumn<NRCDescriptor, ConnState> nrcTableColStatus;
	@FXML
	public TableColumn<NRCDescriptor, String> nrcTableColAddr;
	@FXML
	public TableColumn<NRCDescriptor, String> nrcTableColTabName;

	/**
	 * Plays a click on every edge the IR detector reports. The controller is registered for these
	 * edges only in test mode.
	 */
	@Override
	public void irDetectorEdgeChange(boolean state)
    {
        TPPlatform.getInstance().playClickSound();
    }

	public SettingsUIController(SetupUiActions uiCallbacks, boolean isTestMode)
	{
	    this.isTestMode = isTestMode;
		logger.debug("ctor");
		instCount++;
		this.uiCallbacks = uiCallbacks;

		if(isTestMode)
			TPPlatform.getInstance().registerIRSensorListener(this);
	}
	/**
	 * Runs when the collector reclaims a controller. It logs once the count of live controllers
	 * drops back to zero.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		instCount--;
		if(instCount==0)
			logger.debug("SettingsUIController are disposed");
		super.finalize();
	}

	/**
	 * The cover pane is shown right away, and the teardown is queued to run later on the FX
	 * thread. The teardown order is: drop the input arrays, detach the virtual keyboard, persist
	 * the settings, deregister from every platform feed, detach the RS-232 listener, and remove
	 * the list and state listeners. The owner is notified only after all of this is done.
	 */
	@FXML
    public void exitClicked(Event e)
	{
		coverAllSettingsPane.setVisible(true);
		Platform.runLater(() -> {
            tfInput = null;
            butMatrixSel = null;
            FXVK.detach();
            TPSettings.getInstance().persist();
            PlatformNetworking.getInstance().deRegisterListener(this);
            TPPlatform.getInstance().deRegisterProximityListener(this);
            TPPlatform.getInstance().deRregisterAmbientListener(this);
            TPPlatform.getInstance().deRegisterSensorSetupListener(this);
            TPPlatform.getInstance().deRegisterIRSensorListener(this);
            // Passing null as the new index detaches rs232listener from the NRC at the stored
            // index, attaches nothing, and leaves matrixNrcNodeIdx unchanged.
            setupRS232MsgRcvr( TPSettings.getInstance().matrixNrcNodeIdx.get(), null);
            // nrcList belongs to the TPSettings singleton. If this listener stayed attached, the
            // list would keep this controller reachable and would go on calling
            // computeToolbarState on its controls.
            nrcList.removeListener(nrcListListener);
            if(selectedNrc != null)
                selectedNrc.getConStateProp().removeListener(stateChgListener);
            uiCallbacks.userDidExit();
        });
    }

	/**
	 * The list is changed on the FX thread. If nothing is selected yet, the first NIC is selected
	 * so that its values fill the form.
	 */
	@Override
	public void nicsAdded(ArrayList<NicDescriptor> added)
	{
		Platform.runLater(()->{
			for(NicDescriptor n:added)
				niclist.add(n);
			// A selected index of -1 means no row is selected, for example on the first report or
			// after the selected NIC was deleted.
			if(nicListView.getSelectionModel().getSelectedIndex() == -1)
				nicListView.getSelectionModel().select(0);
		});
	}

	/**
	 * Matches entries by interface name rather than by identity. If the selected NIC is removed,
	 * the selection listener receives null and clears the form.
	 */
	@Override
	public void nicsDeleted(ArrayList<NicDescriptor> deleted)
	{
		Platform.runLater(()->{
			for(NicDescriptor n:deleted)
			{
				niclist.removeIf(o -> o.sameIfName(n));
			}
		});
	}

	/**
	 * Each existing entry whose interface name matches an updated descriptor is replaced in place,
	 * so its position in the list is kept.
	 */
	@Override
	public void nicsUpdated(ArrayList<NicDescriptor> updated)
	{
		Platform.runLater(()->{
			for(NicDescriptor n:updated) {
				for(int i =0;i<niclist.size();i++) {
					if(niclist.get(i).sameIfName(n)) {
						niclist.set(i, n);
					}
				}
			}
		});
	}

	/**
	 * A null hostname is ignored. Otherwise the current-hostname label is updated, and the edit
	 * field is filled only if it is still empty and has never been changed.
	 */
	@Override
	public void hostnameChanged(String hostname)
	{
		if(hostname == null)
			return;
		Platform.runLater(()->{
			curHostname.setText(hostname);
			if(!txtHostNameHasBeenSet && (txtHostName.getText()==null || txtHostName.getText().length()==0))
                txtHostName.setText(hostname);
		});
	}

    /**
     * Shows the SSH status string reported by PlatformNetworking, switching to the FX thread
     * first.
     */
    @Override
    public void sshActiveChanged(String status)
    {
        Platform.runLater(() -> lblSSHActive.setText(status));
    }

    @Override
    public void sshEnabledChanged(String status)
    {
        Platform.runLater(() -> lblSSHEnabled.setText(status));
    }

	/**
	 * The contains check keeps the tab from being added twice when the long press is repeated. The
	 * tab is then selected.
	 */
	private void doEnableDebug()
	{
		if(!tabPane.getTabs().contains(debugTab))
			tabPane.getTabs().add(debugTab);
		tabPane.getSelectionModel().select(debugTab);
	}

	@FXML
	void initialize()
    {
    	logger.debug("Initialized");
		// a long press on the hidden label shows the debug tab
		Timeline hiddenButLongPress = new Timeline(new KeyFrame(Duration.millis(2500), event -> doEnableDebug()));
		hiddenLabel.addEventFilter(TouchEvent.ANY, evt -> {
			if(evt.getEventType() == TouchEvent.TOUCH_PRESSED)
				hiddenButLongPress.play();
			else if(evt.getEventType() == TouchEvent.TOUCH_RELEASED)
				hiddenButLongPress.stop();
		});
    	// Hidden at start, and shown only by a long press or in test mode.
    	tabPane.getTabs().remove(debugTab);
        setupNicTab();
        setupNrcTab();
    	setupSystemTab();
    	setupUpdateTab();
        setupMatrixTab();
    	setupDebugPanel();
        PlatformNetworking.getInstance().registerListener(this);
        if(isTestMode)
			doEnableDebug();
    }

    /**
     * An invalid hostname does nothing here; the text listener has already tinted the field. The
     * completion callback may arrive on another thread, so the cover is hidden through runLater. A
     * write failure hides the cover at once and shows the error in the network error label.
     */
    @FXML
    public void hostApplyClicked(Event e)
	{
		if(PlatformUtils.validateHostname(txtHostName.getText()))
		{
			try
			{
				coverUpdatingPane.setVisible(true);
				PlatformNetworking.getInstance().applyHostname(txtHostName.getText(),
						(callback) -> Platform.runLater(()->coverUpdatingPane.setVisible(false)));
			}
			catch (IOException e1)
			{
				coverUpdatingPane.setVisible(false);
				nicIPAddrErr.setText("Error writing hostname config: \r\n"+e1);
				e1.printStackTrace();
			}
		}

	}

    /**
     * Copies the form into the editable copy before validating it. validateNicEntries returns an
     * empty string when every entry is acceptable, and that empty string also clears the error
     * label. Only then is the copy applied, with the cover shown until the completion callback
     * runs.
     */
    @FXML
    public void nicApplyClicked(Event e)
    {
        selectedDHCPdesc.setAddr(nicIPAddr.getText());
        selectedDHCPdesc.setRouters(nicGateway.getText());
		selectedDHCPdesc.setDomainServers(dnsServers.getText());
		selectedDHCPdesc.setNetmask(nicIPAddrMask.getValue());
		String validationErr = selectedDHCPdesc.validateNicEntries();
        nicIPAddrErr.setText(validationErr);
		if(validationErr.length()==0)
		{
			coverUpdatingPane.setVisible(true);
			try
			{
				PlatformNetworking.getInstance().addOrUpdate(selectedDHCPdesc,
						(cbdesc) -> Platform.runLater(()->coverUpdatingPane.setVisible(false)));
			}
			catch (IOException e1)
			{
				coverUpdatingPane.setVisible(false);
                nicIPAddrErr.setText("Error writing network config: \r\n"+e1);
                e1.printStackTrace();
			}
		}
    }

	/**
	 * Clears the editable fields and the error message only; the netmask choice and the read-only
	 * labels keep their values.
	 */
	@FXML
    public void nicClearClicked(Event e)
	{
		nicIPAddr.setText("");
		nicGateway.setText("");
		dnsServers.setText("");
        nicIPAddrErr.setText("");
	}

	/**
	 * Builds an inline CSS rule that tints the input background. true gives
	 * "-fx-control-inner-background:lightpink;" and false gives the same rule with white.
	 */
	private String getTextBgStyle(boolean isInvalid)
	{
		return "-fx-control-inner-background:"+ (isInvalid ? "lightpink" : "white")+";";
	}

	/**
	 * An empty or null value counts as valid, so a cleared field is not tinted. allowMultiple lets
	 * the DNS field hold a list of addresses.
	 */
	private void validateIPAddrTextField(TextField tf, String newValue, boolean allowMultiple)
	{
		boolean err = (newValue != null && newValue.length() > 0
				&& !PlatformUtils.validateIPV4(newValue, allowMultiple));
		tf.setStyle(getTextBgStyle(err));
	}

	/**
	 * Unlike the IP check, an empty string is still passed to validateHostname, so an empty
	 * hostname is tinted whenever that validator rejects it.
	 */
	private void validateHostnameTextField(TextField tf, String newValue)
	{
		boolean err = (newValue != null && !PlatformUtils.validateHostname(newValue));
		tf.setStyle(getTextBgStyle(err));
	}

    /**
     * Each text field gets a listener that re-validates and tints it on every change. The netmask
     * choice holds prefix lengths from 8 to 30, and SubNetMaskConvertor labels each one with its
     * bit mask. The three address fields set the vkType property that the JavaFX FXVK virtual
     * keyboard reads to choose its layout.
     */
    private void setupNicTab()
    {
        nicIPAddr.textProperty().addListener((observable, oldValue, newValue) -> {
			validateIPAddrTextField(nicIPAddr, newValue, false);
        });
        nicGateway.textProperty().addListener((observable, oldValue, newValue) -> {
			validateIPAddrTextField(nicGateway, newValue, false);
        });
		dnsServers.textProperty().addListener((observable, oldValue, newValue) -> {
			validateIPAddrTextField(dnsServers, newValue, true);
		});
        txtHostName.textProperty().addListener((observable, oldValue, newValue) -> {
			txtHostNameHasBeenSet = true;
			validateHostnameTextField(txtHostName, newValue);
        });
        ArrayList<Integer> validSubnets = new ArrayList<>();
        for(int i=8;i<=30;i++)
            validSubnets.add(i);
        nicIPAddrMask.setItems(FXCollections.observableArrayList(validSubnets));
        nicIPAddrMask.setConverter(new SubNetMaskConvertor());
        nicIPAddr.getProperties().put("vkType", 1);
        dnsServers.getProperties().put("vkType", 1);
        nicGateway.getProperties().put("vkType", 1);

        // When the selected NIC changes, the labels are filled from the descriptor's reported live
        // values, and the edit fields are filled from a fresh editable copy of its configuration,
        // so unapplied edits to the previous NIC are dropped.
        nicListView.getSelectionModel()
                .selectedItemProperty()
                .addListener((ChangeListener<NicDescriptor>) (observable, oldValue, newValue) -> {
                    logger.debug("selected interface="+ observable);
                    selectedNicDesc = observable.getValue();
                    if (selectedNicDesc == null) // the interface was removed or replaced: show none of its values
                    {
                        nicClearClicked(null);
                        networkInfo.setText("");
                        curAddrLabel.setText("");
                        curGatewayLabel.setText("");
                        curDNSLabel.setText("");
                        return;
                    }
                    networkInfo.setText(selectedNicDesc.ipV6String());
					curAddrLabel.setText(PlatformUtils.commaString(selectedNicDesc.getReportedV4Addrs()));
					curGatewayLabel.setText(selectedNicDesc.getGateway());
					curDNSLabel.setText(PlatformUtils.commaString(selectedNicDesc.getNameserversV4()));
					selectedDHCPdesc = PlatformNetworking.getInstance().getCopy(selectedNicDesc.nicId);
                    nicIPAddrErr.setText("");
                    nicIPAddr.setText(selectedDHCPdesc.getAddr());
					nicIPAddrMask.setValue(selectedDHCPdesc.getNetmask());
					nicGateway.setText(selectedDHCPdesc.getRouters());
					dnsServers.setText(selectedDHCPdesc.getDomainServers());
                });

        nicListView.setItems(niclist);
        // Cells are reused while scrolling, so an empty cell must clear its text or it would keep
        // showing a stale nicId.
        nicListView.setCellFactory(listView -> new ListCell<NicDescriptor>()
		{
			@Override
			protected void updateItem(NicDescriptor item, boolean empty)
			{
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
				} else {
					setText(item.nicId);
				}
			}
		});
        if(nicListView.getItems().size()>0)
        {
            nicListView.getSelectionModel().select(0);
            nicListView.getFocusModel().focus(0);
            nicListView.scrollTo(0);
        }
    }

	/**
	 * Refreshes the remote table in the background. It also runs each time the Updates tab is
	 * selected.
	 */
	@FXML
    public void checkForUpdatesAction(Event e)
	{
        gatherJars(remoteJarsTable, () -> JarDescriptor.enumerateAvailableUpdates());
	}

	/**
	 * Marks the chosen local jar as current and restarts the application. A failure is shown in an
	 * error dialog.
	 */
	@FXML
	public void restartAppAction(Event ev)
	{
		try
		{
			JarDescriptor desc = localJarsTable.getSelectionModel().selectedItemProperty().get();
			if(desc == null)
				return; // no version selected to restart with
			desc.setCurrent(true);
			TPPlatform.getInstance().restartApp();
		} catch (IOException e)
		{
            showErrorDialog("Error restarting application", e);
		}

	}

	/**
	 * Blocks until the dialog is closed. Every event on the dialog pane is forwarded to
	 * screenTouched, and the content reads like "IOException: message".
	 */
	private void showErrorDialog(String errSubject, Exception e)
	{
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.getDialogPane().addEventFilter(Event.ANY, evt -> TPPlatform.getInstance().screenTouched());
        alert.getDialogPane().setStyle("-fx-border-radius: 5; -fx-border-color: red; -fx-border-width: 2; ");
        alert.setTitle("Error");
        alert.setHeaderText(errSubject);
        alert.setContentText(e.getClass().getSimpleName()+": "+e.getMessage());
        alert.showAndWait();
	}

	/**
	 * The provider runs on a TPPlatform worker thread. The shared spinner and the table are only
	 * changed inside runLater, on the FX thread. Results are sorted with
	 * PlatformUtils.versionCompare before they are shown. For the local table, the entry marked
	 * current is selected and scrolled into view; if several are marked current, the last one
	 * wins. An IOException is logged, shown in a dialog and hides the spinner.
	 */
	private void gatherJars(TableView<JarDescriptor> table, JarDescriptor.JarListProvider provider)
	{
		TPPlatform.getInstance()
				.runAsync(()->{
					Platform.runLater(() -> updateCheckPi.setVisible(true));
					try
					{
						List<JarDescriptor> updates = provider.get();
						updates.sort((o1, o2) -> PlatformUtils.versionCompare(o1.getVersion().get(), o2.getVersion().get()));
						Platform.runLater(()->{
							table.setItems(FXCollections.observableList(updates));
							updateCheckPi.setVisible(false);
							if(localJarsTable == table)
							{
								for(JarDescriptor desc:table.getItems())
								{
									if(desc.isCurrent())
									{
										localJarsTable.getSelectionModel().select(desc);
										localJarsTable.scrollTo(desc);
									}
								}
							}
						});
					} catch (IOException e)
					{
						Platform.runLater(() -> {
							logger.error("error gathering updates", e);
							showErrorDialog("error gathering updates", e);
							updateCheckPi.setVisible(false);
						});
					}
				});
	}

	/**
	 * The restart button shows only when the selected local jar is not the one running. The local
	 * list is loaded once here, and the remote list is reloaded on every visit to the tab.
	 */
	private void setupUpdateTab()
	{
		remoteJarsTable.setPlaceholder(new Label("Can't reach updates server."));
		localJarsTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<JarDescriptor>() {
			@Override
			public void changed(ObservableValue<? extends JarDescriptor> observable, JarDescriptor oldValue, JarDescriptor newValue)
			{
				if(newValue==null)
					return;
				restartAppBtn.setVisible(!newValue.isCurrent());
			}
		});
		updateCheckPi.setVisible(false);
		curVersionLabel.setText("Running Version: " + PlatformUtils.getApplicationVersion());
		tabPane.getSelectionModel()
				.selectedItemProperty()
				.addListener((observable, oldValue, newValue) -> {
					if (newValue == tabUpdates)
					{
						checkForUpdatesAction(null);
					}
				});

		gatherJars(localJarsTable, () -> JarDescriptor.enumerateLocalFiles());

		remoteJarsVersionCol.setCellValueFactory(cellData->cellData.getValue().getVersion());
		localJarsVersCol.setCellValueFactory(cellData-> cellData.getValue().getVersion());
		remoteJarsDownloadCol.setCellValueFactory(cellData->cellData.getValue().getDownloadStatus());
		// this is to draw the download button in the remote column
		remoteJarsDownloadCol.setCellFactory(column -> {
			TableCell<JarDescriptor, JarDescriptor.JarDownloadStatus> tc = new TableCell<JarDescriptor, JarDescriptor.JarDownloadStatus>()
			{
				@Override
				public void updateItem(JarDescriptor.JarDownloadStatus item, boolean empty)
				{
					super.updateItem(item, empty);
					setMinHeight(40);
					setMaxHeight(40);
					setGraphic(null);
					if (empty)
					{
						return;
					}
					// The cell's item is only the status, so the descriptor is looked up by row
					// index in the table's items.
					final JarDescriptor desc = getTableView().getItems().get(getIndex());

					switch (item)
					{
						case onlyOnServer:
							setGraphic(null);
							Button btn = new Button("Download");
							btn.setOnAction((event)->{
								btn.setVisible(false);
								desc.getDownloadStatus().set(JarDescriptor.JarDownloadStatus.downloading);
								TPPlatform.getInstance().runAsync(()->{
									try
									{
										desc.downloadUpdate();
										Platform.runLater(() ->{
											desc.getDownloadStatus().set(JarDescriptor.JarDownloadStatus.locallyPresent);
											localJarsTable.getItems().add(desc);
										});
									} catch (IOException e)
									{
										Platform.runLater(() -> {
											logger.error("error downloading file", e);
											showErrorDialog("Problem downloading file",e);
											if("File already exists".equals(e.getMessage()))
												desc.getDownloadStatus().set(JarDescriptor.JarDownloadStatus.locallyPresent);
											else
												desc.getDownloadStatus().set(JarDescriptor.JarDownloadStatus.onlyOnServer);
										});
									}
								});
							});
							setGraphic(btn);
							break;

						case downloading:
							ImageView downloading = new ImageView(downloadingImg);
							setGraphic(downloading);
							break;

						case locallyPresent:
							setGraphic(null);
							break;
					}

				}
			};
			tc.setStyle("-fx-alignment: CENTER;");
			return tc;
		});

		// Delete cell, with no button for the jar that is currently running. The file is deleted
		// on a worker thread. On success, the row is removed from the local table and every equal
		// remote entry recomputes whether it exists locally, so its Download button can come back.
		localJarsDeleteCol.setCellFactory(column -> {
			return new TableCell<JarDescriptor, Void>()
			{
				@Override
				public void updateItem(Void item, boolean empty)
				{
					super.updateItem(item, empty);
					setMinHeight(40);
					setMaxHeight(40);
					if (empty)
					{
						setGraphic(null);
					}
					else
					{
						final JarDescriptor desc = getTableView().getItems().get(getIndex());
						if(desc.isCurrent()) {
							setGraphic(null);
							return;
						}
						Button btn = new Button("Delete");
						btn.setOnAction((event) -> {
							TPPlatform.getInstance().runAsync(() -> {
								try
								{
									desc.deleteSelf();
									Platform.runLater(()->{
										getTableView().getItems().remove(desc);
										// reset "remote" version to remind that it could be downloaded again
										for(JarDescriptor remoteJar:remoteJarsTable.getItems()) {
											if(remoteJar.equals(desc)) {
												remoteJar.refreshExistLocally();
											}
										}
									});
								}
								catch (IOException e)
								{
									Platform.runLater(() -> showErrorDialog("Error deleting file", e));
								}
							});
						});
						setGraphic(btn);
					}
				}
			};
		});


	}

    @FXML
    public void doCongTimeCalibrate(Event e)
    {
        // This prompt stays until doSensorSetupChange delivers a non-null message.
        messageLabel.setText("determining threshold.... keep back 1 ft through proceedure.");
        TPPlatform.getInstance().performConvTimeCalibration();
    }

	/**
	 * Start and stop change whether SSH is running, while enable and disable change its enabled
	 * setting. The resulting state comes back through sshActiveChanged and sshEnabledChanged.
	 */
	@FXML
	public void doSSHStart(Event e)
	{
		PlatformNetworking.getInstance().setSSHActive(true);
	}
	@FXML
	public void doSSHStop(Event e)
	{
		PlatformNetworking.getInstance().setSSHActive(false);
	}
	@FXML
	public void doSSHEnable(Event e)
	{
		PlatformNetworking.getInstance().setSSHEnable(true);
	}
	@FXML
	public void doSSHDisable(Event e)
	{
		PlatformNetworking.getInstance().setSSHEnable(false);
	}
    @FXML
    public void doFactoryDefaults(Event e)
    {

    }

    /**
     * A null level is ignored. The level is unboxed before runLater so that the lambda captures a
     * plain int. The glow is applied to both indicators, or removed from both.
     */
    @Override
    public void doProximityChange(final Integer level, final long convergenceTime, boolean userIsProximate)
    {
        if(level==null)
            return;
        int proximity = level;
        Platform.runLater(()->{
            proximityValue.textProperty().set(Integer.toString(proximity));
            convTimeValue.textProperty().set(Long.toString(convergenceTime));
			userPresentIndicator.setEffect(userIsProximate ? proximityStatusBloom : null);
			userPresentIndicator1.setEffect(userIsProximate ? proximityStatusBloom : null);

		});
    }

	/**
	 * The normalized level is shown as a truncated percentage: 0.456 becomes (int)45.6 = 45, shown
	 * as "45%". The raw value is shown with six decimals by %f.
	 */
	@Override
	public void doAmbientLevelChange(double normalized, double rawValue, boolean requiresChange)
	{
		Platform.runLater(()->{
			ambientRawValue.textProperty().set(String.format("%f", rawValue));
			luxLevelLabel.textProperty().set(String.format("%d", (int)(normalized*100))+"%");
		});
	}

	/**
	 * Fills the four calibration fields from the sensor. firstTime is cleared only after they are
	 * set, so this first fill is not written back through the field listeners.
	 */
	@Override
	public void doSensorSetupChange(float xtalkCompensation, int partToPartOffset, float rangeIgnoreThreshold, long convergenceTimeThreshold, String msg)
	{
		Platform.runLater(()->{
			xtalkTb.textProperty().set(Float.toString(xtalkCompensation));
			pTopTb.textProperty().set(Integer.toString(partToPartOffset));
			rangeIngnoreTB.textProperty().set(Float.toString(rangeIgnoreThreshold));
			convThresTb.textProperty().set(Long.toString(convergenceTimeThreshold));
			if(msg != null)
				messageLabel.setText(msg);
			firstTime = false;
		});
	}

	/**
	 * Colours the EEPROM status (red when not online, blue when not formatted, green when
	 * formatted) and registers for proximity and ambient readings. Each calibration field pushes
	 * its parsed value to TPPlatform. Text that does not parse, such as "" or "-" while typing, is
	 * dropped by the empty catch.
	 */
	private void setupDebugPanel()
    {
    	lblEeprom.setText(TPPlatform.getInstance().isEEpromActive().description);
    	switch (TPPlatform.getInstance().isEEpromActive())
		{
			case NOT_ONLINE:
				lblEeprom.setTextFill(Color.RED);
				break;
			case NOT_FORMATTED:
				lblEeprom.setTextFill(Color.BLUE);
				break;
			case FORMATTED:
				lblEeprom.setTextFill(Color.GREEN);
				break;
		}
        xtalkTb.getProperties().put("vkType", 1);
        pTopTb.getProperties().put("vkType", 1);
		rangeIngnoreTB.getProperties().put("vkType", 1);
		convThresTb.getProperties().put("vkType", 1);
		TPPlatform.getInstance().registerProximityListener(this);
		TPPlatform.getInstance().registerAmbientListener(this);
		xtalkTb.textProperty().addListener((observable, oldValue, newValue) -> {
			try
			{
				if(!firstTime)
					TPPlatform.getInstance().setXtalkCompensation(Float.parseFloat(newValue));
			}
			catch(NumberFormatException e){};
		});
		pTopTb.textProperty().addListener((observable, oldValue, newValue) -> {
			try
			{
				if(!firstTime)
                    TPPlatform.getInstance().setPartToPartCalibration(Integer.parseInt(newValue));
			}
			catch(NumberFormatException e){};
		});
        rangeIngnoreTB.textProperty().addListener((observable, oldValue, newValue) -> {
            try
            {
				if(!firstTime)
					TPPlatform.getInstance().setRangeIgnoreThreshold(Float.parseFloat(newValue));
            }
            catch(NumberFormatException e){};
        });
        convThresTb.textProperty().addListener((observable, oldValue, newValue) -> {
            try
            {
				if(!firstTime)
					TPPlatform.getInstance().setConvergenceThreshold(Integer.parseInt(newValue));
            }
            catch(NumberFormatException e){};
        });
        // Registered after the field listeners exist, so the first setup report lands on fields
        // that are already wired.
        TPPlatform.getInstance().registerSensorSetupListener(this);
		updateURITf.textProperty().bindBidirectional(TPSettings.getInstance().updatesURI);
    }

	@FXML
    public void rebootDeviceBtn(Event e)
	{
		TPPlatform.getInstance().doReboot();
	}

	@FXML
	public void stopTouchPanelBtn(Event e) {
		TPPlatform.getInstance().doExitApp();
	}

	/**
	 * Auto-dimming shows the min and max sliders; otherwise the manual backlight slider is shown.
	 */
	private void useDimmingControls(boolean use)
    {
        dimmingControls.setVisible(use);
        manualControls.setVisible(!use);
    }

    /**
     * Sleep timeouts are in seconds: 0, 5, 60, 300, 600, 1800 and 3600, shown by
     * sleepTimeoutConvertor as never, 5 seconds, 1 minute and so on. The PIN listener strips
     * non-digits, so "12a3" becomes "123"; that setText fires the listener again with the cleaned
     * text. The sliders run from 0 to 100 and are bound to the backlight settings.
     */
    private void setupSystemTab()
    {
		ArrayList<Number> timeoutSettings = new ArrayList<>();
		timeoutSettings.add(0);
		timeoutSettings.add(5);
		timeoutSettings.add(60);
        timeoutSettings.add(5*60);
        timeoutSettings.add(10*60);
        timeoutSettings.add(30*60);
        timeoutSettings.add(60*60);

		// note: empty pin disables locking
		unlockPinTf.textProperty().bindBidirectional(TPSettings.getInstance().unlockPin);
		unlockPinTf.getProperties().put("vkType", 1);
    	unlockPinTf.textProperty().addListener((observable, oldValue, newValue) -> {
			if(!newValue.matches("\\d*"))
				unlockPinTf.setText(newValue.replaceAll("[^\\d]", ""));
			lockWhenChoiceBox.setDisable(newValue.length()==0);
    	});

		lockWhenChoiceBox.setItems(FXCollections.observableArrayList(LockWhenEnum.values()));
		lockWhenChoiceBox.setConverter(new LockWhenConvertor());
		lockWhenChoiceBox.valueProperty().bindBidirectional(TPSettings.getInstance().lockWhen);
		lockWhenChoiceBox.setDisable(TPSettings.getInstance().unlockPin.get().length()==0);

		sleepTimoutChoiceBox.setItems(FXCollections.observableArrayList(timeoutSettings));
		sleepTimoutChoiceBox.setConverter(new sleepTimeoutConvertor());
        sleepTimoutChoiceBox.valueProperty().bindBidirectional(TPSettings.getInstance().sleepTimoutSecs);

		useClickSoundCbox.selectedProperty().bindBidirectional(TPSettings.getInstance().useClickSounds);
        useProximityCbox.selectedProperty().bindBidirectional(TPSettings.getInstance().useProximitySleep);
        useAutoDimCbox.selectedProperty().bindBidirectional(TPSettings.getInstance().useAutoDimming);
        // Sets the initial panel once, because the listener added next reacts only to later
        // changes.
        useDimmingControls(TPSettings.getInstance().useAutoDimming.get());
        useAutoDimCbox.selectedProperty().addListener((observable, oldValue, newValue) -> useDimmingControls(newValue));
        maxDimSlider.setMax(100);
        maxDimSlider.setMin(0);
        maxDimSlider.valueProperty().bindBidirectional(TPSettings.getInstance().maxBacklightLevel);
        minDimSlider.setMax(100);
        minDimSlider.setMin(0);
        minDimSlider.valueProperty().bindBidirectional(TPSettings.getInstance().minBacklightLevel);
        backlightSlider.setMax(100);
        backlightSlider.setMin(0);
        backlightSlider.valueProperty().bindBidirectional(TPSettings.getInstance().userbacklightLevel);
    }

	/**
	 * Unbinds the fields from the previous NRC before binding the new one; otherwise an edit would
	 * write into both descriptors. Each button takes its label from the descriptor, or "Source n"
	 * when the label is null (index 0 gives "Source 1"). getButtonLabels must return at least
	 * eight entries.
	 */
	private void connectMatrixBeans(NRCDescriptor selected)
	{
		if (selectedMatrixNrc != null)
		{
			tfMatrixOut.textProperty().unbindBidirectional(selectedMatrixNrc.getOutputProp());
			for (int i = 0; i < 8; i++)
			{
				tfInput[i].textProperty().unbindBidirectional(selectedMatrixNrc.getInputProp(i));
			}
		}
		selectedMatrixNrc = selected;
		String[] labels = selectedMatrixNrc.getButtonLabels();
		tfMatrixOut.textProperty().bindBidirectional(selected.getOutputProp(), new NumberStringConverter());
		for (int i = 0; i < 8; i++)
		{
			tfInput[i].textProperty().bindBidirectional(selected.getInputProp(i), new InputStringConverter());
			butMatrixSel[i].setText(labels[i] != null ? labels[i] : "Source " + (i+1));
		}
	}

	/**
	 * Sends the matrix command for the given input and shows the text that was sent. The response
	 * area is cleared so that rs232listener can fill it with the reply. A parse failure shows its
	 * message on a pink background.
	 */
	private void doTestInputButton(int butIdx)
	{
		try
		{
			String sentCmd = TPSettings.getInstance().sendMatrixCommand(selectedMatrixNrc, butIdx);
			txtMatrixCmdOut.setText(sentCmd);
			txtMatrixCmdOut.setStyle("-fx-control-inner-background: white;");
			txtMatrixCmdResp.setText("");
		}
		catch (CommandParseException | ParseException e)
		{
			txtMatrixCmdOut.setText(e.getMessage());
			txtMatrixCmdOut.setStyle("-fx-control-inner-background: lightpink;");
		}
	}

	/**
	 * Shows each character of the RS-232 reply as FormatUtils.hex2 output followed by a space. It
	 * is attached only to the NRC chosen in cbControlNRC.
	 */
	DataPtDeltaListener rs232listener = new DataPtDeltaListener()
	{
		@Override
		public void nrcDeltaEvent(DataPtDeltaMsg delta)
		{
			DataPtRS232Msg.DataPtRS232MsgDeltaMsg msg = (DataPtRS232Msg.DataPtRS232MsgDeltaMsg)delta;
			StringBuffer rs232msg = new StringBuffer();
			for(int j = 0; j<msg.bytes.length();j++)
			{
				rs232msg.append(FormatUtils.hex2(msg.bytes.charAt(j)) + " ");
			}
			txtMatrixCmdResp.setText(rs232msg.toString());
		}
	};

	/**
	 * Moves rs232listener from the NRC at the old index to the one at the new index, and stores
	 * the new index in settings. For example, 0 to 1 detaches from nrcList[0], stores 1 and
	 * attaches to nrcList[1]. An index outside the list, such as -1 when the selection is cleared,
	 * is stored but attaches nothing.
	 */
	private void setupRS232MsgRcvr(Number oldValue, Number newValue)
	{
		if(oldValue != null)
		{
			int oldidx = oldValue.intValue();
			if(oldidx < nrcList.size() && oldidx >= 0)
			{
				NRCDescriptor desc = nrcList.get(oldidx);
				desc.getNrcDataModel().deRegisterListener(DataPtRS232Msg.class, rs232listener);
			}
		}
		if(newValue!=null)
		{
			int newindx = newValue.intValue();
			TPSettings.getInstance().matrixNrcNodeIdx.set(newindx);
			if(newindx < nrcList.size() && newindx >= 0)
			{
				NRCDescriptor desc = nrcList.get(newindx);
				desc.getNrcDataModel().registerListener(DataPtRS232Msg.class, rs232listener);
			}
		}
	}

	/**
	 * Sets the items and converter again each time the matrix tab is shown, so the drop-down
	 * reflects NRC names edited elsewhere.
	 */
	private void setMatrixOutChoiceBox()
	{
		cbControlNRC.setItems(nrcList);
		cbControlNRC.setConverter(new NRCDescriptorConvertor());
	}

	/**
	 * inputnum is a per-iteration copy of i, because the lambda needs an effectively final value.
	 * The RS-232 choice boxes are bound to the stored serial settings.
	 */
	private void setupMatrixTab()
	{
		cbAllMatrixSame.selectedProperty().bindBidirectional(TPSettings.getInstance().matrixAllInputsSame);
		TextField[] inputs = {tfInput1, tfInput2, tfInput3, tfInput4, tfInput5, tfInput6, tfInput7, tfInput8};
		tfInput = inputs;
		Button[] buttons = {butMatrixSel1, butMatrixSel2, butMatrixSel3, butMatrixSel4, butMatrixSel5, butMatrixSel6, butMatrixSel7, butMatrixSel8 };
		butMatrixSel = buttons;
		for(int i = 0 ; i< 8 ;i++)
		{
			int inputnum = i;
			butMatrixSel[i].setOnAction((event)->{
				doTestInputButton(inputnum);
			});
		}

		cbNodeBaud.setItems(FXCollections.observableArrayList(RSCodeParameters.BaudRate232.values()));
		cbNodeBaud.setConverter(new BaudRateConvertor());
		cbNodeBaud.valueProperty().bindBidirectional(TPSettings.getInstance().matrix232Baud);

		cbNodeBits.setItems(FXCollections.observableArrayList(RSCodeParameters.NumBits232.values()));
		cbNodeBits.setConverter(new NumBitsConvertor());
		cbNodeBits.valueProperty().bindBidirectional(TPSettings.getInstance().matrix232NumBits);

		cbNodeParity.setItems(FXCollections.observableArrayList(RSCodeParameters.Parity232.values()));
		cbNodeParity.setConverter(new ParityConvertor());
		cbNodeParity.valueProperty().bindBidirectional(TPSettings.getInstance().matrix232Parity);

		cbNodeStops.setItems(FXCollections.observableArrayList(RSCodeParameters.StopBits232.values()));
		cbNodeStops.setConverter(new StopBitsConvertor());
		cbNodeStops.valueProperty().bindBidirectional(TPSettings.getInstance().matrix232StopBits);

		setMatrixOutChoiceBox();
		// The saved index is selected before the index listener is added, so this selection does
		// not fire it. The explicit call afterwards attaches the RS-232 listener for that saved
		// index.
		cbControlNRC.getSelectionModel().select(TPSettings.getInstance().matrixNrcNodeIdx.get());
		cbControlNRC.getSelectionModel()
				.selectedIndexProperty()
				.addListener((observable, oldValue, newValue) -> {setupRS232MsgRcvr(oldValue, newValue); });
		setupRS232MsgRcvr(null, TPSettings.getInstance().matrixNrcNodeIdx.get());

		cbMatrixModel.setItems(FXCollections.observableList(matrixSwitchers.switchers));
		cbMatrixModel.setConverter(new MatrixSwitcherConvertor());
		// Picking a switcher model copies its command into matrixCommand. Because txtMatrixCmd is
		// bound to that property, this replaces the command text.
		cbMatrixModel.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			TPSettings.getInstance().matrixCommand.set(newValue.switcherCmd);
		});
		tfMatrixOut.getProperties().put("vkType", 1);
		tfNodeNum.getProperties().put("vkType", 1);
		tfNodeNum.textProperty().bindBidirectional(TPSettings.getInstance().matrixNode, new NumberStringConverter());
		tfPortNum.getProperties().put("vkType", 1);
		tfPortNum.textProperty().bindBidirectional(TPSettings.getInstance().matrixPort, new NumberStringConverter());
		txtMatrixCmd.textProperty().bindBidirectional(TPSettings.getInstance().matrixCommand);

		for(int i=0;i<8;i++)
			tfInput[i].getProperties().put("vkType", 1);
		matrixTab.setOnSelectionChanged(event -> {
			if(matrixTab.isSelected())
				setMatrixOutChoiceBox(); // to update drop down
		});
		// Selecting an NRC here rebinds the output and input fields to that descriptor. A null
		// selection is ignored, so the fields stay bound to the last one.
		nrcTableViewMatrix.setItems(nrcList);
		nrcTableViewMatrix.getSelectionModel()
				.selectedItemProperty()
				.addListener(new ChangeListener<NRCDescriptor>()
				{
					@Override
					public void changed(ObservableValue<? extends NRCDescriptor> observable, NRCDescriptor oldValue, NRCDescriptor newValue)
					{
						if(newValue==null)
							return;
						connectMatrixBeans(newValue);
					}
				});
		nrcTableColTabNameMatrix.setCellValueFactory(cellData->cellData.getValue().getTabNameProp());

		if(nrcTableViewMatrix.getItems().size()>0)
		{
			nrcTableViewMatrix.getSelectionModel().select(0);
			nrcTableViewMatrix.getFocusModel().focus(0);
			nrcTableViewMatrix.scrollTo(0);
		}
	}

	/**
	 * The NRC whose matrix output and inputs are bound to the fields. It stays null until the
	 * matrix table first selects a row.
	 */
	private NRCDescriptor selectedMatrixNrc;


	/**
	 * Copies the form into the selected descriptor's properties, applies it and persists all
	 * settings. It does nothing when no NRC is selected.
	 */
	@FXML
	public void nrcApplyChangesAct(Event e)
	{
		if(selectedNrc!=null) {
			selectedNrc.getAddrProp().set(nrcAddress.getText());
			selectedNrc.getUidProp().set(nrcUserID.getText());
			selectedNrc.getPwordProp().set(nrcPassword.getText());
			selectedNrc.getTabNameProp().set(nrcTabName.getText());
			selectedNrc.apply();
			TPSettings.getInstance().persist();
		}
	}

	/**
	 * Reloads the form from the selected descriptor. The selection listener also calls it to fill
	 * the form for a newly selected NRC.
	 */
	@FXML
	public void nrcRevertChangesAct(Event e)
	{
		if(selectedNrc!=null) {
			nrcAddress.setText(selectedNrc.getAddrProp().get());
			nrcUserID.setText(selectedNrc.getUidProp().get());
			nrcPassword.setText(selectedNrc.getPwordProp().get());
			nrcTabName.setText(selectedNrc.getTabNameProp().get());
		}
	}

    /**
     * Swaps the entry with the one before it, then selects the new index so that the same
     * descriptor stays selected. At index 0 nothing moves.
     */
    @FXML
    public void nrcListMoveUpClicked(Event e)
    {
        if(selectedNrc!=null)
        {
            int idx = nrcList.indexOf(selectedNrc);
            if(idx > 0) {
                Collections.swap(nrcList, idx, idx - 1);
                nrcTableView.getSelectionModel().select(idx - 1);
            }
        }
    }

    /**
     * Mirror of move up; the last entry (index size-1) does not move.
     */
    @FXML
	public void nrcListMoveDownClicked(Event e)
    {
        if(selectedNrc!=null)
        {
            int idx = nrcList.indexOf(selectedNrc);
            if(idx < nrcList.size()-1)
            {
                Collections.swap(nrcList, idx, idx+1);
                nrcTableView.getSelectionModel().select(idx + 1);
            }
        }

    }

    /**
     * Appends a blank descriptor and selects it. Its empty address shows as "<new>" in the table.
     */
    @FXML
	public void nrcListAddClicked(Event e)
    {
        NRCDescriptor nrc = new NRCDescriptor();
        nrcList.add(nrc);
        nrcTableView.getSelectionModel().select(nrc);
    }

    /**
     * The size check keeps at least one NRC in the list.
     */
    @FXML
	public void nrcListDeleteClicked(Event e)
    {
        if(selectedNrc!=null && nrcList.size()>1)
            nrcList.remove(selectedNrc);
    }
	/**
	 * Kept in a field so that exitClicked can remove this exact listener instance.
	 */
	private final ListChangeListener<NRCDescriptor> nrcListListener = c -> computeToolbarState();
	/**
	 * With one entry or none, delete and both move buttons are disabled, along with the matrix tab
	 * and the multi-NRC settings. With two or more, all of them are enabled.
	 */
	private void computeToolbarState()
	{
		boolean hasOnlyOne = nrcList.size()<=1;
		nrcAdd.setDisable(false);
		nrcDelete.setDisable(hasOnlyOne);
		nrcMoveUp.setDisable(hasOnlyOne);
		nrcMoveDown.setDisable(hasOnlyOne);
		nrcTableView.setDisable(false);
		matrixTab.setDisable(hasOnlyOne);
		nrcMultiUiSettings.setDisable(hasOnlyOne);
	}

	private void setupNrcTab()
    {
		useAllOnButCkb.selectedProperty().bindBidirectional(TPSettings.getInstance().useAllOnBut);
		useAllOffButCkb.selectedProperty().bindBidirectional(TPSettings.getInstance().useAllOffBut);
		ConfOnButCkb.selectedProperty().bindBidirectional(TPSettings.getInstance().useAllOnButConf);
		ConfOffButCkb.selectedProperty().bindBidirectional(TPSettings.getInstance().useAllOffButConf);

    	// Guarantees at least one entry, which the delete check and the matrix tab's first-row
    	// selection rely on.
    	if(nrcList.size()==0)
    		nrcList.add(new NRCDescriptor());
        nrcList.addListener(nrcListListener);
        nrcTableView.setItems(nrcList);
        // Moves stateChgListener from the old NRC to the newly selected one, so only the selected
        // NRC drives the status label. The listener is then called by hand, because adding a
        // listener does not report the current value.
        nrcTableView.getSelectionModel()
			.selectedItemProperty()
			.addListener(new ChangeListener<NRCDescriptor>()
			{
				@Override
				public void changed(ObservableValue<? extends NRCDescriptor> observable, NRCDescriptor oldValue, NRCDescriptor newValue)
				{
					if(newValue==null)
						return;
					if(oldValue!=null)
					{
						oldValue.getConStateProp().removeListener(stateChgListener);
					}
					selectedNrc = newValue;
					nrcRevertChangesAct(null);
					newValue.getConStateProp().addListener(stateChgListener);
					stateChgListener.changed(selectedNrc.getConStateProp(),
							selectedNrc.getConStateProp().get(),
							selectedNrc.getConStateProp().get());
				}
			});
		nrcTableColAddr.setCellValueFactory(cellData->cellData.getValue().getAddrProp());
		// Shows "<new>" for an empty address; empty rows also clear the style.
		nrcTableColAddr.setCellFactory(column -> {
			TableCell<NRCDescriptor, String> tc = new TableCell<NRCDescriptor, String>()
			{
				@Override
				protected void updateItem(final String item, final boolean empty)
				{
					super.updateItem(item, empty);
					if((item != null) && !empty)
					{
						if(item.length() == 0)
							setText("<new>");
						else
							setText(item);
					}
					else
					{
						setText("");
						setStyle("");
					}
				}
			};
			return tc;
		});
		nrcTableColTabName.setCellValueFactory(cellData->cellData.getValue().getTabNameProp());
        nrcTableColStatus.setCellValueFactory(cellData->cellData.getValue().getConStateProp());
        // this is to draw the connection status icon in the status column
        nrcTableColStatus.setCellFactory(column -> {
            TableCell<NRCDescriptor, ConnState> tc = new TableCell<NRCDescriptor, ConnState>()
            {
                @Override
                protected void updateItem(final ConnState item, final boolean empty)
                {
                    super.updateItem(item, empty);
                    if((item != null) && !empty)
                    {
                        switch (item.getState())
                        {
                            case eAQUIRING:
                            case eWAIT_RETRY:
                                setGraphic(new ImageView(nrcLookingImg));
                                break;
							case eBAD_AUTH:
							case eSTOPPED:
							case eNOTNRC:
								setGraphic(new ImageView(nrcErrorImg));
								break;
                            case eCONNECTED:
                                setGraphic(new ImageView(nrcConnectedImg));
                                break;
                        }
                    }
                    else
                    {
                        setGraphic(null);
                    }
                }
            };
            return tc;
        });
        if(nrcTableView.getItems().size()>0)
		{
			nrcTableView.getSelectionModel().select(0);
			nrcTableView.getFocusModel().focus(0);
			nrcTableView.scrollTo(0);
		}
    }


	/**
	 * Labels an NRC by its tab name. The reverse lookup returns the first NRC with that tab name,
	 * or null if none matches.
	 */
	private class NRCDescriptorConvertor extends StringConverter<NRCDescriptor>
	{
		@Override
		public String toString(NRCDescriptor id)
		{
			return id.getTabNameProp().get();
		}

		@Override
		public NRCDescriptor fromString(String h)
		{
			for(NRCDescriptor d: nrcList)
				if(d.getTabNameProp().get().equals(h))
					return d;
			return null;
		}
	}

	/**
	 * Each RS-232 converter shows the enum's human text and maps text back through that enum's own
	 * lookup.
	 */
	private class StopBitsConvertor extends StringConverter<RSCodeParameters.StopBits232>
	{
		@Override
		public String toString(RSCodeParameters.StopBits232 id)
		{
			return id.human;
		}

		@Override
		public RSCodeParameters.StopBits232 fromString(String h)
		{
			return RSCodeParameters.StopBits232.fromHuman(h);
		}
	}

	private class NumBitsConvertor extends StringConverter<RSCodeParameters.NumBits232>
	{
		@Override
		public String toString(RSCodeParameters.NumBits232 id)
		{
			return id.human;
		}

		@Override
		public RSCodeParameters.NumBits232 fromString(String h)
		{
			return RSCodeParameters.NumBits232.fromHuman(h);
		}
	}

	private class ParityConvertor extends StringConverter<RSCodeParameters.Parity232>
	{
		@Override
		public String toString(RSCodeParameters.Parity232 id)
		{
			return id.humanChar;
		}

		@Override
		public RSCodeParameters.Parity232 fromString(String h)
		{
			return RSCodeParameters.Parity232.fromHumanChar(h);
		}
	}

	private class BaudRateConvertor extends StringConverter<RSCodeParameters.BaudRate232>
	{
		@Override
		public String toString(RSCodeParameters.BaudRate232 id)
		{
			return id.human;
		}

		@Override
		public RSCodeParameters.BaudRate232 fromString(String h)
		{
			return RSCodeParameters.BaudRate232.fromHuman(h);
		}
	}

	/**
	 * Shows a null model as an empty string. The reverse lookup scans the known switchers by name
	 * and returns null when none matches.
	 */
	private class MatrixSwitcherConvertor extends StringConverter<MatrixSwitchers.MatrixSwitcherDesc>
	{
		@Override
		public String toString(MatrixSwitchers.MatrixSwitcherDesc id)
		{
			if(id!=null)
				return id.switcherName;
			return "";
		}

		@Override
		public MatrixSwitchers.MatrixSwitcherDesc fromString(String h)
		{
			for(MatrixSwitchers.MatrixSwitcherDesc d: matrixSwitchers.switchers)
				if(d.switcherName.equals(h))
					return d;
			return null;
		}
	}

	/**
	 * Shows NRCDescriptor.INPUT_UNUSED as an empty field, and maps an empty field back to
	 * INPUT_UNUSED. Clearing an input field therefore marks that input unused instead of storing a
	 * number.
	 */
	private class InputStringConverter extends NumberStringConverter
	{
		@Override
		public String toString(Number id)
		{
			if(id.intValue() == NRCDescriptor.INPUT_UNUSED)
				return "";
			return super.toString(id);
		}

		@Override
		public Number fromString(String h)
		{
			if(h.length()==0)
				return NRCDescriptor.INPUT_UNUSED;
			return super.fromString(h);
		}
	}

	private class SubNetMaskConvertor extends StringConverter<Integer>
	{
		@Override
		public String toString(Integer i)
		{
			if(i==null)
				return "";
			// For example, 24 is shown as "24 (" followed by PlatformUtils.bitMaskFromInt(24) and
			// ")".
			return "" + i + " (" + PlatformUtils.bitMaskFromInt(i) + ")";
		}

		@Override
		public Integer fromString(String string)
		{
			return null;
		}
	}

	/**
	 * Uses the largest whole unit, with integer division: 0 gives "never", 1 gives "1 second", 5
	 * gives "5 seconds", 90 gives "1 minute", 300 gives "5 minutes", and 3600 gives "1 hour".
	 */
	private class sleepTimeoutConvertor extends StringConverter<Number>
	{

		@Override
		public String toString(Number num)
		{
			int i = num.intValue();
			if(i<=0)
				return "never";
			else if(i<60)
				return "" + i + " second" + (i>1?"s":"");
			else if(i<3600)
				return "" + (i/60) + " minute" + (i/60>1?"s":"");
			else
				return "" + (i/3600) + " hour" + (i/3600>1?"s":"");
		}

		@Override
		public Integer fromString(String string)
		{
			return null;
		}
	}

	/**
	 * Shows each lock option by its human text and maps text back through LockWhenEnum.fromHuman.
	 */
	private class LockWhenConvertor extends StringConverter<LockWhenEnum>
	{
		@Override
		public String toString(LockWhenEnum id)
		{
			return id.human;
		}

		@Override
		public LockWhenEnum fromString(String h)
		{
			return LockWhenEnum.fromHuman(h);
		}
	}

	/**
	 * Implemented by whoever opens this screen. exitClicked calls userDidExit only after its
	 * teardown has finished.
	 */
	public interface SetupUiActions
    {
        void userDidExit();
    }

}
