package com.elteria.nrcstatedelta.common;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * The LEDs of the panel. Each LED has a position in the NRC's button
 * feedback string (one state character per LED, see FeedBackState); the
 * position follows the key's event id (EventIDEnum), the volume LEDs come
 * after the keys. Positions 0x00 to 0x32 all have an LED, so a full
 * feedback string is 51 characters long.
 */
public enum LedIDEnum {
	eLED_KEY_POWER_ON(0x00),
	eLED_KEY_POWER_TOGGLE(0x01),
	eLED_KEY_POWER_OFF(0x02),
	eLED_KEY_VOLUME_UP(0x03),
	eLED_KEY_VOLUME_DN(0x04),
	eLED_KEY_SCREEN_UP(0x05),
	eLED_KEY_SCREEN_DN(0x06),
	eLED_SPARE_07(0x07),
	eLED_LEGEND_SELECTION_1(0x08),
	eLED_LEGEND_SELECTION_2(0x09),
	eLED_LEGEND_SELECTION_3(0x0A),
	eLED_LEGEND_SELECTION_4(0x0B),
	eLED_LEGEND_SELECTION_5(0x0C),
	eLED_LEGEND_SELECTION_6(0x0D),
	eLED_LEGEND_SELECTION_7(0x0E),
	eLED_LEGEND_SELECTION_8(0x0F),
	eLED_KEY_AUX_1(0x10),
	eLED_KEY_AUX_2(0x11),
	eLED_KEY_AUX_3(0x12),
	eLED_KEY_AUX_4(0x13),
	eLED_KEY_TCM_NW(0x14),
	eLED_KEY_TCM_NE(0x15),
	eLED_KEY_TCM_SW(0x16),
	eLED_KEY_TCM_SE(0x17),
	eLED_KEY_TCM_ADJ_UP(0x18),
	eLED_KEY_TCM_ADJ_RIGHT(0x19),
	eLED_KEY_TCM_ADJ_DOWN(0x1A),
	eLED_KEY_TCM_ADJ_LEFT(0x1B),
	eLED_KEY_TCM_PLAY(0x1C),
	eLED_KEY_TCM_REWIND(0x1D),
	eLED_KEY_TCM_FAST_FWD(0x1E),
	eLED_KEY_TCM_STOP(0x1F),
	eLED_KEY_TCM_PREVIOUS(0x20),
	eLED_KEY_TCM_NEXT(0x21),
	eLED_KEY_TCM_PAUSE(0x22),
	eLED_KEY_TCM_CHNL_UP(0x23),
	eLED_KEY_TCM_CHNL_DN(0x24),
	eLED_KEY_TCM_ENTER(0x25),
	eLED_SPARE_26(0x26),
	eLED_KEY_MODE_SWITCH(0x27),
	// volume bar, lowest first
	eLED_VOLUME_0(0x28),
	eLED_VOLUME_1(0x29),
	eLED_VOLUME_2(0x2A),
	eLED_VOLUME_3(0x2B),
	eLED_VOLUME_4(0x2C),
	eLED_VOLUME_5(0x2D),
	eLED_VOLUME_6(0x2E),
	eLED_VOLUME_7(0x2F),
	eLED_VOLUME_8(0x30),
	eLED_VOLUME_9(0x31),
	eLED_VOLUME_10(0x32);

	/**
	 * the LEDs of the eight selection keys, selection 1 first
	 */
	public static final LedIDEnum[] selectionLEDMap = {
		eLED_LEGEND_SELECTION_1, eLED_LEGEND_SELECTION_2, eLED_LEGEND_SELECTION_3, eLED_LEGEND_SELECTION_4,
		eLED_LEGEND_SELECTION_5, eLED_LEGEND_SELECTION_6, eLED_LEGEND_SELECTION_7, eLED_LEGEND_SELECTION_8 };

	/**
	 * the LEDs of the volume bar, lowest first
	 */
	public static final LedIDEnum[] volumeLEDMap = {
		eLED_VOLUME_0, eLED_VOLUME_1, eLED_VOLUME_2, eLED_VOLUME_3, eLED_VOLUME_4, eLED_VOLUME_5,
		eLED_VOLUME_6, eLED_VOLUME_7, eLED_VOLUME_8, eLED_VOLUME_9, eLED_VOLUME_10 };

	/**
	 * volume LED to its place in volumeLEDMap (0 = lowest)
	 */
	public static final Map<LedIDEnum, Integer> volEnumToLed = new EnumMap<LedIDEnum, Integer>(LedIDEnum.class);

	private static final Map<Integer, LedIDEnum> idxToLed = new HashMap<Integer, LedIDEnum>();

	static {
		for (LedIDEnum led : values()) {
			idxToLed.put(led.idx, led);
		}
		for (int i = 0; i < volumeLEDMap.length; i++) {
			volEnumToLed.put(volumeLEDMap[i], i);
		}
	}

	private final int idx;

	LedIDEnum(int idx) {
		this.idx = idx;
	}

	/**
	 * @return position of this LED in the feedback string
	 */
	public int eventIdx() {
		return idx;
	}

	/**
	 * @param idx position in the feedback string
	 * @return the LED at that position
	 * @throws ParseException when no LED has that position
	 */
	public static LedIDEnum getLEDEnum(int idx) throws ParseException {
		LedIDEnum led = idxToLed.get(idx);
		if (led == null) {
			throw new ParseException("no LED at feedback position " + idx);
		}
		return led;
	}

	/**
	 * @return position of the LED in the feedback string
	 */
	public static int getLEDFromEnum(LedIDEnum led) {
		return led.idx;
	}
}
