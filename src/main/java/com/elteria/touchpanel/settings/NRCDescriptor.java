/*
 * Holds the saved connection settings for one NRC monitor room unit (address, credentials, output,
 * eight input slots, tab name) as JavaFX properties, and runs the live connection to it through an
 * NRCMonitorRoomData model. startConnection registers this object for power, com-status and label
 * data points, then opens the link. Raw callbacks from the connection are passed back to the model
 * on the JavaFX thread. nrcDeltaEvent copies the decoded values into the power, connection-state
 * and button-label fields that the UI reads. apply() closes the link and reopens it with the
 * current settings; a UI listener can be attached and is removed again when the link closes.
 */
package com.elteria.touchpanel.settings;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.elteria.nrcstatedelta.NRCMonitorRoomData;
import com.elteria.nrcstatedelta.StateDeltaComStatusListener;
import com.elteria.nrcstatedelta.StateDeltaMsgListener;
import com.elteria.nrcstatedelta.common.ConnState;
import com.elteria.nrcstatedelta.common.PowerStatusEnum;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;
import com.elteria.nrcstatedelta.msgImpl.DataPtComStatus;
import com.elteria.nrcstatedelta.msgImpl.DataPtDeltaListener;
import com.elteria.nrcstatedelta.msgImpl.DataPtLabels;
import com.elteria.nrcstatedelta.msgImpl.DataPtPowerState;
import com.elteria.touchpanel.controlUI.MPFullPanelFX;
import com.elteria.touchpanel.controlUI.MPImageButtonFX;

