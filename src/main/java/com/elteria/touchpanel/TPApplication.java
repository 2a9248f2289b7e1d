/*
 * Runs the touch panel as a JavaFX application on one 800x480 scene whose root is swapped between
 * the setup screen and the control panels. start shows setup when no NRC is configured and the
 * panels otherwise. buildPanel stacks one MPFullPanelFX per NRC, showing each only while its tab
 * is selected. The keypad lock is raised when the display powers fully off or the platform reports
 * sleep, but only if a PIN is set and the chosen lock trigger matches.
 */
package com.elteria.touchpanel;

import com.elteria.nrcstatedelta.StateDeltaThreadClient;
import com.elteria.nrcstatedelta.common.EventIDEnum;
import com.elteria.nrcstatedelta.common.KeyStatusEnum;
import com.elteria.nrcstatedelta.common.PowerStatusEnum;
import com.elteria.touchpanel.controlUI.MPFullPanelFX;
import com.elteria.touchpanel.platform.SleepWakeListener;
import com.elteria.touchpanel.platform.TPPlatform;
import com.elteria.touchpanel.settings.LockWhenEnum;
import com.elteria.touchpanel.settings.NRCDescriptor;
import com.elteria.touchpanel.settings.TPSettings;
import com.elteria.touchpanel.setupUI.SettingsUIController;

import java.io.IOException;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Group;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The touch panel window: a control panel per NRC, the setup screen, and the keypad lock.
 */
public class TPApplication extends Application implements MainAppControlInterface, SettingsUIController.SetupUiActions, SleepWakeListener {
	private final static Logger logger = LoggerFactory.getLogger(TPApplication.class);

	Stage stage;
	/**
	 * One shared instance, so buildPanel can remove it before adding it and never registers it
	 * twice on a rebuild. Only the change into FULLOFF locks; other transitions do nothing.
	 */
	private final ChangeListener<PowerStatusEnum> displayOffListener = (obs, was, now) -> {
		if (now == PowerStatusEnum.eDISPLAY_STATE_FULLOFF)
			lockIf(LockWhenEnum.ON_DISPLAY_POWER_OFF);
	};

	@Override
	public void start(Stage stage) {
		this.stage = stage;
		TPSettings settings = TPSettings.getInstance(); // starts the NRC connections
		stage.setScene(new Scene(new StackPane(), 800, 480));
		// A filter on Event.ANY runs before any handler, so every event on the scene, not only
		// touches, counts as activity for the platform.
		stage.getScene().addEventFilter(Event.ANY, e -> TPPlatform.getInstance().screenTouched());
		stage.setOnCloseRequest(e -> doAppClose());
		TPPlatform.getInstance().registerSleepWakeListener(this);
		// With NRCs configured, userDidExit is reused to build and install the panels.
		if (settings.getNrcs().isEmpty())
			showSetup();
		else
			userDidExit();
		stage.show();
	}

