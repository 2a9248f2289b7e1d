package com.elteria.nrcstatedelta;

import com.elteria.nrcstatedelta.common.CfgFileNRC1142;
import com.elteria.nrcstatedelta.common.DriverString;
import com.elteria.nrcstatedelta.common.EventIDEnum;
import com.elteria.nrcstatedelta.common.FormatUtils;
import com.elteria.nrcstatedelta.common.ParseException;
import com.elteria.nrcstatedelta.common.ProjectorDriverName;
import com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg;
import com.elteria.nrcstatedelta.msgImpl.DataPtDeltaListener;
import com.elteria.nrcstatedelta.msgImpl.DataPtLampStats;
import com.elteria.nrcstatedelta.msgImpl.DataPtNRCConfigFile;
import com.elteria.nrcstatedelta.msgImpl.DataPtRS232Msg;
import com.elteria.nrcstatedelta.msgImpl.LampHourStat;
import com.elteria.utils.TimerSingleton;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for handling make query and response.  Currently handles Panasonic, NEC and Mitsubishi bulb queries.
 *
 */
public abstract class LampLifeQuery implements DataPtDeltaListener {
    private static final Logger logger= LoggerFactory.getLogger(LampLifeQuery.class);

    /**
     * Exception type for errors in the lamp life query module
     *
     */
    public static class LampLifeQueryException extends Exception {
        /**
         * Construct this exception
         * 
         * @param exp the exception message
         */
        public LampLifeQueryException(String exp) {
            super(exp);
        }
    }

    /** ppoll command parrams, set from NRC dp */
    protected CfgFileNRC1142.ActionRS232 queryCmdParams = null;
    /** our local datapoint object holding data */
    protected DataPtLampStats ls;
    /** true if we need a query on the next power poll response, set on start */
    private boolean executeQueryOnNextRX = false;
    /** cfg dp for getting data */
    protected DataPtNRCConfigFile cfgDp;
    /** # the query we are on */
    private int queryIdx;
    /** temp holding lamp hours from each query */
    protected ArrayList<LampHourStat> reportedLampHours;
    /** the timeout timer */
    private TimerSingleton.TimerTaskExecutor timerExpiryTask = null;

    /**
     * Callback interface for queries. 
     *
     */
    public static abstract class LampQueryCallbacks {
        /**
         * Send a query to the projector.
         * @param cmd the rs232 command
         */
        public abstract void doQuery(CfgFileNRC1142.ActionRS232 cmd);
    }

    /** our callback */
    private LampQueryCallbacks callbacks = null;

    /** for detecting excessive comms queries, the last lamp query time */
    protected long bulbLifeRequestTime = 0;
    /** for detecting excessive comms queries, the time at last power poll rs232 command */
    protected long lastPPollTime = 0;

    /**
     * Build the query command, overridden for each type of projector. 
     * 
     * @param lampIdx The lamp to get the query for (0 based) 
     * @return The command to run
     */
    protected abstract String bulbQueryCommand(int lampIdx);
    /**
     * Turn the query string into data
     * @param lampIdx the lamp to parse values for (0 based)
     * @param resp the response from the projector
     * @return total lamp hours
     * @throws LampLifeQueryException
     */
    protected abstract ArrayList<LampHourStat> parseResponse(int lampIdx, CharSequence resp) throws LampLifeQueryException;
    protected abstract long getTimeoutInMS();

    /**
     * return the max hours value for this lamp
     * @param queryIdx
     * @return
     */
    protected float getMaxHours(int queryIdx) {
        // The max-hours list must be non-null and hold an entry for queryIdx.
        return ls.getUserMaxLampHours().get(queryIdx);
    }

    /**
     * Create a lamp life query handler
     * @param cfgDp the config file DP that describes the queries
     * @param act the act cmd to send the query
     * @return
     * @throws LampLifeQueryException
     */
    public static LampLifeQuery LampLifeQueryFactory(DataPtNRCConfigFile cfgDp, LampQueryCallbacks act) throws LampLifeQueryException {
        // Checks run in order: the driver name must parse, power sensing must be RS232 (lamp
        // replies are told apart from power poll replies on that port), then the manufacturer is
        // matched ignoring case.
        ProjectorDriverName projname = cfgDp.getConfigFile().getProjDriverName();
        if (projname == null)
            throw new LampLifeQueryException("The projector name could not be parsed:"+cfgDp.getConfigFile().getRawProjName());
        if (cfgDp.getConfigFile().getPowerSenseType() != CfgFileNRC1142.PowerSenseType.POWER_SENSE_RS232)
            throw new LampLifeQueryException("Power polling is not enabled on this projector.");
        if (projname.getMfgr().equalsIgnoreCase("panasonic"))  //$NON-NLS-1$
            return new LampLifeQueryPanasonic(cfgDp, act);
        if (projname.getMfgr().equalsIgnoreCase("nec"))  //$NON-NLS-1$
            return new LampLifeQueryNEC(cfgDp, act);
        if (projname.getMfgr().equalsIgnoreCase("mitsubishi"))
            return new LampLifeQueryMitsubishi(cfgDp, act);
        throw new LampLifeQueryException("No lamp life query is currently available for "+projname.getMfgr() + ". Contact SP Controls.");
    }

