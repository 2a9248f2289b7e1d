/*
 * Runs EEpromStructure against an in-memory I2C device built as a dynamic proxy. One test persists
 * a setting and reads it back; the other checks that memory filled with 0xFF is rejected with
 * EEpromFormatException.
 */
package com.elteria.touchpanel.platform.pieeprom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.pi4j.io.i2c.I2CDevice;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class EEpromStructureTest {

	/** an EEPROM over a byte array: read/write (16-bit address, buffer, offset, size) */
	private static I2CDevice eeprom(byte[] mem) {
		return (I2CDevice) Proxy.newProxyInstance(I2CDevice.class.getClassLoader(), new Class<?>[] { I2CDevice.class },
				(proxy, method, args) -> {
					// Every proxied call is treated as a read or a write. A read copies size bytes
					// from mem at addr into the buffer, and a write copies the buffer slice into
					// mem. size is returned as the byte count. A range past the 4096 bytes throws
					// from arraycopy.
					int addr = (Integer) args[0], off = (Integer) args[2], size = (Integer) args[3];
					byte[] buf = (byte[]) args[1];
					if (method.getName().equals("read")) {
						System.arraycopy(mem, addr, buf, off, size);
					} else {
						System.arraycopy(buf, off, mem, addr, size);
					}
					return size;
				});
	}

	private static byte[] blank() {
		byte[] mem = new byte[4096];
		// Every byte is 0xFF, which readEEprom must reject (see blankEepromIsFormatError).
		Arrays.fill(mem, (byte) 0xFF);
		return mem;
	}

	@Test
	public void persistThenReadGivesBackConvergenceThreshold() throws Exception {
		EEpromStructure structure = new EEpromStructure(eeprom(blank()));
		EEpromSettings.getInstance().setConvergenceThreshold(1234);
		structure.persist();
		// Zeroed so that the assertion passes only if readEEprom restores 1234 into the
		// EEpromSettings singleton.
		EEpromSettings.getInstance().setConvergenceThreshold(0);
		structure.readEEprom();
		assertEquals(1234, EEpromSettings.getInstance().getConvergenceThreshold());
	}

	@Test
	public void blankEepromIsFormatError() {
		assertThrows(EEpromFormatException.class, () -> new EEpromStructure(eeprom(blank())).readEEprom());
	}
}
