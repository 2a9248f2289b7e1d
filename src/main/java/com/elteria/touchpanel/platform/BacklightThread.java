/*
 * Drives the Raspberry Pi LCD backlight from a single worker thread that owns all brightness and
 * sleep state. Public setters, settings listeners and the ambient-light and proximity callbacks
 * never touch that state directly. Each wraps its change in an LCDAction and puts it on a bounded
 * queue, which the worker drains in 50 ms ticks. On each tick the worker adds elapsed time to an
 * idle counter, runs at most one action, and sleeps the panel once the idle counter passes the
 * timeout. It then moves the current level one ramp step toward the requested level by writing
 * sysfs files through the platform's shell executor, with RampingType choosing the step size.
 */
package com.elteria.touchpanel.platform;

import com.elteria.touchpanel.settings.TPSettings;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as both proximity and ambient listener on the platform in the constructor, so sensor
 * readings arrive through the two callbacks below.
 */
public class BacklightThread implements SensorVL6180Thread.RawAmbientLightListener, SensorVL6180Thread.RawProximityListener {
    private static Logger logger = LoggerFactory.getLogger(BacklightThread.class);

    private final TPPlatformPiBoardRevA platform;

    /**
     * Copy-on-write because listeners may be added from callers' threads while the worker iterates
     * the list in doSleep and doWake.
     */
    private CopyOnWriteArrayList<SleepWakeListener> sleepWakeListeners = new CopyOnWriteArrayList<>();
    private InnerThread lcdThread;
    /**
     * Holds at most 15 pending actions; put blocks the caller when full until the worker catches
     * up.
     */
    private BlockingQueue<LCDAction> lcdControlQ = new ArrayBlockingQueue<>(15);

    private interface LCDAction {
        void doAction();
    }

    /**
     * If the caller is interrupted while waiting for space, the action is dropped and the
     * interrupt flag is restored so the caller can still see it.
     */
    private void queueAction(LCDAction act) {
        try {
            lcdControlQ.put(act);
        } catch (InterruptedException e) {
            logger.debug("interrupted", e);
            Thread.currentThread().interrupt();
        }
    }

    public void registerSleepWakeListener(SleepWakeListener l) {
        sleepWakeListeners.add(l);
    }

    /**
     * The worker starts before any settings are queued, so its first pass in run uses the
     * InnerThread defaults, and the settings take effect as the queued actions are drained.
     */
    public BacklightThread(TPPlatformPiBoardRevA parent) {
        this.platform = parent;

        lcdThread = new InnerThread();
        Thread t = new Thread(lcdThread, "LCD backlight Thread");
        t.start();

        platform.registerProximityListener(this);
        platform.registerAmbientListener(this);

        // Each setting is applied once now and again whenever it changes; percentage settings are
        // divided by 100 to reach the [0 - 1] scale, e.g. 40 becomes 0.4.
        this.setUseAutoDimming(TPSettings.getInstance().useAutoDimming.get());
        TPSettings.getInstance().useAutoDimming.addListener((observable, oldValue, newValue) -> setUseAutoDimming(newValue));

        this.setUseProximitySensor(TPSettings.getInstance().useProximitySleep.get());
        TPSettings.getInstance().useProximitySleep.addListener((observable, oldValue, newValue) -> setUseProximitySensor(newValue));

        this.setBacklightTimeout(TPSettings.getInstance().sleepTimoutSecs.get());
        TPSettings.getInstance().sleepTimoutSecs.addListener((observable, oldValue, newValue) -> setBacklightTimeout(newValue.intValue()));

        this.setBacklightLevel(TPSettings.getInstance().userbacklightLevel.get() / 100f);
        TPSettings.getInstance().userbacklightLevel.addListener((observable, oldValue, newValue) -> setBacklightLevel(newValue.floatValue() / 100f));

        this.setMinBacklightLevel(TPSettings.getInstance().minBacklightLevel.get() / 100f);
        TPSettings.getInstance().minBacklightLevel.addListener((observable, oldValue, newValue) -> setMinBacklightLevel(newValue.floatValue() / 100f));

        this.setMaxBacklightLevel(TPSettings.getInstance().maxBacklightLevel.get() / 100f);
        TPSettings.getInstance().maxBacklightLevel.addListener((observable, oldValue, newValue) -> setMaxBacklightLevel(newValue.floatValue() / 100f));
    }

    public void setMaxBacklightLevel(final float level) {
        queueAction(() -> {
            lcdThread.setMaxBacklightLevel(level);
        });
    }

    public void setMinBacklightLevel(final float level) {
        queueAction(() -> {
            lcdThread.setMinBacklightLevel(level);
        });
    }