    /**
     * @param cfgDp
     * @param act is an implementation of the interface than allows 
     *            the LampLifeQuery code to call back to the application to get its state delta registered
     *            and to send a RS232 cmd.
     */
    public LampLifeQuery(DataPtNRCConfigFile cfgDp, LampQueryCallbacks act) {
        this.cfgDp = cfgDp;
        ls = cfgDp.getParentObject().getDataPoint(DataPtLampStats.class);
        // Queries go out with the power poll's command params, and the same node and port are used
        // to recognise replies.
        queryCmdParams = new CfgFileNRC1142.ActionRS232(cfgDp.getConfigFile().getPpollCmdParms());
        this.callbacks = act;
        //ordinarily this comes from the event table, but we get it from a param, so set it for the delta
        queryCmdParams.evid = EventIDEnum.eEV_TEST_CMD;
    }

    /*
     * DataPtDeltaListener implementation
     */
    /* (non-Javadoc)
     * @see com.elteria.nrcstatedelta.msgImpl.DataPtDeltaListener#nrcDeltaEvent(com.elteria.nrcstatedelta.msgAbstracts.DataPtDeltaMsg)
     */
    @Override
    public void nrcDeltaEvent(DataPtDeltaMsg delta) {
        // Only RS232 message deltas are expected here; any other delta type throws
        // ClassCastException.
        DataPtRS232Msg.DataPtRS232MsgDeltaMsg d = (DataPtRS232Msg.DataPtRS232MsgDeltaMsg)delta;

        parseRS232Response(d);
    }

    /**
     * @return The number of queries that will be sent, default is 1, overridden to support more
     */
    protected int maxQueries() {
        // A null or empty max-hours list still gives one query; a list of three entries gives
        // three queries.
        return ls.getUserMaxLampHours() == null ? 1 : Math.max( ls.getUserMaxLampHours().size(), 1);
    }
    /**
     * @param d
     */
    synchronized private void parseRS232Response(DataPtRS232Msg.DataPtRS232MsgDeltaMsg d) {
        /*
         * Only responses on the power poll node and port are handled here.  While a query timer is active the
         * response is taken as the answer to the lamp query, otherwise it is a power poll response.
         */
        if (d.node != queryCmdParams.node || d.port != queryCmdParams.port) {
            // Replies on any other node or port are ignored, so they neither answer a pending lamp
            // query nor count as a power poll reply.
            return; 
        }
        //This rs232 response is handled in this class
        if (timerExpiryTask == null || timerExpiryTask.getIsActive() == false) {
            //this can happen b/c we intentionally start the queries without knowing if a timer is running...
            lastPPollTime = System.currentTimeMillis();

            // The first power poll reply after startLampQueries starts the cycle. Clearing the
            // flag under this lock stops the fallback timer from starting a second cycle.
            if (executeQueryOnNextRX) {
                executeQueryOnNextRX = false;
                setupAndStartQuery();
            }
        }
        else {
            logger.debug("got lamp query reply: "+FormatUtils.hexDump(d.bytes));
            // Cancel the timeout so it cannot also call moveToNext for the query just answered.
            timerExpiryTask.cancel();
            // parse the result as bulbs
            try {
                // queryIdx still holds the index of the query this reply answers; moveToNext
                // advances it afterwards.
                ArrayList<LampHourStat> reportedHours = parseResponse(queryIdx, d.bytes);
                if (reportedHours != null)
                    reportedLampHours.addAll(reportedHours);
                moveToNext(null);
            } catch (LampLifeQueryException e) {
                // A reply that cannot be parsed ends the whole cycle, and hours collected from
                // earlier lamps are dropped.
                moveToNext(e.getMessage());
            }
        }
    }

    /**
     * 
     */
    private void setupAndStartQuery() {
        // Each run starts with an empty list and lamp 0, so nothing carries over from an earlier
        // run.
        reportedLampHours = new ArrayList<LampHourStat>();
        queryIdx = 0;
        startQueryCycle();
    }

