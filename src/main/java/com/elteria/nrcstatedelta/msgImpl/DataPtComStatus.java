package com.elteria.nrcstatedelta.msgImpl;

import com.elteria.nrcstatedelta.common.ConnState;
import com.elteria.nrcstatedelta.common.ParseException;
import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;

import java.util.ArrayList;

/**
 * Send back if we're connect to keypad or any of it's linked slaves
 *
 */
public class DataPtComStatus extends DataPt {

    /**
     * Current connected state of this data point
     */
    private ConnState fConnStatus;

    @Override
    public Class<? extends DataPtDeltaMsg> getDeltaMsgClass() {
        return ConnStatusDeltaMsg.class;
    }

    /**
     * Series of getters, setters, and listener fire methods for connection
     * status info
     *
     */
    public class ConnStatusDeltaMsg extends DataPtDeltaMsg {

        private ConnState stat;

        public ConnStatusDeltaMsg(ConnState fConnStatus) {
            stat = fConnStatus;
        }

        @Override
        public String toString() {
            return stat.toString();
        }

        /**
         * getter
         *
         * @return current status
         */
        public ConnState getValue() {
            return stat;
        }

        @Override
        public DataPt getSourceDataPt() {
            return DataPtComStatus.this;
        }
    }

    /**
     * getter
     *
     * @return current status
     */
    public ConnState getValue() {
        return fConnStatus;
    }

    /**
     * setter
     *
     * @param st set this connection if not equal to the current one
     */
    public void setCommStatus(ConnState st) {
        if (st != fConnStatus) {
            fConnStatus = st;
            fireListener(new ConnStatusDeltaMsg(fConnStatus));
        }
    }

    @Override
    public void parse(int idx, CharSequence charSequence) throws ParseException {
        //connection status is not parsed, it is set through setCommStatus
    }

    /**
     *
     * @return null or the current status after creating a message out of it
     * depending on if it was set before or not
     */
    @Override
    protected ArrayList<DataPtDeltaMsg> createSyncDeltaMessages() {
        if (fConnStatus == null) {
            return null;
        } else {
            ArrayList<DataPtDeltaMsg> sync = new ArrayList<DataPtDeltaMsg>();
            sync.add(new ConnStatusDeltaMsg(fConnStatus));            
            return sync;
        }
    }
};