    /**
     * Converted to milliseconds on the worker; 0 turns sleep off because run only sleeps when
     * timeoutMs is positive.
     */
    public void setBacklightTimeout(final int seconds) {
        queueAction(() -> {
            lcdThread.setTimeoutInterval(seconds * 1000);
        });
    }

    public void setBacklightLevel(float level) {
        queueAction(() -> {
            lcdThread.setBacklightLevel(level);
        });

    }

    public void setUseProximitySensor(boolean bool) {
        queueAction(() -> {
            lcdThread.setUseProximitySensor(bool);
        });
    }

    public void setUseAutoDimming(boolean bool) {
        queueAction(() -> {
            lcdThread.setUseAutoDimming(bool);
        });
    }

    public void setDisableSleepAndDim(boolean bool) {
        queueAction(() -> {
            lcdThread.setDisableSleepAndDim(bool);
        });
    }

    /**
     * Wakes a sleeping panel and, even when awake, restarts the idle timer, which is what holds
     * off sleep while the user interacts.
     */
    public void userIsActive() {
        queueAction(() -> {
            lcdThread.doWake();
        });
    }

    public void shutdown() {
        queueAction(() -> {
            lcdThread.shutdown();
        });
    }

    /**
     * Only readings flagged significant are forwarded, so small fluctuations do not fill the queue
     * or restart ramps.
     */
    @Override
    public void doAmbientLevelChange(double level, double rawLevel, boolean isSignificant) {
        if (isSignificant) {
            queueAction(() -> {
                lcdThread.updateAmbient(level);
            });
        }
    }

    /**
     * Only approaches are forwarded; a user moving away does nothing, and sleep still follows the
     * idle timeout.
     */
    @Override
    public void doProximityChange(Integer level, long convergenceTime, boolean isUserProximate) {
        if (isUserProximate) {
            queueAction(() -> {
                lcdThread.proximityDetected();
            });
        }
    }

    /**
     * Every outside change arrives as a queued action, so these fields are read and written only
     * on the worker thread and need no synchronization.
     */
    private class InnerThread implements Runnable {
        private boolean shutdownFlag = false;
        /**
         * While true, sleep is suppressed and the target stays at full brightness, until
         * setDisableSleepAndDim(false) is queued.
         */
        private boolean disableSleepAndDimming = true; // always start out with dimming disabled.
        private float userbacklightLevel = 1f; // [0.01 - 1]
        private float minBacklightLevel = 0f; // [0 - 1] 0% - 100%
        private float maxBacklightLevel = 1f; // [0 - 1] 0% - 100%
        private float targetBrightness = 1f; // [0 - 1]
        private boolean useAutoDimming = false;
        private boolean useProximitySensor = true;
        /**
         * Idle time after which the panel sleeps; 0 means never.
         */
        private int timeoutMs = 0;
        private final int threadIntervalMS = 50;
        /**
         * Milliseconds since the last wake or sleep/dim toggle; compared with timeoutMs each tick.
         */
        private long accumulatedTheadTime = 0;
        private double ambientLevel = 1;
        /**
         * Starts at 0 so the first call in run differs from the requested level and forces an
         * initial write.
         */
        private float currentLevel = 0;
        private float requestedLevel = 1;
        /**
         * Signed per-tick change: positive when ramping up, negative when ramping down.
         */
        private float stepsize = 1;
        private boolean isSleeping = false;
        private long lastTimeStamp = System.currentTimeMillis();

        private void setTimeoutInterval(int ms) {
            timeoutMs = ms;
        }

        /**
         * Clamped to at least 0.01; it only recalculates when auto-dimming is on, since otherwise
         * the max does not enter the target.
         */
        public void setMaxBacklightLevel(final float level) {
            maxBacklightLevel = Math.max(level, 0.01f);
            if (useAutoDimming) {
                calcAndSetTargetLevel(RampingType.RAMP_IMMEDIATE);
            }
            ;
        }

        public void setMinBacklightLevel(final float level) {
            minBacklightLevel = Math.max(level, 0.01f);
            if (useAutoDimming) {
                calcAndSetTargetLevel(RampingType.RAMP_IMMEDIATE);
            }
            ;
        }


        public void shutdown() {
            shutdownFlag = true;
        }

        private void setUseProximitySensor(boolean bool) {
            //TODO fix proximity sensor, for now the setting is ignored and the proximity sensor is always used
            useProximitySensor = true;
        }

        private void proximityDetected() {
            if (useProximitySensor) {
                doWake();
            }
        }

        /**
         * Recalculates with the slow ambient ramp, so switching auto-dimming on or off fades
         * rather than jumps.
         */
        private void setUseAutoDimming(final boolean bool) {
            useAutoDimming = bool;
            calcAndSetTargetLevel(RampingType.RAMP_AMBIENT);
        }