	/**
	 * @return a panel per NRC, with a tab per NRC on the left when there are several
	 */
	Parent buildPanel(TPSettings settings) {
		settings.unlinkCallbacks(); // the panels built before
		boolean multiple = settings.getNrcs().size() > 1;
		StackPane root = new StackPane();
		TabPane tabs = new TabPane();
		tabs.setSide(Side.LEFT);
		tabs.setTabMinHeight(70);
		tabs.setMaxWidth(95);
		StackPane.setAlignment(tabs, Pos.TOP_LEFT);
		for (NRCDescriptor nrc : settings.getNrcs()) {
			nrc.uiPane = new MPFullPanelFX(nrc, multiple);
			Tab tab = new Tab();
			// The tab name is read once, not bound, so a later rename shows only after the next
			// rebuild.
			tab.setGraphic(new Label(nrc.getTabNameProp().get()));
			tab.setClosable(false);
			tabs.getTabs().add(tab);
			// With a single NRC the tab pane is not added to the scene, but its tab still drives
			// this panel's visibility.
			nrc.uiPane.visibleProperty().bind(tab.selectedProperty());
			root.getChildren().add(nrc.uiPane);
			nrc.getPowerStateProp().removeListener(displayOffListener);
			nrc.getPowerStateProp().addListener(displayOffListener);
		}
		// The All On and All Off buttons exist only with several NRCs, and each only when its
		// setting is on.
		if (multiple) {
			root.getChildren().add(tabs);
			VBox allButtons = new VBox(10);
			if (settings.useAllOnBut.get())
				allButtons.getChildren().add(allButton("All On", EventIDEnum.eEV_POWER_ON_BUTTON, settings.useAllOnButConf.get(), settings));
			if (settings.useAllOffBut.get())
				allButtons.getChildren().add(allButton("All Off", EventIDEnum.eEV_POWER_OFF_BUTTON, settings.useAllOffButConf.get(), settings));
			Group allCorner = new Group(allButtons);
			StackPane.setAlignment(allCorner, Pos.BOTTOM_LEFT);
			StackPane.setMargin(allCorner, new Insets(0, 0, 80, 0)); // above the Setup button
			root.getChildren().add(allCorner);
		}
		Button setup = new Button("Setup");
		// Rotated to read upward in the narrow left strip.
		setup.setRotate(-90);
		setup.setOnAction(e -> showSetup());
		Group setupCorner = new Group(setup);
		StackPane.setAlignment(setupCorner, Pos.BOTTOM_LEFT);
		root.getChildren().add(setupCorner);
		return root;
	}

	/**
	 * @return a button that sends every connected NRC the key press and release of evID, after a question when confirm is set
	 */
	private Button allButton(String text, EventIDEnum evID, boolean confirm, TPSettings settings) {
		Button button = new Button(text);
		button.setPrefSize(75, 50);
		button.setOnAction(e -> {
			// A closed dialog gives an empty result that counts as CANCEL, so only an explicit OK
			// sends the events.
			if (confirm && new Alert(Alert.AlertType.CONFIRMATION, text + " for every room?").showAndWait()
					.orElse(ButtonType.CANCEL) != ButtonType.OK)
				return;
			for (NRCDescriptor nrc : settings.getNrcs()) {
				StateDeltaThreadClient client = nrc.getNrcDataModel().getStateDeltaThread();
				// An NRC whose connection was never opened has no client and is skipped. Press
				// then release makes a full key tap.
				if (client != null) {
					client.sendEvent(evID, KeyStatusEnum.eEV_PRESS);
					client.sendEvent(evID, KeyStatusEnum.eEV_RELEASE);
				}
			}
		});
		return button;
	}

	private void showSetup() {
		FXMLLoader loader = new FXMLLoader(SettingsUIController.class.getResource("SettingsUI.fxml"));
		// The controller is set here in code, not taken from the FXML file.
		loader.setController(new SettingsUIController(this, false));
		try {
			stage.getScene().setRoot(loader.load());
		} catch (IOException e) {
			// On a load failure the scene keeps its current root.
			logger.error("can't load the setup screen", e);
		}
	}

	@Override
	public void userDidExit() {
		// Builds fresh panels each time; the old ones are dropped along with the old root.
		stage.getScene().setRoot(buildPanel(TPSettings.getInstance()));
	}

	private void lockIf(LockWhenEnum when) {
		TPSettings settings = TPSettings.getInstance();
		// An empty PIN turns locking off completely.
		if (!settings.unlockPin.get().isEmpty() && settings.lockWhen.get() == when)
			KeylockDialog.showPopup(stage, settings.unlockPin.get());
	}

	@Override
	public void sleepWake(boolean sleep) {
		// The callback may come off the FX thread, so the popup is posted with runLater. Waking
		// does nothing.
		if (sleep)
			Platform.runLater(() -> lockIf(LockWhenEnum.ON_SLEEP));
	}

	@Override
	public void doAppClose() {
		// Platform shutdown runs before the JavaFX toolkit exits.
		TPPlatform.getInstance().doExitApp();
		Platform.exit();
	}
}
