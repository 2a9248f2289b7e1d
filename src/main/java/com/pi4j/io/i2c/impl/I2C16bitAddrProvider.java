/*
 * Supplies an I2C bus for a bus number after checking that the bus appears under
 * /sys/bus/i2c/devices and that its /dev node exists and is readable and writable. If any check
 * fails it throws UnsupportedBusNumberException. The bus is built on the canonical device path
 * with the caller's lock timeout and is opened before it is returned.
 */
package com.pi4j.io.i2c.impl;

import com.pi4j.io.i2c.I2CBus;
import com.pi4j.io.i2c.I2CFactory;
import com.pi4j.io.i2c.I2CFactoryProvider;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class I2C16bitAddrProvider implements I2CFactoryProvider {

	@Override
	public I2CBus getBus(int busNumber, long lockAquireTimeout, TimeUnit lockAquireTimeoutUnit)
			throws IOException, I2CFactory.UnsupportedBusNumberException {
		// Check if bus exists
		File i2cDevice = new File("/sys/bus/i2c/devices/" + "i2c-" + busNumber);
		if (!i2cDevice.exists() || !i2cDevice.isDirectory()) {
			throw new I2CFactory.UnsupportedBusNumberException();
		}
		File i2cDeviceFile = new File("/dev/i2c-" + busNumber);
		if (!i2cDeviceFile.exists() || !i2cDeviceFile.canRead() || !i2cDeviceFile.canWrite()) {
			throw new I2CFactory.UnsupportedBusNumberException();
		}

		I2CBus16BitAddrImpl i2cBusImpl = new I2CBus16BitAddrImpl(busNumber, i2cDeviceFile.getCanonicalPath(),
				lockAquireTimeout, lockAquireTimeoutUnit);
		i2cBusImpl.open();
		return i2cBusImpl;
	}
}
