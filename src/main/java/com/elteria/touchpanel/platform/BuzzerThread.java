package com.elteria.touchpanel.platform;

import com.pi4j.wiringpi.SoftTone;
import com.elteria.touchpanel.settings.TPSettings;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays buzzer sounds through SoftTone on its own thread, driven by a queue of actions.
 */
public class BuzzerThread {
    private enum BuzzerActions {
        CLICK_SOUND,
        SHUTDOWN;
    }

    private class BuzzerAction {
        final BuzzerActions sound;

        BuzzerAction(BuzzerActions sound) {
            this.sound = sound;
        }
    }


    private BlockingQueue<BuzzerAction> buzzerActionQueue = new ArrayBlockingQueue<>(15);
    private static Logger logger = LoggerFactory.getLogger(BuzzerThread.class);

    private InnerThread innerThread;

    /// pin for the buzzer
    private static final int BUZZER_PIN = 25;

    private int getBuzzerFrequency() {
        return 4200; // hz
    }

    private long getBuzzerDuration() {
        return 3; // number millis to make the buzzer go
    }


    private class InnerThread implements Runnable {
        boolean shutdownFlag = false;

        @Override
        public void run() {
            logger.debug("BuzzerLoop Thread Starting...");

            SoftTone.softToneCreate(BUZZER_PIN);

            try {
                do {
                    // Action describes what to do
                    BuzzerAction action = buzzerActionQueue.take();

                    // we got an action to do, lets see if its a Click, if so,
                    // we can purge all the next actions if they are all click.
                    BuzzerAction nextaction = buzzerActionQueue.peek(); // this wont remove it.
                    while (nextaction != null && (nextaction.sound == BuzzerActions.CLICK_SOUND)) {
                        logger.debug("CLICK COLLAPSE!!");
                        buzzerActionQueue.take(); // this will remove it.
                        nextaction = buzzerActionQueue.peek(); // this wont remove it.
                    }

                    switch (action.sound) {
                        case CLICK_SOUND:
                            SoftTone.softToneWrite(BUZZER_PIN, getBuzzerFrequency());
                            Thread.sleep(getBuzzerDuration());
                            SoftTone.softToneWrite(BUZZER_PIN, 0);
                            break;

                        // die thread die
                        case SHUTDOWN:
                            shutdownFlag = true;
                            break;
                    }
                } while (!shutdownFlag);
                logger.debug("BuzzerLoop Thread shutdown...");
            } catch (InterruptedException e) {
                logger.debug("BuzzerLoop Thread interrupted");
            }
        }
    }

    private void queueAction(BuzzerAction act) {
        buzzerActionQueue.offer(act);
    }

    public BuzzerThread() {
        innerThread = new InnerThread();
        Thread t = new Thread(innerThread, "Buzzer Thread");
        t.start();
    }

    public void shutdown() {
        queueAction(new BuzzerAction(BuzzerActions.SHUTDOWN));
    }

    public void playClickSound() {
        if (!TPSettings.getInstance().useClickSounds.get()) {
            return;
        }
        queueAction(new BuzzerAction(BuzzerActions.CLICK_SOUND));
    }
}
