/*
 * Drives TPApplication through onFx, which the JUnit thread calls and then blocks on. The tests
 * build the panel for two NRC entries, press All On against a separate NRC server process and
 * count the key presses it logs, and swap a button's image. They also measure a circle legend's
 * bounds and check that display power-off raises the unlock popup only when a PIN is set.
 */
package com.elteria.touchpanel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elteria.nrcstatedelta.common.PowerStatusEnum;
import com.elteria.touchpanel.controlUI.MPImageButtonFX;
import com.elteria.touchpanel.controlUI.ScalableShapeFactoryFX;
import com.elteria.touchpanel.settings.LockWhenEnum;
import com.elteria.touchpanel.settings.NRCDescriptor;
import com.elteria.touchpanel.settings.TPSettings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.geometry.BoundingBox;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TabPane;
import javafx.scene.image.ImageView;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class TPApplicationTest {

	@BeforeAll
	static void startFx() {
		try {
			// startup throws IllegalStateException when the toolkit is already running in this
			// JVM, and that is ignored. Implicit exit is turned off so that closing a stage does
			// not shut the toolkit down for later tests.
			Platform.startup(() -> Platform.setImplicitExit(false));
		} catch (IllegalStateException alreadyStarted) {
		}
	}

	/**
	 * Runs the callable on the FX thread and waits for its result. An exception inside it comes
	 * back as ExecutionException, and more than 10 seconds gives TimeoutException, so a stuck FX
	 * thread fails the test.
	 */
	private static <T> T onFx(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<>(c);
		Platform.runLater(task);
		return task.get(10, TimeUnit.SECONDS);
	}

	private static TPSettings twoNrcs() {
		TPSettings settings = new TPSettings();
		settings.getNrcs().add(new NRCDescriptor());
		settings.getNrcs().add(new NRCDescriptor());
		return settings;
	}

	@Test
	void buildsAPanelPerNrc() throws Exception {
		TPSettings settings = twoNrcs();
		Parent root = onFx(() -> new TPApplication().buildPanel(settings));
		for (NRCDescriptor nrc : settings.getNrcs()) {
			assertSame(nrc, nrc.uiPane.getNrcDesc());
			assertTrue(root.getChildrenUnmodifiable().contains(nrc.uiPane));
		}
		// lookup returns the first node with the tab-pane style class. Two NRC entries must give
		// two tabs.
		assertEquals(2, ((TabPane) root.lookup(".tab-pane")).getTabs().size());
	}

	@Test
	@Timeout(60)
	void allOnButtonSendsPowerOnToEachNrc() throws Exception {
		TPSettings settings = twoNrcs();
		// Starts stubs/NrcStandIn.java with this JVM's java launcher. Port 0 lets it pick a free
		// port, and Admin/secret are the credentials it checks. stderr is merged into stdout so a
		// single reader sees both.
		Process standIn = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/NrcStandIn.java", "0", "Admin", "secret").redirectErrorStream(true).start();
		try {
			BufferedReader standInOut = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
			String line = standInOut.readLine();
			// Set before buildPanel. The panel is then expected to have an All On button but no
			// All Off button.
			settings.useAllOnBut.set(true);
			for (NRCDescriptor nrc : settings.getNrcs()) {
				nrc.getAddrProp().set(line.substring(line.indexOf("127.0.0.1")));
				nrc.getPwordProp().set("secret");
				nrc.startConnection();
			}
			Parent root = onFx(() -> new TPApplication().buildPanel(settings));
			assertTrue(root.lookupAll(".button").stream().noneMatch(b -> "All Off".equals(((Button) b).getText())));
			Button allOn = root.lookupAll(".button").stream().map(Button.class::cast).filter(b -> "All On".equals(b.getText())).findFirst().get();
			// Polls on the FX thread until each NRC has reported a power state, so the press is
			// sent only after both streams have delivered data. The 60-second timeout bounds this
			// wait.
			for (NRCDescriptor nrc : settings.getNrcs())
				while (onFx(() -> nrc.getPowerStateProp().get()) == null)
					Thread.sleep(100);
			onFx(() -> {
				allOn.fire();
				return null;
			});
			// The server prints "rx Kb 00d" for each key message with event 00 and state d. Two
			// such lines mean both NRCs sent Power On. A null readLine means the process's output
			// has ended.
			int powerOnPresses = 0;
			while (powerOnPresses < 2 && (line = standInOut.readLine()) != null)
				if (line.equals("rx Kb 00d"))
					powerOnPresses++;
			assertEquals(2, powerOnPresses);
		} finally {
			// Closes both connections before the process is destroyed, even when an assertion has
			// failed.
			settings.getNrcs().forEach(nrc -> nrc.getNrcDataModel().closeConnection());
			standIn.destroy();
		}
	}

	@Test
	void buttonShowsTheImagesOfItsNewName() throws Exception {
		// The image is taken before and after setImageName. Renaming must replace the ImageView's
		// image, so the two references differ.
		Object[] images = onFx(() -> {
			MPImageButtonFX button = new MPImageButtonFX("round_on", 1f);
			ImageView iv = (ImageView) button.getChildren().get(0);
			Object onImage = iv.getImage();
			button.setImageName("round_off");
			return new Object[] {onImage, iv.getImage()};
		});
		assertNotSame(images[0], images[1]);
	}

	@Test
	void circleLegendFillsItsBox() {
		// A circle legend built for a 100 by 100 box must have local bounds from exactly 0,0 to
		// 100,100.
		assertEquals(new BoundingBox(0, 0, 100, 100), ScalableShapeFactoryFX.createShapePath(ScalableShapeFactoryFX.ShapesE.eCIRC_IND)
				.constructShapes(100, 100)[0].getBoundsInLocal());
	}

	@Test
	void displayOffLocksOnlyWithAPin() throws Exception {
		// lockWhen and unlockPin are set on the TPSettings singleton, while the panel is built
		// from the local twoNrcs settings.
		TPSettings.getInstance().lockWhen.set(LockWhenEnum.ON_DISPLAY_POWER_OFF);
		TPSettings settings = twoNrcs();
		NRCDescriptor nrc = settings.getNrcs().get(1);
		TPApplication app = new TPApplication();
		onFx(() -> {
			app.stage = new Stage();
			app.stage.setScene(new Scene(app.buildPanel(settings)));
			app.stage.show();
			return null;
		});
		TPSettings.getInstance().unlockPin.set("");
		// With an empty PIN the off transition must leave no popup showing. With 1234 it must show
		// one.
		assertFalse(onFx(() -> displayOff(nrc)));
		TPSettings.getInstance().unlockPin.set("1234");
		assertTrue(onFx(() -> displayOff(nrc)));
		onFx(() -> {
			// Removes the lock popup and closes the stage so no window outlives the test.
			KeylockDialog.dismissPopup();
			app.stage.close();
			return null;
		});
	}

	/**
	 * Sets full on and then full off, so the property sees a change into off even if it already
	 * held off. Returns whether any Popup window is showing afterwards.
	 */
	private static boolean displayOff(NRCDescriptor nrc) {
		nrc.getPowerStateProp().set(PowerStatusEnum.eDISPLAY_STATE_FULLON);
		nrc.getPowerStateProp().set(PowerStatusEnum.eDISPLAY_STATE_FULLOFF);
		return Window.getWindows().stream().anyMatch(w -> w instanceof Popup && w.isShowing());
	}
}
