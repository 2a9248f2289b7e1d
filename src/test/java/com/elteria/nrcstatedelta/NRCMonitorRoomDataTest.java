package com.elteria.nrcstatedelta;

import static org.junit.jupiter.api.Assertions.*;

import com.elteria.nrcstatedelta.common.ConnStatusEnum;
import com.elteria.nrcstatedelta.common.EventIDEnum;
import com.elteria.nrcstatedelta.common.KeyStatusEnum;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;
import com.elteria.nrcstatedelta.msgImpl.DataPtButtonFeedback;
import com.elteria.nrcstatedelta.msgImpl.DataPtComStatus;
import com.elteria.nrcstatedelta.msgImpl.DataPtLabels;
import com.elteria.nrcstatedelta.msgImpl.DataPtPowerState;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Pairs the room data model with the NRC stand-in from stubs/ on 127.0.0.1.
 */
@Timeout(60)
class NRCMonitorRoomDataTest {

	private static Process standIn;
	private static BufferedReader standInOut;
	private static String address;

	@BeforeAll
	static void startStandIn() throws Exception {
		standIn = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/NrcStandIn.java", "0", "Admin", "secret").redirectErrorStream(true).start();
		standInOut = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
		String line = standInOut.readLine();
		address = line.substring(line.indexOf("127.0.0.1"));
	}

	@AfterAll
	static void stopStandIn() {
		standIn.destroy();
	}

	private static NRCMonitorRoomData connect(String password, BlockingQueue<DataPtDeltaMsg> msgs) {
		NRCMonitorRoomData room = new NRCMonitorRoomData();
		room.setComStatListener(room::comStatusChg);
		room.setStDeltaListener(room::stateDeltaMessageRcpt);
		room.registerAllListeners(msgs::add);
		room.openConnection(address, "Admin", password);
		return room;
	}

	private static <T> T next(BlockingQueue<DataPtDeltaMsg> msgs, Class<T> type) throws InterruptedException {
		for (DataPtDeltaMsg m; (m = msgs.poll(10, TimeUnit.SECONDS)) != null; ) {
			if (type.isInstance(m)) {
				return type.cast(m);
			}
		}
		return fail("no " + type.getSimpleName());
	}

	private static ConnStatusEnum settledState(BlockingQueue<DataPtDeltaMsg> msgs) throws InterruptedException {
		ConnStatusEnum st;
		do {
			st = next(msgs, DataPtComStatus.ConnStatusDeltaMsg.class).getValue().getState();
		} while (st == ConnStatusEnum.eAQUIRING);
		return st;
	}

	@Test
	void pairsReceivesStateAndSendsKeyEvents() throws Exception {
		BlockingQueue<DataPtDeltaMsg> msgs = new LinkedBlockingQueue<>();
		NRCMonitorRoomData room = connect("secret", msgs);
		assertEquals(ConnStatusEnum.eCONNECTED, settledState(msgs));
		assertNotNull(next(msgs, DataPtLabels.LabelsDeltaMsg.class).getLabelText());
		assertNotNull(next(msgs, DataPtPowerState.PowerStatusDeltaMsg.class).getValue());

		assertTrue(room.getStateDeltaThread().sendEvent(EventIDEnum.eEV_POWER_TOGGLE, KeyStatusEnum.eEV_PRESS));
		String line;
		while ((line = standInOut.readLine()) != null && !line.startsWith("rx Kb")) {
		}
		assertEquals("rx Kb 01d", line);
		room.closeConnection();
	}

	@Test
	void wrongPasswordEndsInBadAuth() throws Exception {
		BlockingQueue<DataPtDeltaMsg> msgs = new LinkedBlockingQueue<>();
		NRCMonitorRoomData room = connect("wrong", msgs);
		assertEquals(ConnStatusEnum.eBAD_AUTH, settledState(msgs));
		room.closeConnection();
	}

	@Test
	void newListenerHearsFeedbackBeforePowerState() {
		NRCMonitorRoomData room = new NRCMonitorRoomData();
		room.stateDeltaMessageRcpt(new StringBuffer("F0dd1"));
		room.stateDeltaMessageRcpt(new StringBuffer("P00"));
		List<Class<?>> heard = new ArrayList<>();
		room.registerAllListeners(m -> heard.add(m.getClass()));
		int feedback = heard.indexOf(DataPtButtonFeedback.FeedBackDeltaMsg.class);
		assertTrue(feedback >= 0 && feedback < heard.indexOf(DataPtPowerState.PowerStatusDeltaMsg.class));
	}
}
