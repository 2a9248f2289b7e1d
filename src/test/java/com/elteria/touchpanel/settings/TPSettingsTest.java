/*
 * Checks that TPSettings written by persist come back from a fresh getInstance. The check covers
 * flags, numbers, the unlock PIN, the RS-232 matrix parameters, the lock rule, and one NRC entry
 * with its address, credentials, tab name, output and inputs. The singleton is cleared by
 * reflection before each getInstance so the settings must be reloaded, and the JSON file in the
 * working directory is deleted afterwards.
 */
package com.elteria.touchpanel.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.elteria.nrcstatedelta.common.RSCodeParameters;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TPSettingsTest {

	@BeforeAll
	static void startToolkit() {
		try {
			// An IllegalStateException means the toolkit is already started, and it is ignored.
			Platform.startup(() -> {}); // the NRC entry's connection reports its status on the FX thread
		} catch (IllegalStateException alreadyStarted) {
		}
	}

	private static void forgetInstance() throws Exception {
		// Nulls the private static instance field, so the next getInstance builds a new object
		// instead of returning the cached one.
		Field instance = TPSettings.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	void settingsSurviveRestart() throws Exception {
		try {
			forgetInstance();
			TPSettings settings = TPSettings.getInstance();
			settings.useClickSounds.set(false);
			settings.maxBacklightLevel.set(80.5f);
			settings.sleepTimoutSecs.set(60);
			settings.unlockPin.set("1234");
			settings.matrix232Baud.set(RSCodeParameters.BaudRate232.BAUD_115200);
			settings.matrix232Parity.set(RSCodeParameters.Parity232.PARITY_EVEN);
			settings.matrix232NumBits.set(RSCodeParameters.NumBits232.NUM_BITS_7);
			settings.matrix232StopBits.set(RSCodeParameters.StopBits232.STOP_BIT_2);
			settings.lockWhen.set(LockWhenEnum.ON_SLEEP);
			NRCDescriptor nrc = new NRCDescriptor();
			nrc.getAddrProp().set("127.0.0.1:1");
			nrc.getUidProp().set("tech");
			nrc.getPwordProp().set("secret");
			nrc.getTabNameProp().set("Room 2");
			nrc.getOutputProp().set(3);
			// Only input 5 is set. Input 0 is checked below to stay INPUT_UNUSED after the round
			// trip.
			nrc.getInputProp(5).set(7);
			settings.getNrcs().add(nrc);
			settings.persist();

			forgetInstance();
			TPSettings restored = TPSettings.getInstance();
			assertNotSame(settings, restored);
			assertFalse(restored.useClickSounds.get());
			// 80.5 is exact in float, so plain equality holds.
			assertEquals(80.5f, restored.maxBacklightLevel.get());
			assertEquals(60, restored.sleepTimoutSecs.get());
			assertEquals("1234", restored.unlockPin.get());
			assertEquals(RSCodeParameters.BaudRate232.BAUD_115200, restored.matrix232Baud.get());
			assertEquals(RSCodeParameters.Parity232.PARITY_EVEN, restored.matrix232Parity.get());
			assertEquals(RSCodeParameters.NumBits232.NUM_BITS_7, restored.matrix232NumBits.get());
			assertEquals(RSCodeParameters.StopBits232.STOP_BIT_2, restored.matrix232StopBits.get());
			assertEquals(LockWhenEnum.ON_SLEEP, restored.lockWhen.get());
			assertEquals(1, restored.getNrcs().size());
			NRCDescriptor restoredNrc = restored.getNrcs().get(0);
			// The restored entry's connection is closed right after loading, before its fields are
			// checked.
			restoredNrc.getNrcDataModel().closeConnection();
			assertEquals("127.0.0.1:1", restoredNrc.getAddrProp().get());
			assertEquals("tech", restoredNrc.getUidProp().get());
			assertEquals("secret", restoredNrc.getPwordProp().get());
			assertEquals("Room 2", restoredNrc.getTabNameProp().get());
			assertEquals(3, restoredNrc.getOutputProp().get());
			assertEquals(7, restoredNrc.getInputProp(5).get());
			assertEquals(NRCDescriptor.INPUT_UNUSED, restoredNrc.getInputProp(0).get());
		} finally {
			// Removes ./TPSettings.json even on failure, and clears the singleton again so later
			// tests do not start from this state.
			Files.deleteIfExists(Paths.get("./TPSettings.json"));
			forgetInstance();
		}
	}
}