        /**
         * Only moves the screen at once when auto-dimming is off; with it on, the value is stored
         * for later.
         */
        private void setBacklightLevel(float level) {
            userbacklightLevel = Math.max(level, 0.01f);
            if (!useAutoDimming) {
                calcAndSetTargetLevel(RampingType.RAMP_IMMEDIATE);
            }
        }

        private void updateAmbient(double level) {
            ambientLevel = level;
            calcAndSetTargetLevel(RampingType.RAMP_AMBIENT);
        }

        /**
         * The early return makes a repeated value a no-op, so it does not restart the idle timer.
         * Either way the sleeping flag is cleared and the panel snaps to the new target.
         */
        private void setDisableSleepAndDim(boolean disabled) {
            if (disabled == disableSleepAndDimming) {
                return;
            }
            disableSleepAndDimming = disabled;
            accumulatedTheadTime = 0; // reset this guy.
            isSleeping = false;
            if (disableSleepAndDimming) {
                calcAndSetTargetLevel(RampingType.RAMP_IMMEDIATE);
            } else {
                // wake 'em up
                calcAndSetTargetLevel(RampingType.RAMP_IMMEDIATE);
            }
        }

        /**
         * Returns early when already asleep, so listeners are told only once per transition; the
         * target goes to 0 with the fast sleep/wake ramp.
         */
        private void doSleep() {
            if (isSleeping || disableSleepAndDimming) {
                return;
            }
            logger.debug("Entering Sleep");
            isSleeping = true;
            calcAndSetTargetLevel(RampingType.RAMP_SLEEPWAKE);
            for (SleepWakeListener l : sleepWakeListeners) {
                l.sleepWake(true);
            }
        }

        private void doWake() {
            accumulatedTheadTime = 0; // reset this guy.
            if (!isSleeping) {
                return;
            }
            logger.debug("Exiting Sleep");
            isSleeping = false;
            calcAndSetTargetLevel(RampingType.RAMP_SLEEPWAKE);
            for (SleepWakeListener l : sleepWakeListeners) {
                l.sleepWake(false);
            }
        }

        /**
         * Example with auto-dimming on, min 0.2, max 0.8 and ambient 0.5: target = 0.2 + 0.6 * 0.5
         * = 0.5. Ambient 0 is raised to 0.01, giving 0.206. Only RAMP_IMMEDIATE writes now; other
         * ramps are stepped by the run loop.
         */
        private void calcAndSetTargetLevel(RampingType rampType) {
            if (disableSleepAndDimming) { // for normal processing, ambient and sleep don't happen
                targetBrightness = 1f;
            } else {
                if (!useAutoDimming) {
                    targetBrightness = userbacklightLevel;
                } else {
                    // scale the ambient light by the min/max brightness that the user has set.
                    float ambientScaler = Math.max((float) ambientLevel, 0.01f);
                    targetBrightness = (minBacklightLevel + (maxBacklightLevel - minBacklightLevel) * ambientScaler);
                }
            }

            // this is how bright its requested to set
            requestedLevel = (isSleeping ? 0f : targetBrightness);

            // adjust the stepsize
            stepsize = rampType.calcStepsize(requestedLevel, currentLevel);

            if (rampType == RampingType.RAMP_IMMEDIATE) {
                sendBackLightLevelToOS();
            }
        }

        /**
         * The step is clamped with min or max against requestedLevel, so the last step lands
         * exactly on it and the float comparison then stops further writes.
         */
        private void sendBackLightLevelToOS() {
            if (requestedLevel != currentLevel) {
                logger.debug("LCD brightness req = " + requestedLevel + " currlevel = " + currentLevel + " stepsize=" + stepsize);
                // Example: current 0.2, requested 0.7, step 0.01 gives 0.21 this tick; going down,
                // the step is negative and Math.max stops at the request.
                currentLevel = (requestedLevel > currentLevel ? Math.min(requestedLevel, currentLevel + stepsize) : Math.max(requestedLevel, currentLevel + stepsize));

                int trimmedOutputLevel = getTrimmedLCDBrightnessLevel(currentLevel);
                // Writes the mapped brightness and sets bl_power to 1 when the level is 0, 0
                // otherwise, following the Linux backlight class where 0 means powered on.
                String cmd = "sudo bash -c \"" +
                        "echo " + trimmedOutputLevel + " > /sys/class/backlight/rpi_backlight/brightness; " +
                        "echo " + ((currentLevel > 0) ? "0" : "1") + " > /sys/class/backlight/rpi_backlight/bl_power;" +
                        "\"";
                platform.shellexec(cmd, cmdStatus -> {
                    //TODO cmdStatus -- handle it?
                });
            }
        }

