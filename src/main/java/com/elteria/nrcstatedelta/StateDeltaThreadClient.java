/*
 * Runs a background thread that keeps one authenticated webview socket open to an NRC device. It
 * reads length-framed messages from that socket and passes each to a message listener, while
 * public send methods write framed commands on the same socket from other threads. Each pass of
 * run() opens the connection through HttpRequestObject and turns every failing return code into an
 * exception. The catch blocks then report a state through fireComStateChg, which also sets the
 * retry delay. Between attempts the thread waits on a small queue of RestartAction objects filled
 * by restartStoppedConnection, cancelRetryTimer, shutdownRetryTimer and setCredentials.
 */
package com.elteria.nrcstatedelta;

import com.elteria.nrcstatedelta.common.CfgFileNRC1142;
import com.elteria.nrcstatedelta.common.ConnState;
import com.elteria.nrcstatedelta.common.ConnStatusEnum;
import com.elteria.nrcstatedelta.common.EventIDEnum;
import com.elteria.nrcstatedelta.common.FormatUtils;
import com.elteria.nrcstatedelta.common.KeyStatusEnum;
import com.elteria.nrcstatedelta.common.NRCCommunicationException;
import com.elteria.nrcstatedelta.common.NRCCommunicationException.NRCExceptionType;
import com.elteria.nrcstatedelta.webviewhttp.HttpRequestDesc;
import com.elteria.nrcstatedelta.webviewhttp.HttpRequestEnum;
import com.elteria.nrcstatedelta.webviewhttp.HttpRequestObject;
import com.elteria.nrcstatedelta.webviewhttp.HttpResultEnum;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance serves one host; the send methods return false until run() has had a connection
 * accepted.
 */
public class StateDeltaThreadClient extends Thread {

	private static final String kWebviewURI = "/webview";

	private HttpRequestObject httpReqObj = null;

	/**
	 * Passed into the HttpRequestDesc built for every connection attempt in run().
	 */
	private static final String kNrcPostDataMessage = "Key: data\r\n";

	// Time between transmissions of keep alive packets from us to the
	// NRC
	private static final int kKeepAliveInterval = 15000;

	/**
	 * Connect timeout in milliseconds for each attempt, much shorter than the keep-alive interval.
	 */
	private static final int kInitConnectionTimeout = 5000;

	private final Logger logger = LoggerFactory
			.getLogger(StateDeltaThreadClient.class);

	private String fNRCHost = null;

	private String fUserId = null;

	private String fPassword = null;

	// used to send commands and updates to NRC
	private BufferedOutputStream fWriter = null;

	/**
	 * Every write to fWriter and every reassignment of it happens inside
	 * synchronized(fWriterLock), so one caller's frame is never interleaved with another's or with
	 * run() swapping the stream.
	 */
	private final String fWriterLock = "lock"; // used to guard the fWriter
	// stream.

	private BufferedInputStream fReader = null;

	/**
	 * Set when a connection is accepted and cleared after a failed or closed attempt; null or
	 * closed makes every send fail.
	 */
	private Socket fStateDeltaSocket = null;

	/**
	 * Set only by closeConnection; run() checks it before each attempt and again after each
	 * failure, to leave its loop.
	 */
	private boolean fUserRequestsClose = false;

	/**
	 * Delay in seconds for the next retry wait, set by fireComStateChg: 10 for network failures,
	 * 60 when connections are exhausted.
	 */
	private int fRetrySeconds = 0;

	/**
	 * Remaining network retries, counted down by fireComStateChg from 1000.
	 */
	private int fRetryTimes = 0;

	/**
	 * When null, no retry is scheduled and run() waits the long fixed time for a RestartAction
	 * instead of fRetrySeconds.
	 */
	private RetryStrategy fRetryStrategy = null;

	private enum RetryStrategy {
		eRETRY_NETWORK, eRETRY_OCCUPIED,
	}

	/**
	 * Last state reported; cancelRetryTimer reuses its description.
	 */
	private ConnState currentConnState;

	// when set, further NRC firmware blocks are refused
	private boolean fNRCFirmwareHalt = false;

	private StateDeltaMsgListener fMsgListener;

	private StateDeltaComStatusListener fComListener;

	/**
	 * run() replaces this with a new two-slot queue at the start of each retry wait and sets it to
	 * null afterwards. Commands queued outside a wait are therefore dropped or discarded.
	 */
	private BlockingQueue<RestartAction> opQueue = new ArrayBlockingQueue<RestartAction>(
			5);