import javafx.application.Platform;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NRCDescriptor implements StateDeltaComStatusListener,  StateDeltaMsgListener, DataPtDeltaListener {
    /**
     * Marker value placed in each of the eight inputProps slots by default, meaning no input is
     * assigned to that slot.
     */
    public static int INPUT_UNUSED = -255;
    private final static Logger logger = LoggerFactory.getLogger(NRCDescriptor.class);
    private @JsonIgnore NRCMonitorRoomData nrcDataModel = new NRCMonitorRoomData();
    private @JsonIgnore DataPtDeltaListener dataListener;
    private @JsonIgnore SimpleObjectProperty<ConnState> conStateProp = new SimpleObjectProperty<>();
    private @JsonIgnore SimpleObjectProperty<PowerStatusEnum> powerStateProp = new SimpleObjectProperty<>();
    /**
     * Filled only by label delta messages, so an entry stays null until its label has been
     * received.
     */
    private @JsonIgnore String [] buttonLabels = new String [8];
    private Jackson8Module.StringSetting addrProp = new Jackson8Module.StringSetting ("192.168.1.100");
    private Jackson8Module.StringSetting uidProp = new Jackson8Module.StringSetting("Admin");
    private Jackson8Module.StringSetting pwordProp = new Jackson8Module.StringSetting("Admin");
    private Jackson8Module.StringSetting tabNameProp = new Jackson8Module.StringSetting("");
    private Jackson8Module.IntegerSetting outputProp = new Jackson8Module.IntegerSetting(1);
    private Jackson8Module.IntegerSetting [] inputProps = new Jackson8Module.IntegerSetting [] {
            new Jackson8Module.IntegerSetting(INPUT_UNUSED),
            new Jackson8Module.IntegerSetting(INPUT_UNUSED),
            new Jackson8Module.IntegerSetting(INPUT_UNUSED),
            new Jackson8Module.IntegerSetting(INPUT_UNUSED),
            new Jackson8Module.IntegerSetting(INPUT_UNUSED),
            new Jackson8Module.IntegerSetting(INPUT_UNUSED),
            new Jackson8Module.IntegerSetting(INPUT_UNUSED),
            new Jackson8Module.IntegerSetting(INPUT_UNUSED)};

    //// UI ELEMENTS NEEDED FOR LINKING DATA UPDATES.
    public @JsonIgnore MPFullPanelFX uiPane;
    public @JsonIgnore MPImageButtonFX selButton;

    public NRCDescriptor() {

    }

    /**
     * Parses "uid:pword@address" or a bare address, stores the parts in the settings and connects
     * straight away. For example, "ops@host" gives uid "ops", password "Admin", address "host".
     */
    public NRCDescriptor(String s) {
        //uid:pword@ipaddr or ipaddr (defaults)
        String ipaddr = null, uid = null, pword = null;
        if( s.contains("@")) {
            // Only parts[1] is used as the address, so any text after a second '@' is dropped.
            String parts[] = s.split("@");
            ipaddr = parts[1];
            if( parts[0].contains(":")) {
                // The -1 limit keeps trailing empty fields. With it, "ops:@host" gives ["ops",
                // ""]; without it, split would return only ["ops"] and credparts[1] would throw.
                String credparts[] = parts[0].split(":", -1); // keeps an empty password
                uid = credparts[0];
                pword = credparts[1];
            } else {
                uid = parts[0];
                pword = "Admin"; // assumed; not provided
            }
        } else {
            // just the address
            ipaddr = s;
            uid = "Admin";
            pword = "Admin";
        }
        addrProp.set(ipaddr);
        uidProp.set(uid);
        pwordProp.set(pword);
        startConnection();
    }

    /**
     * Works because IntegerSetting is a SimpleIntegerProperty, so the array is returned as that
     * type. Callers get the live array, and idx must be 0 to 7.
     */
    public SimpleIntegerProperty[] getInputProps() {
        return inputProps;
    }

    public SimpleIntegerProperty getInputProp(int idx) {
        return inputProps[idx];
    }

    public SimpleStringProperty getAddrProp() { return addrProp; }
    public SimpleStringProperty getUidProp() { return uidProp; }
    public SimpleStringProperty getPwordProp() { return pwordProp; }
    public SimpleIntegerProperty getOutputProp() { return outputProp; }
    public SimpleStringProperty getTabNameProp() { return tabNameProp; }

    public SimpleObjectProperty<ConnState> getConStateProp() { return conStateProp; }
    public SimpleObjectProperty<PowerStatusEnum> getPowerStateProp() { return  powerStateProp; }
    public String [] getButtonLabels() { return  buttonLabels; }


    public void startConnection() {
        // An empty address, such as the default tabName-style empty string, skips both the
        // registration and the connect step, so nothing is opened.
        if(addrProp.get().length() != 0) {
            getNrcDataModel().registerListener(DataPtPowerState.class, this);
            getNrcDataModel().registerListener(DataPtComStatus.class, this);
            getNrcDataModel().registerListener(DataPtLabels.class, this);


            // create the actual connection and link it to this data point.
            nrcDataModel.setComStatListener(this);
            nrcDataModel.setStDeltaListener(this);
            nrcDataModel.openConnection(addrProp.get(), uidProp.get(), pwordProp.get());
        }

    }

    private void shutdown() {
        // The UI listener is deregistered before the connection closes.
        unlinkUIDataListener();
        nrcDataModel.closeConnection();
    }

    /**
     * Call after editing the address or credentials, because openConnection only reads them when
     * it connects.
     */
    public void apply() {
        shutdown();
        startConnection();
    }

    public NRCMonitorRoomData getNrcDataModel() {
        return nrcDataModel;
    }

    /**
     * Runs the model's handling on the JavaFX application thread rather than the connection's
     * thread, so the properties set in nrcDeltaEvent change on the UI thread.
     */
    @Override
    public void comStatusChg(ConnState cs) {
        // in whatever thread.  Marshall to GUI thread
        Platform.runLater(()->nrcDataModel.comStatusChg(cs));//pass to nrcDataModel
    }

    @Override
    public void stateDeltaMessageRcpt(StringBuffer msg) {
        // IN SOME DIFFERENT THREAD.
        Platform.runLater(()->nrcDataModel.stateDeltaMessageRcpt(msg));// pass to nrcDataModel
    }

    /**
     * Removes the UI listener from every data point in the model and drops the UI references, so
     * the next setUIDataListener starts clean.
     */
    public void unlinkUIDataListener() {
        if(dataListener != null) {
            nrcDataModel.deRegisterAllListeners(dataListener);
        }
        dataListener = null;
        uiPane = null;
        selButton = null;
    }
    /**
     * Only stores the reference, which unlinkUIDataListener uses later to deregister it. With
     * assertions enabled, setting a second listener without unlinking the first one fails.
     */
    public void setUIDataListener(DataPtDeltaListener uiDataPt) {
        assert dataListener == null;
        dataListener = uiDataPt;
    }

    @Override
    public void nrcDeltaEvent(DataPtDeltaMsg csMsg) {
        logger.debug("msg-" + csMsg.toString());


        // The class is matched exactly with ==, so a subclass of one of these message types falls
        // through and is ignored.
        Class<? extends DataPtDeltaMsg> type = csMsg.getClass();
        if (type == DataPtPowerState.PowerStatusDeltaMsg.class) {
            DataPtPowerState.PowerStatusDeltaMsg msg = (DataPtPowerState.PowerStatusDeltaMsg) csMsg;
            powerStateProp.set(msg.getValue());


        } else if (type == DataPtComStatus.ConnStatusDeltaMsg.class) {
            DataPtComStatus.ConnStatusDeltaMsg msg = (DataPtComStatus.ConnStatusDeltaMsg) csMsg;
            conStateProp.set(msg.getValue());

        } else if (type == DataPtLabels.LabelsDeltaMsg.class) {
            DataPtLabels.LabelsDeltaMsg msg = (DataPtLabels.LabelsDeltaMsg) csMsg;

            // Selector label IDs 1 to 8 map to buttonLabels indices 0 to 7, and any other label ID
            // is ignored. For example, eIDX_CFG_SEL_3_LABEL_STR writes index 2.
            switch( msg.getLabelID()) {
                case eIDX_CFG_SEL_1_LABEL_STR:
                    buttonLabels[0] = msg.getLabelTextAsOneLine();
                    break;
                case eIDX_CFG_SEL_2_LABEL_STR:
                    buttonLabels[1] = msg.getLabelTextAsOneLine();
                    break;
                case eIDX_CFG_SEL_3_LABEL_STR:
                    buttonLabels[2] = msg.getLabelTextAsOneLine();
                    break;
                case eIDX_CFG_SEL_4_LABEL_STR:
                    buttonLabels[3] = msg.getLabelTextAsOneLine();
                    break;
                case eIDX_CFG_SEL_5_LABEL_STR:
                    buttonLabels[4] = msg.getLabelTextAsOneLine();
                    break;
                case eIDX_CFG_SEL_6_LABEL_STR:
                    buttonLabels[5] = msg.getLabelTextAsOneLine();
                    break;
                case eIDX_CFG_SEL_7_LABEL_STR:
                    buttonLabels[6] = msg.getLabelTextAsOneLine();
                    break;
                case eIDX_CFG_SEL_8_LABEL_STR:
                    buttonLabels[7] = msg.getLabelTextAsOneLine();
                    break;
                default:
                    break;
            }
        }
    }
}
