/*
 * Accesses I2C devices whose local address is sent as two bytes, high byte first, ahead of each
 * transfer. Each operation passes the device and a lambda using the inherited file to
 * runBusLockedDeviceAction. Reads write the address and then read in a separate call, while writes
 * send the address and data in a single write.
 */
package com.pi4j.io.i2c.impl;

import com.pi4j.io.i2c.I2CDevice;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class I2CBus16BitAddrImpl extends I2CBusImpl {

	public I2CBus16BitAddrImpl(int busNumber, String fileName, long lockAquireTimeout, TimeUnit lockAquireTimeoutUnit) {
		super(busNumber, fileName, lockAquireTimeout, lockAquireTimeoutUnit);
	}

	private static final Logger logger = Logger.getLogger(I2CBus16BitAddrImpl.class.getCanonicalName());

	/**
	 * Returns address buffer with address in two bytes.
	 */
	private byte[] deviceAddr16Bit(int addr) {
		// Keeps only the low 16 bits: 0x1234 gives {0x12, 0x34} and 0x12345 gives {0x23, 0x45}.
		return new byte[] { (byte) ((addr >> 8) & 0xFF), (byte) (addr & 0xFF) };
	}

	@Override
	public int readByte(final I2CDevice device, final int localAddress) throws IOException {
		return runBusLockedDeviceAction(device, () -> {
			file.write(deviceAddr16Bit(localAddress));
			return file.readUnsignedByte();
		});
	}

	@Override
	public int readBytes(final I2CDevice device, final int localAddress, final int size, final int offset,
			final byte[] buffer) throws IOException {
		return runBusLockedDeviceAction(device, () -> {
			file.write(deviceAddr16Bit(localAddress));
			return file.read(buffer, offset, size);
		});
	}

	@Override
	public void writeByte(final I2CDevice device, final int localAddress, final byte data) throws IOException {
		runBusLockedDeviceAction(device, () -> {
			byte[] addrBytes = deviceAddr16Bit(localAddress);
			// The two address bytes and the data byte go out in one write call rather than
			// several.
			file.write(new byte[] { addrBytes[0], addrBytes[1], data });
			return null;
		});
	}

	@Override
	public void writeBytes(final I2CDevice device, final int localAddress, final int size, final int offset,
			final byte[] buffer) throws IOException {
		runBusLockedDeviceAction(device, () -> {
			// Two extra slots hold the address, and size bytes from buffer starting at offset fill
			// position 2 onward.
			byte[] buf = new byte[size + 2];
			byte[] addrBytes = deviceAddr16Bit(localAddress);
			buf[0] = addrBytes[0];
			buf[1] = addrBytes[1];
			System.arraycopy(buffer, offset, buf, 2, size);
			file.write(buf);
			return null;
		});
	}
}
