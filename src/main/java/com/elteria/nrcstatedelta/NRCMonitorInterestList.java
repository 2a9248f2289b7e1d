/*
 * Routes data-point delta messages to registered listeners, keyed by message class. addInterest
 * turns a data-point type into its delta-message class by creating an instance of it, then stores
 * the listener with a caller-supplied info object. callListener looks up the incoming message's
 * runtime class and passes the host name, the message and that info object to the listener.
 */
package com.elteria.nrcstatedelta;

import com.elteria.nrcstatedelta.msgAbstracts.DataPt;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NRCMonitorInterestList {
    private static final Logger logger = LoggerFactory.getLogger(NRCMonitorInterestList.class);

    /**
     * holds the listener for a particular subscription 
     * 
     */
    private class InterestItem {
        private NRCMonitorDeltaListener l;
        /**
         * Caller-supplied object that is handed back unchanged with every delta for this
         * subscription.
         */
        private Object info;

        InterestItem(NRCMonitorDeltaListener l, Object info) {
            this.l = l;
            this.info = info;
        }

        public void callListener(String hostName, DataPtDeltaMsg d) {
            l.NRCDataDelta(hostName, d, info);
        }
    }

    /**
     * list of all data points this monitor is subscribed to
     */
    private HashMap<Class<? extends DataPtDeltaMsg>, InterestItem> fInterestList = new HashMap<Class<? extends DataPtDeltaMsg>, InterestItem>();

    /**
     * Add a new point to be alerted on
     * @param cl
     * @param l
     * @param o
     */
    public void addInterest(Class <? extends DataPt> cl, NRCMonitorDeltaListener l, Object o) {
        Class<? extends DataPtDeltaMsg> msgClass = null;
        try {
            // The data-point class needs an accessible no-argument constructor, since one
            // throwaway instance is made just to learn its delta-message class.
            DataPt dp = cl.newInstance();
            msgClass = dp.getDeltaMsgClass();
        } catch (InstantiationException e) {
            logger.error("InstantiationException", e);
        } catch (IllegalAccessException e) {
            logger.error("IllegalAccessException", e);
        }
        // If creating the instance failed, msgClass is still null and the listener is stored under
        // a null key. A second registration for the same message class replaces the first
        // listener.
        fInterestList.put(msgClass, new InterestItem(l, o));
    }

    /**
     * @param d
     */
    public void callListener(String hostName, DataPtDeltaMsg d) {

        // Matching uses the exact runtime class, so a message whose class only extends a
        // registered class finds no entry.
        InterestItem i = fInterestList.get(d.getClass());
        // Messages with no registered interest are silently dropped.
        if  (i != null)
            i.callListener(hostName, d);
    }
}
