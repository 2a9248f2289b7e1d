package com.elteria.nrcstatedelta.msgImpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elteria.nrcstatedelta.common.DataPointParent;
import com.elteria.nrcstatedelta.common.FeedBackState;
import com.elteria.nrcstatedelta.common.LedIDEnum;
import com.elteria.nrcstatedelta.common.ParseException;
import com.elteria.nrcstatedelta.common.PowerStatusEnum;
import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules the data points carry: a change fires one message of the data
 * point's own delta class, a repeat fires nothing, a late listener gets the
 * current state, a bad payload throws ParseException.
 */
class DataPtRulesTest {

	private static List<DataPtDeltaMsg> listen(DataPt dp) {
		List<DataPtDeltaMsg> got = new ArrayList<DataPtDeltaMsg>();
		dp.addListener(got::add);
		return got;
	}

	private static void assertChangeFiresOnce(DataPt dp, String first, String second) throws ParseException {
		List<DataPtDeltaMsg> got = listen(dp);
		assertEquals(0, got.size(), "nothing known yet, nothing handed over");
		dp.parseMessage(0, first);
		dp.parseMessage(0, first);
		assertEquals(1, got.size(), "repeat must not fire");
		assertSame(dp.getDeltaMsgClass(), got.get(0).getClass());
		assertSame(dp, got.get(0).getSourceDataPt());
		dp.parseMessage(0, second);
		assertEquals(2, got.size());
		assertSame(dp.getDeltaMsgClass(), got.get(1).getClass());
	}

	@Test
	void changeFiresOneMessageOfOwnClassRepeatFiresNothing() throws ParseException {
		assertChangeFiresOnce(new DataPtRoomName(), "Room 101", "Room 102");
		assertChangeFiresOnce(new DataPtPowerState(), "0", "3");
		assertChangeFiresOnce(new DataPtRelockOnOff(), "Y", "N");
		assertChangeFiresOnce(new DataPtLastResetHrs(), "12.5", "13");
		assertChangeFiresOnce(new DataPtSystemTime(), "5F5E1000", "5F5E1001");

		DataPtVolLevel vol = new DataPtVolLevel();
		List<DataPtDeltaMsg> got = listen(vol);
		vol.setValue(4);
		vol.setValue(4);
		assertEquals(1, got.size());
		assertEquals(4, ((DataPtVolLevel.DataPtVolLevelDeltaMsg) got.get(0)).getValue());
	}

	@Test
	void lateListenerGetsCurrentStateAtOnce() throws ParseException {
		DataPtRoomName room = new DataPtRoomName();
		room.parseMessage(0, "Lecture Hall");
		List<DataPtDeltaMsg> got = listen(room);
		assertEquals(1, got.size());
		assertEquals("Lecture Hall", ((DataPtRoomName.DataPtRoomNameDeltaMsg) got.get(0)).getValue());

		DataPtPowerState power = new DataPtPowerState();
		power.parseMessage(0, String.valueOf(PowerStatusEnum.eDISPLAY_STATE_WARM_NO_COM.getMsgCode()));
		got = listen(power);
		assertEquals(PowerStatusEnum.eDISPLAY_STATE_WARM_NO_COM,
				((DataPtPowerState.PowerStatusDeltaMsg) got.get(0)).getValue());
	}

	@Test
	void badPayloadThrows() {
		assertThrows(ParseException.class, () -> new DataPtPowerState().parseMessage(0, "x"));
		assertThrows(ParseException.class, () -> new DataPtLabels().parseMessage(99, "label"));
		assertThrows(ParseException.class, () -> new DataPtRelockOnOff().parseMessage(0, "maybe"));
		assertThrows(ParseException.class, () -> new DataPtButtonFeedback().parseMessage(0, "00z0"));
		// one character past the last LED
		char[] tooLong = new char[LedIDEnum.eLED_VOLUME_10.eventIdx() + 2];
		Arrays.fill(tooLong, '0');
		assertThrows(ParseException.class, () -> new DataPtButtonFeedback().parseMessage(0, new String(tooLong)));
	}

	@Test
	void rs232ReadsTwoHexDigitsOfNodeAndPort() throws ParseException {
		DataPtRS232Msg rs = new DataPtRS232Msg();
		List<DataPtDeltaMsg> got = listen(rs);
		rs.parseMessage(0, "1A0B\u0001\u00FF");
		assertEquals(0x1A, rs.getNode());
		assertEquals(0x0B, rs.getPort());
		assertEquals("\u0001\u00FF", rs.getBytes().toString());
		DataPtRS232Msg.DataPtRS232MsgDeltaMsg msg = (DataPtRS232Msg.DataPtRS232MsgDeltaMsg) got.get(0);
		assertEquals("1A0B:01 FF ", msg.toString());
	}

	@Test
	void feedbackLightsSelectionAndSetsSelectionAndVolume() throws ParseException {
		DataPtCurSelection sel = new DataPtCurSelection();
		DataPtVolLevel vol = new DataPtVolLevel();
		DataPtButtonFeedback fb = new DataPtButtonFeedback();
		fb.setParentObject(new DataPointParent() {
			@Override
			public <C extends DataPt> C getDataPoint(Class<C> type) {
				return type.cast(type == DataPtCurSelection.class ? sel : type == DataPtVolLevel.class ? vol : null);
			}

			@Override
			public String getHostName() {
				return "test";
			}
		});
		List<DataPtDeltaMsg> got = listen(fb);
		List<DataPtDeltaMsg> selGot = listen(sel);

		char[] leds = new char[LedIDEnum.eLED_VOLUME_10.eventIdx() + 1];
		Arrays.fill(leds, '0');
		leds[LedIDEnum.eLED_LEGEND_SELECTION_3.eventIdx()] = '1';
		for (int i = 0; i <= 4; i++) {
			leds[LedIDEnum.volumeLEDMap[i].eventIdx()] = '1';
		}
		fb.parseMessage(0, new String(leds));

		assertEquals(FeedBackState.eFEEDBACK_FULLON, fb.getFeedbackState(LedIDEnum.eLED_LEGEND_SELECTION_3));
		assertEquals(FeedBackState.eFEEDBACK_OFF, fb.getFeedbackState(LedIDEnum.eLED_LEGEND_SELECTION_1));
		assertEquals(2, sel.getValue());
		assertEquals(4, vol.getValue());
		assertEquals(1, got.size());
		DataPtButtonFeedback.FeedBackDeltaMsg msg = (DataPtButtonFeedback.FeedBackDeltaMsg) got.get(0);
		assertEquals(leds.length, msg.size());
		assertTrue(msg.getFeedBackDeltaMsg().stream().anyMatch(d ->
				d.getKeyID() == LedIDEnum.eLED_LEGEND_SELECTION_3 && d.getState() == FeedBackState.eFEEDBACK_FULLON));
		assertEquals(1, selGot.size());

		fb.parseMessage(0, new String(leds));
		assertEquals(1, got.size(), "same feedback string fires nothing");
		assertEquals(1, selGot.size());

		// a late listener gets every LED received so far, and nothing else
		List<DataPtDeltaMsg> late = listen(fb);
		assertEquals(leds.length, ((DataPtButtonFeedback.FeedBackDeltaMsg) late.get(0)).size());
	}
}
