package com.elteria.nrcstatedelta.msgImpl;

import com.elteria.nrcstatedelta.common.ParseException;
import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;

import java.util.ArrayList;

/**
 * Determines current audio on channel index which is whichever button is turned
 * on.
 */
public class DataPtCurSelection extends DataPt {

    /**
     * Index of selection of either -1 i.e. unset or index in selection LED map
     * 
     * 
     */
    private int curSelection = -1;

    /**
     * getter
     * 
     * @return array index of current selection
     */
    public int getValue() {
        return curSelection;
    }

    @Override
    public Class<? extends DataPtDeltaMsg> getDeltaMsgClass() {
        return CurSelectionDeltaMsg.class;
    }

    /**
     * one delta describing what current selection is.
     * 
     * 
     */
    public class CurSelectionDeltaMsg extends DataPtDeltaMsg {

        /**
         * Api enumeration of current audio selection key
         */
        private int selection;

        /**
         * Initialize one delta describing what the current selection is
         * 
         * @param val
         *            Api enumeration of current audio selection key
         */
        public CurSelectionDeltaMsg(int val) {
            selection = val;
        }

        @Override
        public String toString() {
            return Integer.toString(selection);
        }

        /**
         * getter
         * 
         * @return Api enumeration of current audio selection key
         */
        public int getValue() {
            return selection;
        }

        @Override
        public DataPt getSourceDataPt() {
            return DataPtCurSelection.this;
        }
    }

    @Override
    protected void parse(int idx, CharSequence charSequence) throws ParseException {
        try {
            Integer.parseInt(charSequence.toString());
        } catch (NumberFormatException e) {
            throw new ParseException("Can't parse Selection " + charSequence.toString());
        }

        // Selection is only validated here, it is set through setSelection
    }

    /**
     * setter
     * 
     * @param newSelection
     *            set this selection if not equal to the current one
     */
    public void setSelection(int newSelection) {
        if (curSelection != newSelection) {
            curSelection = newSelection;
            fireListener(new CurSelectionDeltaMsg(curSelection));
        }
    }

    @Override
    protected ArrayList<DataPtDeltaMsg> createSyncDeltaMessages() {
        if (curSelection == -1) {
            return null;
        } else {
            ArrayList<DataPtDeltaMsg> sync = new ArrayList<DataPtDeltaMsg>();
            sync.add(new CurSelectionDeltaMsg(curSelection));            
            return sync;
        }
    }
};