    /**
     * timer expired and we didn't get a response to the query:
     * 
     */
    synchronized protected void queryTimerExpiry() {
        moveToNext("Failed to get a response");
    }

    /**
     * @return the command for the current query index, or null if it could not be parsed
     */
    private CfgFileNRC1142.ActionRS232 getBulbQueryCfgLine() {
        CfgFileNRC1142.ActionRS232 ret = null;
        try {
            // The command is wrapped in quotes and replaces the code string on the shared
            // queryCmdParams, so each query overwrites the last one's.
            queryCmdParams.codeString = new DriverString("\""+bulbQueryCommand(queryIdx)+"\"",true, true);  //$NON-NLS-1$//$NON-NLS-2$
            ret = queryCmdParams;
        } catch (ParseException e) {
            logger.error("bulb life query parse exception ", e); //$NON-NLS-1$
        }
        return ret;
    }

    /*
     * mechanics of the query
     */
    private void startQueryCycle() {
        CfgFileNRC1142.ActionRS232 qry = getBulbQueryCfgLine();
        if (qry == null) {
            moveToNext("The lamp query could not be built");
            return;
        }
        callbacks.doQuery(qry);
        logger.debug("sending qry idx: "+queryIdx+ " qry: "+qry); //$NON-NLS-1$ //$NON-NLS-2$
        // the request time is taken when the query is sent, and the timeout starts from the send as well
        bulbLifeRequestTime = System.currentTimeMillis(); 
        // The timeout is armed only after the query is sent. While it is active, the next reply on
        // the port is taken as the lamp answer.
        timerExpiryTask = new TimerSingleton.TimerTaskExecutor(new TimerSingleton.ExpiryAction() {
            @Override
            public void doExpiry() {
                queryTimerExpiry();
            };
        }, getTimeoutInMS());
    }

    /**
     * a query cycle has succeeded or failed.  If we succeeded, then start the next query if necessary.  otherwise
     * notify the user that we failed and stop.
     * @param failureMessage
     */
    private void moveToNext(String failureMessage) {
        logger.debug("Move to next with "+ (failureMessage == null ? "success!" : "failure: "+failureMessage));
        //if we had a failure, then notify of the failure and stop sending queries
        if (failureMessage == null) {
            int maxLamps = maxQueries();
            //query the next
            queryIdx++;
            // With maxQueries of 2, lamps 0 and 1 are queried, and then the hours are reported
            // once.
            if (queryIdx < maxLamps) {
                startQueryCycle();
            }
            else {
                //report the collected hours to the lamp stats data point
                ls.setLampHoursFromQuery(null, reportedLampHours);
                // Clearing the timer makes later replies count as power poll replies again and
                // lets startLampQueries arm a new run.
                timerExpiryTask = null;
            }
        }
        else {
            //report the failure to the lamp stats data point
            ls.setLampHoursFromQuery(failureMessage, null);
            // On a timeout this timer has already fired, and cancelling it again is harmless to
            // the flow.
            if (timerExpiryTask != null)
                timerExpiryTask.cancel();
            timerExpiryTask = null;
        }
    }
    /**
     * 
     */
    synchronized public void startLampQueries() {
        // Calls made while a query is pending are ignored. The fallback timer is not kept, so
        // shutdown stops it only by clearing executeQueryOnNextRX.
        if (timerExpiryTask == null) {
            executeQueryOnNextRX = true;
            // With a 5000 ms polling interval, the query starts after 10000 ms if no poll reply
            // comes first.
            new TimerSingleton.TimerTaskExecutor(new TimerSingleton.ExpiryAction() {
                @Override
                public void doExpiry() {
                    synchronized (LampLifeQuery.this) {
                        if (executeQueryOnNextRX == false)
                            return;
                        executeQueryOnNextRX = false;
                        //using this as a timer to delay a bit.  check the executeQuery flag twice to make sure 
                        //we don't go into it if we have been cancelled
                        setupAndStartQuery();
                    }
                }
            }, cfgDp.getConfigFile().getPowerPollingIntervalInMS() * 2);  //wait two power polling intervals if no power poll response starts the query first
        }
    }

    /**
     * Shutdown.
     */
    synchronized public void shutdown() {
        // The pending fallback timer checks this flag, so clearing it keeps that timer from
        // starting a query after shutdown.
        executeQueryOnNextRX = false;
        if (timerExpiryTask != null) {
            timerExpiryTask.cancel();
            timerExpiryTask = null;
        }
    }
}
