package com.elteria.touchpanel.platform.pieeprom;

import com.elteria.touchpanel.platform.PiHatEeprom;
import com.pi4j.io.i2c.I2CDevice;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The HAT EEPROM image (little-endian): the HAT header, then one custom atom holding the
 * settings, closed by its CRC-16. 26 bytes from address 0, within one EEPROM page.
 */
public class EEpromStructure {

	private static final int SIGNATURE = 0x69502D52; // "R-Pi"
	private static final int DATA_SIZE = 4; // convergence threshold
	private static final int DATA_START = PiHatEeprom.HEADER_SIZE + PiHatEeprom.ATOM_SIZE - PiHatEeprom.CRC_SIZE;
	private static final int CRC_START = DATA_START + DATA_SIZE;
	private static final int IMAGE_SIZE = CRC_START + PiHatEeprom.CRC_SIZE;

	private final I2CDevice device;

	public EEpromStructure(I2CDevice device) {
		this.device = device;
	}

	public void readEEprom() throws IOException, EEpromFormatException {
		byte[] image = new byte[IMAGE_SIZE];
		device.read(0, image, 0, IMAGE_SIZE);
		ByteBuffer buf = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN);
		if (buf.getInt(0) != SIGNATURE || buf.get(4) != PiHatEeprom.FORMAT_VERSION
				|| buf.getShort(PiHatEeprom.HEADER_SIZE) != PiHatEeprom.ATOM_CUSTOM_TYPE
				|| (buf.getShort(CRC_START) & 0xFFFF) != crc16(image, PiHatEeprom.HEADER_SIZE, CRC_START)) {
			throw new EEpromFormatException("no settings atom in the HAT EEPROM");
		}
		EEpromSettings.getInstance().setConvergenceThreshold(buf.getInt(DATA_START));
	}

	public void persist() throws IOException {
		ByteBuffer buf = ByteBuffer.allocate(IMAGE_SIZE).order(ByteOrder.LITTLE_ENDIAN);
		// header: signature, version, reserved, atom count, image length
		buf.putInt(SIGNATURE).put((byte) PiHatEeprom.FORMAT_VERSION).put((byte) 0).putShort((short) 1).putInt(IMAGE_SIZE);
		// atom: type, number, data length with crc, data
		buf.putShort((short) PiHatEeprom.ATOM_CUSTOM_TYPE).putShort((short) 0).putInt(DATA_SIZE + PiHatEeprom.CRC_SIZE);
		buf.putInt(EEpromSettings.getInstance().getConvergenceThreshold());
		buf.putShort((short) crc16(buf.array(), PiHatEeprom.HEADER_SIZE, CRC_START));
		device.write(0, buf.array(), 0, IMAGE_SIZE);
	}

	/** the HAT format's CRC-16 (CRC16 polynomial, bits reflected, as eepmake computes it) */
	private static int crc16(byte[] data, int from, int to) {
		int poly = Integer.reverse(PiHatEeprom.CRC16) >>> 16;
		int crc = 0;
		for (int i = from; i < to; i++) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ poly : crc >>> 1;
			}
		}
		return crc;
	}
}