	/**
	 * Guards the replacement of opQueue against queueRestartConnectionCmd putting into it.
	 */
	private String opQueueLock = "lock";

	/**
	 * Only stores the settings and names the thread; no connection is made until run() executes.
	 */
	public StateDeltaThreadClient(String stateDeltaHost, String userID,
								  String password, StateDeltaMsgListener msgListener,
								  StateDeltaComStatusListener comListener) {

		setName("StDelta:" + stateDeltaHost);
		fNRCHost = stateDeltaHost;
		fUserId = userID;
		fPassword = password;
		fMsgListener = msgListener;
		fComListener = comListener;
	}

	/**
	 * Null until run() has created the first HttpRequestObject; afterwards it reflects the most
	 * recent connection attempt.
	 */
	public String getRoomName() {
		return (httpReqObj == null ? null : httpReqObj.getNRCRoomName());
	}

	public String getSerialNum() {
		return (httpReqObj == null ? null : httpReqObj.getNRCSerialNum());
	}

	/**
	 * Levels outside 0..4 are refused without sending: 5 returns false, while 3 sends the payload
	 * "3".
	 */
	public boolean setLogLevel(int level) {
		if ((level >= 0) && (level <= 4)) {
			return sendNRCMessage('A', 'l', Integer.toString(level), "Log Level");
		} else {
			return false;
		}
	}

	public boolean sendReboot() {
		return sendNRCMessage('A', 'r', "", "reboot");
	}