        @Override
        public void run() {
            logger.debug("LCDControlThread Starting...");

            // Uses the defaults, which have sleep and dimming disabled, so the panel is set to
            // full brightness straight away.
            calcAndSetTargetLevel(RampingType.RAMP_IMMEDIATE);

            lastTimeStamp = System.currentTimeMillis();
            try {
                do {
                    // Returns null after 50 ms when idle so the loop keeps ticking; an arriving
                    // action ends the wait early, so ticks can be shorter during bursts.
                    LCDAction action = lcdControlQ.poll(threadIntervalMS, TimeUnit.MILLISECONDS); // timeout once per threadIntervalMS

                    // update the accumulated time, this is used for both sleep and brightness updating.
                    long curTimestamp = System.currentTimeMillis();
                    // Wall-clock delta, so the idle count reflects real time regardless of tick
                    // length.
                    accumulatedTheadTime += curTimestamp - lastTimeStamp;
                    lastTimeStamp = curTimestamp;

                    // a action came in, possibly a wake from proximity,ambient update of backlight
                    if (action != null) {
                        action.doAction();
                    }

                    // accumulatedTheadTime keeps track of how long no-one is interacting with the unit
                    if (timeoutMs > 0 && accumulatedTheadTime > timeoutMs) {
                        // doSleep ignores repeats, so calling it every tick after the timeout has
                        // no further effect.
                        doSleep();
                    }

                    // Advances one ramp step per tick; with RAMP_AMBIENT's 50 steps at 50 ms, a
                    // full fade takes about 2.5 seconds.
                    sendBackLightLevelToOS();

                } while (!shutdownFlag);
                logger.debug("LCDControlThread Thread shutdown...");
            } catch (InterruptedException e) {
                logger.debug("LCDControlThread Thread interrupted");
            }
            // Runs after a queued shutdown or an interrupt. When dimming was on, this snaps the
            // panel to full brightness; the next call then writes any step still pending.
            setDisableSleepAndDim(true);
            sendBackLightLevelToOS();
        }
    }

    /**
     * Each constant spreads the gap over a number of ticks but never steps less than a minimum.
     * Waking from 0 to 0.8 with RAMP_SLEEPWAKE: 0.8 / 3 = 0.267 beats 0.2, so three ticks.
     * Sleeping from 0.8: -0.8 / 10 = -0.08, so ten ticks.
     */
    private enum RampingType {
        // ramp it up fast, ramp it down slow.
        RAMP_SLEEPWAKE(.2f, 3, .01f, 10),

        // ramp it up slow, ramp it down slow.
        RAMP_AMBIENT(.01f, 50, .01f, 50),

        // just take it there please right now thankyou.
        RAMP_IMMEDIATE(1, 1, 1, 1);

        RampingType(float minIncStepsize, int numTransitionStepsInc, float minDecStepsize, int numTransitionStepsDec) {
            this.numTransitionStepsInc = numTransitionStepsInc;
            this.numTransitionStepsDec = numTransitionStepsDec;
            this.minIncStepsize = minIncStepsize;
            this.minDecStepsize = minDecStepsize;
        }

        /**
         * RAMP_IMMEDIATE's minimum of 1 makes every step cover the whole [0 - 1] range, so the
         * clamp in sendBackLightLevelToOS reaches the request in one write. Equal levels give 0.
         */
        public float calcStepsize(float requestedLevel, float currentLevel) {
            if (requestedLevel > currentLevel) {
                return Math.max(this.minIncStepsize, (requestedLevel - currentLevel) / this.numTransitionStepsInc);
            } else if (requestedLevel < currentLevel) {
                return Math.min(-this.minDecStepsize, (requestedLevel - currentLevel) / this.numTransitionStepsDec);
            }
            return 0f;
        }

        private final int numTransitionStepsInc;
        private final int numTransitionStepsDec;
        private final float minIncStepsize;
        private final float minDecStepsize;
    }

    // range of the raw LCD brightness value written to the OS
    private static final int MAX_LCD_TRIM = 166;
    private static final int MIN_LCD_TRIM = 30;

    /**
     * Example: 0.5 maps to 30 + (int)(0.5 * 136) = 98, and 1 maps to 166; 0 gives 30, but bl_power
     * turns the light off.
     */
    private int getTrimmedLCDBrightnessLevel(float canonical) {
        // map the [0 - 1] level onto the raw LCD brightness range
        return MIN_LCD_TRIM + (int) (canonical * (MAX_LCD_TRIM - MIN_LCD_TRIM));
    }

}
