/*
 * Loads SettingsUI.fxml with a SettingsUIController on the JavaFX thread, then adds and applies an
 * NRC entry. The tests check that the entry is saved to TPSettings.json and that a matrix test
 * button with an empty input field sends no command while one with an input does. They also check
 * that replacing a network interface clears the address shown.
 */
package com.elteria.touchpanel.setupUI;

import static org.junit.jupiter.api.Assertions.*;

import com.elteria.touchpanel.platform.NicDescriptor;
import com.elteria.touchpanel.settings.NRCDescriptor;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Loads the setup view with its controller (headless, Monocle); NRC entries point at a port nothing listens on.
 */
class SettingsUIControllerTest {

	@BeforeAll
	static void startFx() {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException alreadyStarted) {
		}
	}

	@AfterAll
	static void deleteSettings() throws Exception {
		Files.deleteIfExists(Paths.get("TPSettings.json"));
	}

	/**
	 * Runs the callable on the FX thread and waits up to 10 seconds for it. Controls are touched
	 * only inside it.
	 */
	private static <T> T fx(Callable<T> c) throws Exception {
		FutureTask<T> task = new FutureTask<>(c);
		Platform.runLater(task);
		return task.get(10, TimeUnit.SECONDS);
	}

	private static String deadAddress() throws Exception {
		// Binds a free port and closes it again, so nothing listens at the returned address unless
		// another process takes the port in the meantime.
		try (ServerSocket s = new ServerSocket(0)) {
			return "127.0.0.1:" + s.getLocalPort();
		}
	}

	/** loads the view, adds an NRC entry and applies the given address and tab name */
	private static SettingsUIController loadAndApply(String addr, String tabName) throws Exception {
		return fx(() -> {
			FXMLLoader loader = new FXMLLoader(SettingsUIController.class.getResource("SettingsUI.fxml"));
			// The controller is set before load, so the FXML fields are injected into this
			// instance and the test can fire its controls.
			SettingsUIController c = new SettingsUIController(() -> {}, false);
			loader.setController(c);
			loader.load();
			c.nrcAdd.fire();
			c.nrcAddress.setText(addr);
			c.nrcTabName.setText(tabName);
			// Apply is fired after the address and tab name are filled in. appliedEntryIsSaved
			// expects this to write TPSettings.json.
			c.nrcApplyChangesBut.fire();
			return c;
		});
	}

	@Test
	void appliedEntryIsSaved() throws Exception {
		String addr = deadAddress();
		loadAndApply(addr, "Room 12");
		// The file is read right after apply. Each assertion passes the whole JSON as its message,
		// so a failure shows the file.
		String json = Files.readString(Paths.get("TPSettings.json"));
		assertTrue(json.contains(addr), json);
		assertTrue(json.contains("Room 12"), json);
	}

	@Test
	void testButtonWithUnsetInputSendsNothing() throws Exception {
		SettingsUIController c = loadAndApply(deadAddress(), "Matrix");
		String[] sent = fx(() -> {
			// The entry just applied is still selected in the NRC table. It is chosen as both the
			// control NRC and the matrix NRC.
			NRCDescriptor nrc = c.nrcTableView.getSelectionModel().getSelectedItem();
			c.cbControlNRC.getSelectionModel().select(nrc);
			c.nrcTableViewMatrix.getSelectionModel().select(nrc);
			c.cbMatrixModel.getSelectionModel().select(0);
			// Input 1 is left empty, so button 1 must leave the output empty or null. Input 2
			// holds 2, so button 2 must fill the output.
			c.tfInput1.setText("");
			c.tfInput2.setText("2");
			c.butMatrixSel1.fire();
			String unset = c.txtMatrixCmdOut.getText();
			c.butMatrixSel2.fire();
			return new String[] {unset, c.txtMatrixCmdOut.getText()};
		});
		assertTrue(sent[0] == null || sent[0].isEmpty(), sent[0]);
		assertFalse(sent[1] == null || sent[1].isEmpty(), "a set input sends its command");
	}

	@Test
	void replacedInterfaceLeavesNoStaleValues() throws Exception {
		SettingsUIController c = loadAndApply(deadAddress(), "Network");
		NicDescriptor eth0 = new NicDescriptor("eth0");
		eth0.addInet4Addr("10.0.0.5");
		// The label is read through fx, which runs after any tasks these calls queued with
		// runLater, because runLater tasks run in order.
		c.nicsAdded(new ArrayList<>(List.of(eth0)));
		assertEquals("10.0.0.5", fx(() -> c.curAddrLabel.getText()));
		// The new eth0 descriptor has no address, so the label must become empty.
		c.nicsUpdated(new ArrayList<>(List.of(new NicDescriptor("eth0")))); // replaces the selected entry
		assertEquals("", fx(() -> c.curAddrLabel.getText()));
	}
}