	/**
	 * Payload is node and port via FormatUtils.hex2, followed by '1' to close or '0' otherwise;
	 * the result is that of the single send.
	 */
	public boolean sendRelayTestCmd(int node, int port, boolean close) {
		if (!sendNRCMessage('r', 'x', FormatUtils.hex2(node)
				+ FormatUtils.hex2(port) + (close ? "1" : "0"), "sendRelayTestCmd")){
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Sends a sequence of frames: a header of the given fields concatenated with whileheld last,
	 * the delay table, the data in slices of at most 64 characters, then a finish frame carrying
	 * half the data length. A 150-character msgData goes out as 64, 64 and 22 characters, with
	 * finish hex2(75). Returns false at the first failed send, leaving the device with a partial
	 * sequence.
	 */
	public boolean sendIRTestCmd(String node, String port, String carrier, String codaPtr, String reps, String delaytable, String msgData, String whileheld) {
		String msgHdr = node + port + carrier + codaPtr + reps + whileheld;
		int dataPtr, chunkLen;

		dataPtr = 0;
		chunkLen = 0;
		if (!sendNRCMessage('I', 'H', msgHdr, "sendIRTestCmd: Header")) {
			return false;
		}
		if (!sendNRCMessage('I', 'T', delaytable, "sendIRTestCmd: DelayTable")) {
			return false;
		}
		for (; dataPtr<msgData.length(); dataPtr+=chunkLen) {
			chunkLen = (((msgData.length()-dataPtr) > 64) ? 64 : (msgData.length()-dataPtr));
			if (!sendNRCMessage('I', 'D', msgData.substring(dataPtr, dataPtr+chunkLen), "sendIRTestCmd: dblock")) {
				return false;
			}
		}
		if (!sendNRCMessage('I', 'F', FormatUtils.hex2(msgData.length()/2), "sendIRTestCmd: finish")) {
			return false;
		}
		return true;
	}
	
	/**
	 * Builds the header from the action's serial settings as FormatUtils.hex2 fields and single
	 * '1'/'0' flags. It then follows sendIRTestCmd's pattern of header, 64-character data slices
	 * and finish, without a delay table frame.
	 */
	public boolean sendRS232TestCmd(CfgFileNRC1142.ActionRS232 action) {
		String msgHdr = FormatUtils.hex2(action.node) + FormatUtils.hex2(action.port) + 
				FormatUtils.hex2(action.getNRCBaudIdx()) + FormatUtils.hex2(action.getNRCParity()) +
				FormatUtils.hex2(action.getNRCStopBits()) + FormatUtils.hex2(action.getNRCNumBitsIdx()) +
				(action.cancelIODownTime ? "1" : "0") + FormatUtils.hex2(action.repetitions) +
				FormatUtils.hex2(action.getNRCIODownTime()) + (action.whileHeld ? "1" : "0");
		String msgData = action.getNRCMessageHexString();
		int dataPtr, chunkLen;

		dataPtr = 0;
		chunkLen = 0;
		if (!sendNRCMessage('R', 'H', msgHdr, "sendRSTestCmd: Header")) {
			return false;
		}
		for (; dataPtr<msgData.length(); dataPtr+=chunkLen) {
			chunkLen = (((msgData.length()-dataPtr) > 64) ? 64 : (msgData.length()-dataPtr));
			if (!sendNRCMessage('R', 'D', msgData.substring(dataPtr, dataPtr+chunkLen), "sendRSTestCmd: dblock")) {
				return false;
			}
		}
		if (!sendNRCMessage('R', 'F', FormatUtils.hex2(msgData.length()/2), "sendRSTestCmd: finish")) {
			return false;
		}
		return true;
	}

	/**
	 * Same frame sequence as sendRS232TestCmd, but the caller supplies every header field already
	 * formatted. The fields are concatenated in parameter order, with whileheld last.
	 */
	public boolean sendRS232TestCmd2(String node, String port, String portSpeed, String parity,
			String stopBits, String numBits, String cancelIODnTime,
			String reps, String IOdowntime, String msgData, String whileheld) {

		String msgHdr = node + port + portSpeed + parity + stopBits + numBits + cancelIODnTime + reps + IOdowntime + whileheld;
		int dataPtr, chunkLen;

		dataPtr = 0;
		chunkLen = 0;
		if (!sendNRCMessage('R', 'H', msgHdr, "sendRSTestCmd: Header")) {
			return false;
		}
		for (; dataPtr<msgData.length(); dataPtr+=chunkLen) {
			chunkLen = (((msgData.length()-dataPtr) > 64) ? 64 : (msgData.length()-dataPtr));
			if (!sendNRCMessage('R', 'D', msgData.substring(dataPtr, dataPtr+chunkLen), "sendRSTestCmd: dblock")) {
				return false;
			}
		}
		if (!sendNRCMessage('R', 'F', FormatUtils.hex2(msgData.length()/2), "sendRSTestCmd: finish")) {
			return false;
		}
		return true;
	}

	
	/**
	 * Sends a start frame carrying the filename, then consumes fwFile in rounds of 516 characters.
	 * Characters 0..255 go as a low block and 256..515 as a high block, and both are then deleted
	 * from the caller's buffer. The high block is sent only if the low one succeeded. On success a
	 * single-shot system reset event follows, and its result does not affect the return value.
	 */
	public boolean NRCFWUpgradeAction(StringBuffer fwFile, String Filename) {
		boolean actionGood;

		actionGood = sendNRCFWBlock(-1, Filename); // start block
		while ((fwFile.length() > 0) && (actionGood)) {
			actionGood = sendNRCFWBlock(0, fwFile.substring(0,256)) && sendNRCFWBlock(1, fwFile.substring(256,516));
			fwFile.delete(0, 516);
		}
		if (actionGood) {
			sendEvent(EventIDEnum.eEV_SYSTEM_RESET, KeyStatusEnum.eEV_SINGLE_SHOT); // reset
		}
		return actionGood;
	}

	/**
	 * Payload is the event index via hex2 followed by the key state's code.
	 */
	public boolean sendEvent (EventIDEnum evid, KeyStatusEnum keystate) {
		return sendNRCMessage('K', 'b', FormatUtils.hex2(evid.eventIdx()) + keystate.getEvKey() , "Key Event");
	}

	public boolean sendParamEvent (EventIDEnum evid, int param) {
		return sendNRCMessage('K', 'b', FormatUtils.hex2(evid.eventIdx()) + FormatUtils.hex2(param) , "param Event");
	}

	/**
	 * blockID -1 starts an upgrade and clears fNRCFirmwareHalt. Ids 0 and 1 send the low and high
	 * blocks unless the halt flag is set. Any other id returns false without sending.
	 */
	public boolean sendNRCFWBlock (int blockID, String blockTxt)  {
		if (blockID == -1) {
			fNRCFirmwareHalt = false;
			return sendNRCMessage('N', 's', blockTxt, "NRC FW upgrade Start");
		} else {
			if (fNRCFirmwareHalt) {
				return false;
			} else {
				if (blockID == 0) {
					return sendNRCMessage('N', 'l', blockTxt, "NRC FW upgrade lowblock");
				} else if (blockID == 1) {
					return sendNRCMessage('N', 'h', blockTxt, "NRC FW upgrade highblock");
				} else return false;
			}
		}
	}

	/**
	 * Order matters: the flag is set first so run() will not reconnect, and the queued wake-up
	 * ends any retry wait. Closing the socket then makes a blocked read fail, so the read loop
	 * exits.
	 */
	public void closeConnection() {
		// close the connection from the NRC to us
		fUserRequestsClose = true;
		shutdownRetryTimer(); // to cancel an existing timer so we don't retry
		doCloseConnection();
	}

	/**
	 * Writes one frame: a 0 byte, the payload length low byte then high byte, the group code, the
	 * class code, then one byte per payload character. For example, 'A','l',"3" gives 0, 1, 0,
	 * 'A', 'l', '3'. OutputStream.write keeps only the low 8 bits of each value, so payloads are
	 * expected to be single-byte characters shorter than 65536. True means the bytes were flushed,
	 * not that the device accepted them.
	 */
	boolean sendNRCMessage(char groupcode, char classcode, String msg, String debugTxt) {
		logger.debug("sendNRCMessage() '" + Character.toString(groupcode) + Character.toString(classcode) + "' " + debugTxt + "'.");
		synchronized(fWriterLock) {
			if (fStateDeltaSocket == null || fStateDeltaSocket.isClosed() || fWriter == null) {
				logger.debug("Socket to NRC not available.  Unable to send '"
						+ debugTxt + "'.");
				return(false);
			}

			try {
				fWriter.write(0);
				fWriter.write(msg.length() & 0xff);
				fWriter.write(msg.length() >>> 8);
				fWriter.write(groupcode);
				fWriter.write(classcode);
				for (int i = 0; i < msg.length(); i++) {
					fWriter.write(msg.charAt(i));
				}
				fWriter.flush();
				return(true);
			} catch (IOException ie) {
				logger.debug("IOException caught sending '" + debugTxt 
						+ "' request to the NRC: " + ie.toString());
				return(false);
			}
		}
	}

	/**
	 * The buffer holds the group code, class code and payload; run() drops its reference
	 * afterwards and starts a new buffer for the next frame.
	 */
	private void processMessage(StringBuffer message) {
		if (fMsgListener != null) {
			fMsgListener.stateDeltaMessageRcpt(message);
		}
	}

	/**
	 * Updates the retry bookkeeping for the new state, then reports a ConnState to the listener
	 * and records it. For eWAIT_RETRY with eRETRY_NETWORK, a call whose previous strategy differs
	 * sets 10 seconds and 1000 retries. Later calls count down, and the 1000th further failure
	 * turns the report into eSTOPPED with "Too many retries". eRETRY_OCCUPIED always uses 60
	 * seconds. Connected, bad auth, stopped and not-NRC clear the retry state, so run() then waits
	 * the long fixed time.
	 */
	private void fireComStateChg(ConnStatusEnum st, String reason,
			RetryStrategy s) {
		ConnState cs = new ConnState();

		switch (st) {
		case eWAIT_RETRY:
			switch (s) {
			case eRETRY_NETWORK:
				if (fRetryStrategy != s) {
					fRetrySeconds = 10;
					fRetryTimes = 1000;
					fRetryStrategy = s;
				} else {
					fRetryTimes--;
					if (fRetryTimes > 0) {
						// keep the current retry interval
					} else {
						reason = "Too many retries: " + reason;
						st = ConnStatusEnum.eSTOPPED;
						fRetrySeconds = 0;
						fRetryTimes = 0;
						fRetryStrategy = null;
					}
				}
				break;
			case eRETRY_OCCUPIED:
				fRetrySeconds = 60;
				fRetryStrategy = s;
				break;
			default:
				// nothing
			}

			break;
		case eBAD_AUTH:
		case eCONNECTED:
			fRetrySeconds = 0;
			fRetryTimes = 0;
			fRetryStrategy = null;
			break;
		case eSTOPPED:
		case eNOTNRC:
			fRetrySeconds = 0;
			fRetryTimes = 0;
			fRetryStrategy = null;
			break;
		default:
			// nothing
		}
		cs.setDesc(reason);
		cs.setState(st);
		// A retry time is reported only for a waiting state, so eSTOPPED from exhausted retries
		// reports 0.
		cs.setRetrytime(st == ConnStatusEnum.eWAIT_RETRY ? fRetrySeconds : 0);
		if (fComListener != null) {
			fComListener.comStatusChg(cs);
		}
		currentConnState = cs;

		logger.info("fireComStateChg: host:" + fNRCHost + " newCommState=("
				+ cs + ")");
	}

	/**
	 * Synchronized so closeConnection and run()'s finally block do not close at the same time. The
	 * close command is sent while the socket is still connected, and an IOException from close is
	 * only logged.
	 */
	private synchronized void doCloseConnection() {
		// close the connection from the NRC to us

		logger.info("Done listening for state delta information from the NRC.");
		if (fStateDeltaSocket != null && !fStateDeltaSocket.isClosed()) {
			try {
				if (fStateDeltaSocket.isConnected()) {
					sendNRCMessage('A', 'c', "", "Close Connection");
				}
				fStateDeltaSocket.close();
				fStateDeltaSocket = null;
			} catch (IOException ie) {
				logger.error("IOException caught closing state delta socket: "
						+ ie.toString());
			}
		}
	}

	/**
	 * Each pass of the outer loop is one connection attempt, followed by a retry wait unless the
	 * thread is closing.
	 */
	public void run() {
		// reads incoming State Delta messages (0, length as 2 bytes,
		// groupcode, classcode, message) from the NRC's webview
		// connection and hands them to the message listener, sending
		// keep alive packets while the connection is open.

		while (!fUserRequestsClose) {
			try {
				int ch = 0;

				int msgOffset = 0;

				int msgLength = 0;

				StringBuffer msgBuffer = null;

				// This state leaves the retry bookkeeping untouched, so the network countdown
				// continues across attempts until a connection succeeds.
				fireComStateChg(ConnStatusEnum.eAQUIRING,
						"looking for device...", null);
				logger.debug("Initializing connection to the NRC @ "
						+ fNRCHost);

				// A fresh request object is built on each attempt, so credentials changed by
				// setCredentials are used.
				httpReqObj = new HttpRequestObject(new HttpRequestDesc(
						HttpRequestEnum.httpWEBSOCK, kWebviewURI,
						kNrcPostDataMessage, 0), fUserId, fPassword, fNRCHost, true, false);
				// Pretty short Timeout for the Initial Connection
				httpReqObj.setConnectTimeout(kInitConnectionTimeout);
				httpReqObj.runHttp();

				// Each failing return code becomes an exception, so the catch blocks below decide
				// the next state and retry delay in one place.
				switch (httpReqObj.getHttpReturnCode()) {
				case BadHeader:
					throw (new IOException(
							"Webview connections no hdr response."));
				case Timeout:
					throw (new SocketTimeoutException(
							"timeout in attempting to connect to NRC."));
				case UnknownHost:
					throw (new UnknownHostException(fNRCHost));
				case NotAnNRC:
					throw new NRCCommunicationException(NRCExceptionType.NOT_NRC,
							"The device at this address is not an NRC");
				case CantConnect:
					throw (new ConnectException("Unable to connect."));
				case Accepted:
					// The writer is published under the lock, so a sender sees either null or the
					// new stream.
					fireComStateChg(ConnStatusEnum.eCONNECTED, "", null);
					fStateDeltaSocket = httpReqObj.getSocket();
					fStateDeltaSocket.setTcpNoDelay(true);
					fReader = httpReqObj.getReader();
					synchronized (fWriterLock) {
						fWriter = httpReqObj.getWriter();
					}
					// Starting half an interval back makes the first keep-alive go out about 7.5
					// seconds after connecting.
					long lastKeepAliveSendTimestamp = System
							.currentTimeMillis() - kKeepAliveInterval / 2;
					long lastRxTime = System.currentTimeMillis();

					boolean wasTimeout = false;

					while (!fStateDeltaSocket.isClosed()) {
						// Sleeps until the older of the last receive and the last keep-alive is 15
						// seconds old. With the last byte 4 s ago and the last keep-alive 2 s ago,
						// the timeout is 15000 - 4000 = 11000 ms.
						long elapsedTime = System.currentTimeMillis()
						- Math.min(lastRxTime, lastKeepAliveSendTimestamp);
						long nextWakeUp = kKeepAliveInterval - elapsedTime;
						if (nextWakeUp < 100) {
							// pad this a little to account for computation
							// overhead and probe the socket for a duration
							// that is very short but nevertheless has a
							// chance of success.
							nextWakeUp = 100;
						}

						fStateDeltaSocket.setSoTimeout((int) nextWakeUp);
						try {
							// Each pass reads at most one byte. A read timeout is tolerated until
							// 15 seconds pass with nothing received, and is then rethrown so the
							// outer catch schedules a network retry.
							ch = fReader.read();
							if (ch == -1) {
								// end of stream: the device closed the
								// connection
								throw new NRCCommunicationException( 
										NRCCommunicationException.NRCExceptionType.CLOSED_CONNECTION,
										"");
							} else {
								wasTimeout = false;
								lastRxTime = System.currentTimeMillis();
							}

						} catch (SocketTimeoutException e) {
							if (System.currentTimeMillis() - lastRxTime > kKeepAliveInterval) {
								throw (e);
							}
							wasTimeout = true;
						}
						// The keep-alive is sent from this thread whether or not a byte arrived;
						// jitter beyond 150 ms either way is only logged.
						if (System.currentTimeMillis()
								- lastKeepAliveSendTimestamp > kKeepAliveInterval) {
							long jitter = System.currentTimeMillis()
							- lastKeepAliveSendTimestamp
							- kKeepAliveInterval;
							if ((jitter < -150) || (jitter > 150)) {
								logger.debug("keepAlive unexpected jitter = "
										+ jitter);
							}

							sendNRCMessage('x', 'x', "", "");
							lastKeepAliveSendTimestamp = System
							.currentTimeMillis();
						}

						// Parses one byte per pass. A 0 outside a frame starts a buffer, the next
						// two bytes give the length low then high, and bytes are then collected
						// until length+2 have arrived, the extra two being the group and class
						// codes. A length of 5 completes after 7 collected bytes. Non-zero bytes
						// outside a frame are ignored, and a 0 inside one is data.
						if (!wasTimeout) {
							if (ch == 0 && msgBuffer == null) {
								msgOffset = 0;
								msgLength = 0;
								msgBuffer = new StringBuffer();
							} else {
								if (msgBuffer != null) {
									// rx first byte of message - get
									// message size
									msgOffset++;
									if (msgOffset == 1) msgLength = ch;
									// rx second byte of message size, part
									// of msg but we add to msg length.
									else if (msgOffset == 2) msgLength = msgLength + 256 * ch;
									else {
										msgBuffer.append((char) ch);
										if (msgBuffer.length() == msgLength
												+ 2) {
											processMessage(msgBuffer);
											msgBuffer = null;
										}
									}
								}
							}
						}
					}
					// Reached only if the socket reports closed without an exception; the finally
					// block still runs doCloseConnection.
					break;
				case Unauthorized:
					throw new NRCCommunicationException(
							NRCExceptionType.BAD_AUTH,
							"Webview authentication failed in NRC.");
				case NotFound:
					throw new NRCCommunicationException(
							NRCExceptionType.CLI_MODE,
							"NRC is in CLI mode - remove the paperclip");
				case ResourceBusy:
					throw new NRCCommunicationException(
							NRCExceptionType.CONN_EXHAUSTED,
							"Webview connections exhausted in NRC.");
				default:
					throw new NRCCommunicationException(
							NRCExceptionType.UNKNOWN,
							"return code = "
							+ httpReqObj.getHttpReturnCode());
				}

			} catch (SocketTimeoutException e) {
				logger.debug("StateDeltaThread.run() " + fNRCHost + " : " + "Socket Timed out: "
						+ e.toString());
				// fReader is cleared after every failed attempt, so it is non-null only if this
				// attempt was accepted, which separates a connect timeout from a lost link.
				fireComStateChg(
								ConnStatusEnum.eWAIT_RETRY,
								(fReader==null?"Connection to device timed out. ":"Lost connection to device."),
								RetryStrategy.eRETRY_NETWORK);
			} catch (UnknownHostException e) {
				logger.debug("StateDeltaThread.run() " + fNRCHost + " : " + "unknown host exception. "
						+ e.toString());
				fireComStateChg(ConnStatusEnum.eSTOPPED,
						"Can't resolve hostname '" + fNRCHost + "'.", null);
			} catch (ConnectException e) {
				// This block must stay ahead of the SocketException one, because ConnectException
				// is a subclass of it.
				logger.debug("StateDeltaThread.run() " + fNRCHost + " : " + "connection exception: " + e.toString());
				fireComStateChg(ConnStatusEnum.eWAIT_RETRY,
						"Connection error: " + e.getMessage() + ". ",
						RetryStrategy.eRETRY_NETWORK);
			} catch (SocketException e) {
				// the connection to the state delta port was lost
				logger.debug("StateDeltaThread.run() " + fNRCHost + " : " + "SocketException caught: " + e.toString());

				fireComStateChg(ConnStatusEnum.eWAIT_RETRY,
						"Connection to host lost. ", RetryStrategy.eRETRY_NETWORK);
			} catch (NRCCommunicationException e) {
				logger.debug("StateDeltaThread.run() " + fNRCHost + " : " + "NRCCommunicationException caught: " + e.toString());

				switch (e.exType) {
				case BAD_AUTH:
					String msg;
					
					// Empty or missing credentials get a different message; both cases clear the
					// retry delay, so only a RestartAction or the long wait leads to another
					// attempt.
					if (fUserId == null || fPassword == null || fUserId.length() == 0 || fPassword.length() == 0) {
						msg = "No credentials have been entered.  " + fNRCHost + " ";
					} else {
						msg = "Bad UserID/Password. ";
					}
					fireComStateChg(ConnStatusEnum.eBAD_AUTH,
							msg, null);
					break;
				// Uses the 60-second delay without counting down network retries; a later network
				// failure starts a fresh count of 1000.
				case CONN_EXHAUSTED:
					fireComStateChg(ConnStatusEnum.eWAIT_RETRY,
							"No Available Connections. ",
							RetryStrategy.eRETRY_OCCUPIED);
					break;
				case CLI_MODE:
					fireComStateChg(ConnStatusEnum.eWAIT_RETRY,
							"NRC seems to be in CLI mode (remove paperclip?). ",
							RetryStrategy.eRETRY_NETWORK);
					break;
				case NOT_HTTP_SERVER:
				case NOT_NRC:
					fireComStateChg(ConnStatusEnum.eNOTNRC,
							"This device is not an NRC. ", null);
					break;
				case UNKNOWN:
					fireComStateChg(ConnStatusEnum.eSTOPPED,
							"Bad device response: " + e.getMessage()
							+ ". ", null);
					break;
				case CLOSED_CONNECTION:
					fireComStateChg(
							ConnStatusEnum.eWAIT_RETRY,
							"The device closed its connection. ",
							RetryStrategy.eRETRY_NETWORK);
					break;
				}
			} catch (Exception e) {
				logger.error("StateDeltaThread.run()  "
						+ fNRCHost + " : "
						+ "Exception caught: " + e.toString(), e);
				// Anything else, including the IOException for a bad header, is treated as a
				// network failure.
				fireComStateChg(ConnStatusEnum.eWAIT_RETRY,
						"Unexpected Error: " + e.toString(),
						RetryStrategy.eRETRY_NETWORK);
			} finally {
				// Runs on every path, so the close command is attempted and the socket released
				// before any wait.
				doCloseConnection();
			}
			if (fUserRequestsClose) {
				break;
			} else {
				// Cleared so senders fail fast during the wait and the next attempt's fReader
				// check starts from null.
				synchronized (fWriterLock) {
					fWriter = null;
				}
				fReader = null;
				fStateDeltaSocket = null;

				boolean keepLooping;
				// A fresh two-slot queue discards any command queued before this wait.
				synchronized (opQueueLock) {
					opQueue = new ArrayBlockingQueue<RestartAction>(2);
					keepLooping = true;
				}
				while (keepLooping) {
					try {
						// Null from poll means the delay expired and a reconnect follows. An
						// action returning false, as cancelRetryTimer's does, keeps the wait
						// going; because that action clears the retry strategy, the next poll uses
						// the long fixed wait.
						RestartAction r = opQueue.poll(fRetryStrategy != null ? fRetrySeconds : 1440000, TimeUnit.SECONDS);

						keepLooping = r != null && !r.shouldRestartConnection();
					} catch (InterruptedException e) {
						logger.error("interrrupted", e);
						// An interrupt ends the wait and leads straight to a new attempt.
						keepLooping = false;
					}
				}
				// With opQueue null, commands sent during a connection are ignored.
				synchronized (opQueueLock) {
					opQueue = null;
				}
				logger.debug("StateDeltaThread  " + fNRCHost + " awakened");
			}
		}
		logger.debug("StateDeltaThread " + fNRCHost + " done.");
	}

	/**
	 * Runs on the retry thread inside the wait; true ends the wait and reconnects, false keeps
	 * waiting.
	 */
	private abstract class RestartAction {
		abstract boolean shouldRestartConnection();
	}

	/**
	 * Takes effect only if the item lands in the queue that the current retry wait polls; when
	 * opQueue is null the command is dropped.
	 */
	private void queueRestartConnectionCmd(RestartAction r) {
		synchronized (opQueueLock) {
			if (opQueue != null) {
				try {
					opQueue.put(r);
				} catch (InterruptedException e) {
					logger.debug("interrrupted", e);
				}
			}
		}
	}

	public void restartStoppedConnection() {
		queueRestartConnectionCmd(new RestartAction() {
			boolean shouldRestartConnection() {
				return true;
			}
		});
	}

	/**
	 * Reports eSTOPPED with the last description from the retry thread. This clears the retry
	 * strategy, so the thread keeps waiting for the long fixed time instead of reconnecting soon.
	 */
	public void cancelRetryTimer() {
		queueRestartConnectionCmd(new RestartAction() {
			@Override
			boolean shouldRestartConnection() {
				fireComStateChg(ConnStatusEnum.eSTOPPED,
						currentConnState.getDesc(), null);
				return false;
			}
		});
	}

	/**
	 * Same effect as restartStoppedConnection: it ends the wait, after which run() exits if
	 * fUserRequestsClose is set.
	 */
	public void shutdownRetryTimer() { // wakes a waiting retry loop so it can
		// see fUserRequestsClose
		queueRestartConnectionCmd(new RestartAction() {
			@Override
			boolean shouldRestartConnection() {
				return true;
			}
		});
	}

	/**
	 * The new credentials are stored only when the retry thread runs the action. They apply to the
	 * reconnect that follows and are lost if no wait is in progress.
	 */
	public void setCredentials(final String userID, final String pword) {
		synchronized (opQueueLock) {
			queueRestartConnectionCmd(new RestartAction() {
				@Override
				boolean shouldRestartConnection() {
					fUserId = userID;
					fPassword = pword;
					return true;
				}
			});
		}
	}

	/**
	 * start chooses 'I' to begin identifying and 'i' to end; the bus id is formatted with
	 * FormatUtils.hex2.
	 */
	public boolean IdentifyNode(int identBusID, boolean start) {
		return sendNRCMessage('=', (start?'I':'i'), FormatUtils.hex2(identBusID), "Bus Identify");
	}

	public boolean StartIrLearn(int MPbusID, int node, int port) {
		return sendNRCMessage('=', 'L', FormatUtils.hex2(MPbusID) + FormatUtils.hex2(node) + FormatUtils.hex2(port), "Start IR Learn");
	}

	public boolean StopIrLearn() {
		return sendNRCMessage('=', 'l', "", "Stop IR Learn");
	}
	
	/**
	 * Node type precedes node number in the payload, the reverse of the parameter order.
	 */
	public boolean addNode (int nodeNum, int nodeType) {
		return sendNRCMessage('=', '+', FormatUtils.hex2(nodeType) + FormatUtils.hex2(nodeNum), "bus node add");
	}

	/**
	 * serverType is sent as the class code and hostAddr as the raw payload.
	 */
	public boolean probeServer (char serverType, String hostAddr) {
		return sendNRCMessage('S', serverType, hostAddr, "probe server");
	}

	public boolean deleteNode (int busAddress) {
		return sendNRCMessage('=', '-', FormatUtils.hex2(busAddress), "bus node delete");
	}

	/**
	 * Uses FormatUtils.hex4 rather than hex2 for the hours value.
	 */
	public boolean setLampHours (int hrs) {
		return sendNRCMessage('A', 'H', FormatUtils.hex4(hrs), "set lamp hours");
	}

	/**
	 * The filename follows the bus address directly in the payload, with no separator.
	 */
	public boolean startBusFWUpgrade (int busAddress, String filename) {
		logger.info("Firmware Upgrade starting @" + busAddress + " with file " + filename);
		return sendNRCMessage('=', 'F', FormatUtils.hex2(busAddress)+filename, "firmware upgrade");
	}

	/**
	 * Uses the same codes as StartIrLearn and StopIrLearn, but the stop frame also carries the
	 * three ids.
	 */
	public boolean IrLearnSession (boolean startSession, int fromBusID, int toBusID, int toPortID) {
		logger.info("IR Learning " + (startSession ? "Start" : "Stop"));
		return sendNRCMessage('=', (startSession ? 'L' : 'l'), (FormatUtils.hex2(fromBusID)+FormatUtils.hex2(toBusID)+FormatUtils.hex2(toPortID)),"IR Learn Session");
	}

	/**
	 * Returns the stored value, which setCredentials changes only when its queued action runs.
	 */
	public String getUserID() {
		return fUserId;
	}

	public String getPassword() {
		return fPassword;
	}
}
