package com.elteria.nrcstatedelta.msgAbstracts;

import com.elteria.nrcstatedelta.common.DataPointParent;
import com.elteria.nrcstatedelta.common.ParseException;
import com.elteria.nrcstatedelta.msgImpl.DataPtDeltaListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One data point of the NRC's state: parses its part of the state delta
 * stream and tells its listeners what changed.
 */
public abstract class DataPt {

	private final List<DataPtDeltaListener> fListeners = new CopyOnWriteArrayList<DataPtDeltaListener>();

	private DataPointParent fParent;

	public abstract Class<? extends DataPtDeltaMsg> getDeltaMsgClass();

	protected abstract void parse(int idx, CharSequence charSequence) throws ParseException;

	/**
	 * @return the messages that describe the current state, null when nothing is known yet
	 */
	protected abstract ArrayList<DataPtDeltaMsg> createSyncDeltaMessages();

	public DataPointParent getParentObject() {
		return fParent;
	}

	public void setParentObject(DataPointParent parent) {
		fParent = parent;
	}

	public void parseMessage(int idx, CharSequence charSequence) throws ParseException {
		parse(idx, charSequence);
	}

	/**
	 * adds a listener and hands it the current state at once
	 */
	public void addListener(DataPtDeltaListener l) {
		if (!fListeners.contains(l)) {
			fListeners.add(l);
		}
		ArrayList<DataPtDeltaMsg> sync = createSyncDeltaMessages();
		if (sync != null) {
			for (DataPtDeltaMsg msg : sync) {
				l.nrcDeltaEvent(msg);
			}
		}
	}

	public void removeListener(DataPtDeltaListener l) {
		fListeners.remove(l);
	}

	protected void fireListener(DataPtDeltaMsg msg) {
		for (DataPtDeltaListener l : fListeners) {
			l.nrcDeltaEvent(msg);
		}
	}
}
