/*
 * Keeps the live state of one NRC's room as one data point object per class, and routes each
 * incoming state delta message to the right one by its first character. openConnection starts a
 * daemon StateDeltaThreadClient and hands it the two listeners set beforehand. The data points
 * parse their own payloads and notify their own listeners, which callers attach here for one class
 * or for all of them at once.
 */
package com.elteria.nrcstatedelta;

import com.elteria.nrcstatedelta.common.ConnState;
import com.elteria.nrcstatedelta.common.DataPointParent;
import com.elteria.nrcstatedelta.common.ParseException;
import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgImpl.*;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The state of one NRC's room: one instance of each data point, fed by the
 * state delta stream of the NRC's connection.
 */
public class NRCMonitorRoomData implements DataPointParent {

	private final static Logger logger = LoggerFactory.getLogger(NRCMonitorRoomData.class);

	/**
	 * group code of each data point in the state delta stream (the NRC stand-in in stubs/ uses the same codes),
	 * in the order new listeners get the current state: button feedback before power state, as the stream sends them
	 */
	public static final Map<Character, Class<? extends DataPt>> kGroupCodes = Stream.<Map.Entry<Character, Class<? extends DataPt>>>of(
			Map.entry('F', DataPtButtonFeedback.class),
			Map.entry('S', DataPtCurSelection.class),
			Map.entry('W', DataPtFWDLStatus.class),
			Map.entry('H', DataPtHostIPAddr.class),
			Map.entry('I', DataPtIRLearn.class),
			Map.entry('x', DataPtKeepAliveMsg.class),
			Map.entry('L', DataPtLabels.class),
			Map.entry('l', DataPtLampStats.class),
			Map.entry('B', DataPtLastButton.class),
			Map.entry('b', DataPtLastButtonBy.class),
			Map.entry('T', DataPtLastReboot.class),
			Map.entry('h', DataPtLastResetHrs.class),
			Map.entry('t', DataPtLastStatsReset.class),
			Map.entry('g', DataPtLogLevel.class),
			Map.entry('G', DataPtLogMessages.class),
			Map.entry('M', DataPtMacAddr.class),
			Map.entry('C', DataPtNRCConfigFile.class),
			Map.entry('p', DataPtPendingState.class),
			Map.entry('P', DataPtPowerState.class),
			Map.entry('R', DataPtRS232Msg.class),
			Map.entry('r', DataPtRelayStatus.class),
			Map.entry('k', DataPtRelockOnOff.class),
			Map.entry('N', DataPtRoomName.class),
			Map.entry('%', DataPtSelectionPct.class),
			Map.entry('s', DataPtSenseStatus.class),
			Map.entry('#', DataPtSerialNum.class),
			Map.entry('V', DataPtServerStatus.class),
			Map.entry('v', DataPtServerTestStatus.class),
			Map.entry('Y', DataPtSystemState.class),
			Map.entry('y', DataPtSystemTime.class),
			Map.entry('E', DataPtSystemVersion.class),
			Map.entry('U', DataPtVolLevel.class),
			Map.entry('w', DataPtWebviewVersion.class))
			.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));

	/**
	 * Keyed by each data point's exact runtime class, in insertion order: DataPtComStatus first,
	 * then the kGroupCodes order. A lookup by a superclass finds nothing.
	 */
	private final Map<Class<? extends DataPt>, DataPt> fDataPoints = new LinkedHashMap<>();

	private StateDeltaThreadClient fStateDeltaThread;

	private StateDeltaComStatusListener fComStatListener;

	private StateDeltaMsgListener fStDeltaListener;

	private String fHostName;

	public NRCMonitorRoomData() {
		// DataPtComStatus has no group code, so it changes only through comStatusChg.
		addDataPoint(new DataPtComStatus());
		for (Class<? extends DataPt> cl : kGroupCodes.values()) {
			try {
				// Each class needs a no-argument constructor. One that fails is logged and left
				// out, and getDataPoint then returns null for that class.
				addDataPoint(cl.getDeclaredConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				logger.error("can't create data point " + cl.getSimpleName(), e);
			}
		}
	}

	private void addDataPoint(DataPt dp) {
		dp.setParentObject(this);
		// A second data point of the same class would replace the first one under this key.
		fDataPoints.put(dp.getClass(), dp);
	}

	@Override
	public <C extends DataPt> C getDataPoint(Class<C> dataPointType) {
		// Class.cast passes null through, so a class with no data point yields null rather than an
		// exception.
		return dataPointType.cast(fDataPoints.get(dataPointType));
	}

	@Override
	public String getHostName() {
		return fHostName;
	}

	/**
	 * Both listeners are read only by openConnection, so set them before calling it; a later
	 * change does not reach a connection thread that is already running.
	 */
	public void setComStatListener(StateDeltaComStatusListener l) {
		fComStatListener = l;
	}

	public void setStDeltaListener(StateDeltaMsgListener l) {
		fStDeltaListener = l;
	}

	public void openConnection(String host, String userId, String password) {
		closeConnection(); // a retry replaces the connection that gave up
		fHostName = host;
		fStateDeltaThread = new StateDeltaThreadClient(host, userId, password, fStDeltaListener, fComStatListener);
		// As a daemon, an open connection does not keep the JVM running at exit.
		fStateDeltaThread.setDaemon(true);
		fStateDeltaThread.start();
	}

	public void closeConnection() {
		if (fStateDeltaThread != null) {
			// The reference is kept after closing, so getStateDeltaThread can return a closed
			// client until the next openConnection replaces it.
			fStateDeltaThread.closeConnection();
		}
	}

	public StateDeltaThreadClient getStateDeltaThread() {
		return fStateDeltaThread;
	}

	public void comStatusChg(ConnState cs) {
		getDataPoint(DataPtComStatus.class).setCommStatus(cs);
	}

	/**
	 * @param msg group code, class code, payload
	 */
	public void stateDeltaMessageRcpt(StringBuffer msg) {
		// Example: "U042" looks up 'U' (DataPtVolLevel), passes class code '0' as an int and "42"
		// as the payload. An empty or one-character message throws
		// StringIndexOutOfBoundsException, which is not caught here.
		Class<? extends DataPt> cl = kGroupCodes.get(msg.charAt(0));
		if (cl == null) {
			logger.warn(fHostName + ": unknown state delta message " + msg);
			return;
		}
		try {
			getDataPoint(cl).parseMessage(msg.charAt(1), msg.subSequence(2, msg.length()));
		} catch (ParseException e) {
			// A payload the data point rejects is logged with the host name and dropped.
			logger.warn(fHostName + ": " + cl.getSimpleName() + ": " + e.getMessage());
		}
	}

	public void registerListener(Class<? extends DataPt> cl, DataPtDeltaListener l) {
		// DataPt.addListener sends l the current state at once and does not add it twice, though a
		// repeated call resends that state.
		getDataPoint(cl).addListener(l);
	}

	public void deRegisterListener(Class<? extends DataPt> cl, DataPtDeltaListener l) {
		getDataPoint(cl).removeListener(l);
	}

	public void registerAllListeners(DataPtDeltaListener l) {
		// This follows fDataPoints order, so l gets the com status sync first, then each group in
		// kGroupCodes order.
		for (DataPt dp : fDataPoints.values()) {
			dp.addListener(l);
		}
	}

	public void deRegisterAllListeners(DataPtDeltaListener l) {
		for (DataPt dp : fDataPoints.values()) {
			dp.removeListener(l);
		}
	}
}
