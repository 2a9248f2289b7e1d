package com.elteria.nrcstatedelta.msgImpl;

import com.elteria.nrcstatedelta.common.DataPointParent;
import com.elteria.nrcstatedelta.common.FeedBackState;
import com.elteria.nrcstatedelta.common.LedIDEnum;
import com.elteria.nrcstatedelta.common.ParseException;
import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Contains state information for all LED's on this panel
 *
 */
public class DataPtButtonFeedback extends DataPt {

    /**
     * if true then parsing has been done at least once
     */
    boolean isSet = false;
    /**
     * State of all LEDs, indexed by the position in the feedback message
     */
    private FeedBackState[] fLedStates = new FeedBackState[64];

    /**
     * determines what the current selection is i.e. which audio on/off button
     * is turned on
     *
     * @return current selection API enumeration of audio on key
     */
    private int calcDerivedSelection() {
        for (int i = 0; i < LedIDEnum.selectionLEDMap.length; i++) {
            int idx = LedIDEnum.selectionLEDMap[i].eventIdx();
            if (fLedStates[idx] == FeedBackState.eFEEDBACK_FULLON) {
                return i;
            }
        }
        return -1;
    }

    /**
     * determines the volume level from the highest volume LED that is fully on
     *
     * @return index of the highest fully on volume LED, 0 if none is on
     */
    private int calcDerivedVolume() {
        for (int i = LedIDEnum.volumeLEDMap.length - 1; i >= 0; i--) {
            int idx = LedIDEnum.volumeLEDMap[i].eventIdx();
            if (fLedStates[idx] == FeedBackState.eFEEDBACK_FULLON) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Determines the current feedback state for this key
     *
     * @param b keyID in question
     * @return current state of this key
     */
    public FeedBackState getFeedbackState(LedIDEnum b) {
        int idx = LedIDEnum.getLEDFromEnum(b);
        return fLedStates[idx];
    }

    @Override
    public Class<? extends DataPtDeltaMsg> getDeltaMsgClass() {
        return FeedBackDeltaMsg.class;
    }

    public class FeedBackDeltaMsg extends DataPtDeltaMsg {

        //LED state changes collected while parsing
        private Vector<FeedBackDelta> ledStateDeltas = new Vector<FeedBackDelta>();

        public FeedBackDeltaMsg() {
        }

        public void add(FeedBackDelta d) {
            ledStateDeltas.add(d);
        }

        public Vector<FeedBackDelta> getFeedBackDeltaMsg() {
            return ledStateDeltas;
        }

        public int size() {
            return ledStateDeltas.size();
        }

        public String toString() {
            StringBuffer fbPrint = new StringBuffer();
            for(FeedBackDelta fb : ledStateDeltas){
                fbPrint.append(String.format("%s=%s, ",fb.keyID, fb.st));
            }
            return fbPrint.toString();
        }

        @Override
        public DataPt getSourceDataPt() {
            return DataPtButtonFeedback.this;
        }
    }

    /**
     * one delta which tells the delta message of one LED change the current key
     * id and state after that message
     *
     */
    public class FeedBackDelta {

        LedIDEnum keyID;
        FeedBackState st;

        /**
         * initialize a feedback state change
         *
         * @param keyID Api enumeration of this button which changed
         * @param st current feedback state for this button
         */
        FeedBackDelta(LedIDEnum keyID, FeedBackState st) {
            this.keyID = keyID;
            this.st = st;
        }

        /**
         * getter
         *
         * @return keyID button which changed is
         */
        public LedIDEnum getKeyID() {
            return keyID;
        }

        /**
         * getter
         *
         * @return feedback state after this change
         */
        public FeedBackState getState() {
            return st;
        }
    }

    @Override
    protected void parse(int idx, CharSequence charSequence) throws ParseException {
        if (charSequence.length() > fLedStates.length) {
            throw new ParseException("Invalid feedback message length " + charSequence.length()
                    + ", expected at most " + fLedStates.length);
        }
        FeedBackDeltaMsg deltas = new FeedBackDeltaMsg();
        //look thru entire list of buttons for changes in the entire list of LEDs and update
        //that corresponds to that buttons state
        for (int i = 0; i < charSequence.length(); i++) {
            FeedBackState newSt = FeedBackState.stMsgEnum.get(charSequence.charAt(i));
            if (newSt == null) {
                throw new ParseException("invalid feedback state '" + charSequence.charAt(i) + "'");
            }

            isSet = true;

            //if we detect a change send deltas
            if (fLedStates[i] == null || fLedStates[i] != newSt) {
                fLedStates[i] = newSt;
                deltas.add(new FeedBackDelta(LedIDEnum.getLEDEnum(i), newSt));
            }
        }

        //update current selection from the LED states
        DataPointParent parent = getParentObject();
        int selection = calcDerivedSelection();
        DataPtCurSelection curSelectionDp = parent.getDataPoint(DataPtCurSelection.class);
        curSelectionDp.setSelection(selection);
        //update current volume from the LED states
        int volume = calcDerivedVolume();
        DataPtVolLevel curVolDp = parent.getDataPoint(DataPtVolLevel.class);
        curVolDp.setValue(volume);

        //State changed so notify listeners               
        if (deltas.size() > 0) {
            fireListener(deltas);
        }
    }

    /**
     * creates current LED messages only when parsing has happened once
     *
     * return current keypad LED states message
     */
    protected ArrayList<DataPtDeltaMsg> createSyncDeltaMessages() {
        if (!isSet) {
            return null;
        }

        FeedBackDeltaMsg deltas = new FeedBackDeltaMsg();
        for (int i = 0; i < fLedStates.length; i++) {
            FeedBackState st = fLedStates[i];
            if (st == null) {
                continue; // position not in the feedback strings received so far
            }
            try {
                deltas.add(new FeedBackDelta(LedIDEnum.getLEDEnum(i), st));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        ArrayList<DataPtDeltaMsg> sync = new ArrayList<DataPtDeltaMsg>();
        sync.add(deltas);

        return sync;
    }
};
