/*
 * Runs the room data model against a helper NRC process launched from stubs/ and against one-shot
 * local servers. startStandIn starts the helper once and reads the address it prints; tests
 * connect through connect, which routes every data-point change into a queue read by next and
 * settledState. Key events are checked by reading the helper's output, a stream shared by all
 * tests and consumed line by line.
 */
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
import com.elteria.nrcstatedelta.webviewhttp.HttpRequestDesc;
import com.elteria.nrcstatedelta.webviewhttp.HttpRequestEnum;
import com.elteria.nrcstatedelta.webviewhttp.HttpRequestObject;
import com.elteria.nrcstatedelta.webviewhttp.HttpResultEnum;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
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
		// Runs the helper source file with this JVM's java launcher; stderr is merged so one
		// reader sees all of its output.
		standIn = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/NrcStandIn.java", "0", "Admin", "secret").redirectErrorStream(true).start();
		standInOut = new BufferedReader(new InputStreamReader(standIn.getInputStream()));
		String line = standInOut.readLine();
		// The first output line must contain the loopback address; the text from there on is what
		// openConnection receives.
		address = line.substring(line.indexOf("127.0.0.1"));
	}

	@AfterAll
	static void stopStandIn() {
		standIn.destroy();
	}

	private static NRCMonitorRoomData connect(String password, BlockingQueue<DataPtDeltaMsg> msgs) {
		NRCMonitorRoomData room = new NRCMonitorRoomData();
		// The room's own handlers become its status and delta listeners, so network input updates
		// its data points, whose changes then reach the queue.
		room.setComStatListener(room::comStatusChg);
		room.setStDeltaListener(room::stateDeltaMessageRcpt);
		room.registerAllListeners(msgs::add);
		room.openConnection(address, "Admin", password);
		return room;
	}

	private static <T> T next(BlockingQueue<DataPtDeltaMsg> msgs, Class<T> type) throws InterruptedException {
		// Each poll waits up to 10 seconds; messages of other types are dropped, and a wait that
		// yields nothing fails the test.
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
		// Skips the helper's other output until it reports a received key event.
		while ((line = standInOut.readLine()) != null && !line.startsWith("rx Kb")) {
		}
		assertEquals("rx Kb 01d", line);
		assertTrue(room.getStateDeltaThread().sendParamEvent(EventIDEnum.eEV_VOLUME_UP, 7));
		while ((line = standInOut.readLine()) != null && !line.startsWith("rx Kb")) {
		}
		assertEquals("rx Kb 0307", line);
		room.closeConnection();
	}

	@Test
	void wrongPasswordEndsInBadAuth() throws Exception {
		BlockingQueue<DataPtDeltaMsg> msgs = new LinkedBlockingQueue<>();
		NRCMonitorRoomData room = connect("wrong", msgs);
		assertEquals(ConnStatusEnum.eBAD_AUTH, settledState(msgs));
		room.closeConnection();
	}

	// a server other than the stand-in: one connection, one reply, then nothing listens on its port
	private static String replyOnce(String reply) throws IOException {
		// Port 0 lets the system pick a free port, bound to loopback only.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (server; Socket s = server.accept()) {
				// Closing the listener right after the first accept refuses every later connection
				// to this port.
				server.close();
				s.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
				// Ending output marks the end of the reply; the input is then drained for up to 2
				// seconds so the client's request is read before the socket closes, with errors
				// and timeouts ignored.
				s.shutdownOutput();
				s.setSoTimeout(2000);
				s.getInputStream().transferTo(OutputStream.nullOutputStream());
			} catch (IOException e) {
			}
		}).start();
		return "127.0.0.1:" + server.getLocalPort();
	}

	@Test
	void networkErrorAfterBusyIsRetried() throws Exception {
		BlockingQueue<DataPtDeltaMsg> msgs = new LinkedBlockingQueue<>();
		NRCMonitorRoomData room = new NRCMonitorRoomData();
		room.setComStatListener(room::comStatusChg);
		room.registerAllListeners(msgs::add);
		room.openConnection(replyOnce("HTTP/1.1 593 Busy\r\nServer: NRC/1.0\r\n\r\n"), "Admin", "secret");
		assertEquals(ConnStatusEnum.eWAIT_RETRY, settledState(msgs));
		// The busy server is gone after one reply, so each restart fails at the network level;
		// restarts repeat until a status message arrives within a second.
		do {
			room.getStateDeltaThread().restartStoppedConnection();
		} while (msgs.poll(1, TimeUnit.SECONDS) == null);
		assertEquals(ConnStatusEnum.eWAIT_RETRY, settledState(msgs));
		room.closeConnection();
	}

	@Test
	void requestToAnotherServerReportsNotAnNRC() throws Exception {
		HttpRequestObject get = new HttpRequestObject(new HttpRequestDesc(HttpRequestEnum.httpGET, "/"),
				"Admin", "secret", replyOnce("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n"), false, true);
		// A plain 200 reply from a server other than the helper must be classified as NotAnNRC.
		assertEquals(HttpResultEnum.NotAnNRC, get.runHttp().getHttpReturnCode());
	}

	@Test
	void newListenerHearsFeedbackBeforePowerState() {
		NRCMonitorRoomData room = new NRCMonitorRoomData();
		// Feeds raw delta messages with no connection, so only parsing and stored state are
		// exercised.
		room.stateDeltaMessageRcpt(new StringBuffer("F0dd1"));
		room.stateDeltaMessageRcpt(new StringBuffer("P00"));
		List<Class<?>> heard = new ArrayList<>();
		// addListener replays each point's current state at once, so the list is filled when
		// registration returns.
		room.registerAllListeners(m -> heard.add(m.getClass()));
		int feedback = heard.indexOf(DataPtButtonFeedback.FeedBackDeltaMsg.class);
		// A missing power message gives indexOf -1, so the comparison fails in that case too.
		assertTrue(feedback >= 0 && feedback < heard.indexOf(DataPtPowerState.PowerStatusDeltaMsg.class));
	}
}
