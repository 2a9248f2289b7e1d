package com.elteria.touchpanel.platform;

import javafx.beans.property.SimpleBooleanProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Superclass for all platform specific API's used by the framework.
 */
public abstract class TPPlatform {

	/**
	 * Starts false.
	 */
	public SimpleBooleanProperty updateReady = new SimpleBooleanProperty(false);

	/**
	 * runs the board test.
	 * implementations for some platforms may be empty.
	 */
	public abstract void  pcbtest();

	/**
	 * Each status carries a short description text.
	 */
	public enum EEPromStatus {
		NOT_ONLINE("i2c fail"),
		NOT_FORMATTED("unformatted"),
		FORMATTED("initialized");

		public final String description;
		EEPromStatus(String description) {
            this.description = description;
		}
	}

	/**
	 * checks if the i2c eeprom is initialized and error free, not online, etc.
	 * implementations for some platforms may be empty.
	 * @return EEPromStatus enum value
	 */
	public abstract EEPromStatus isEEpromActive();
	
	/**
	 * returns whether touch events are passed up through the UI.  false in development environments.
	 * @return boolean
	 */
	public abstract boolean useTouchEvents();
	
	/**
	 * plays "click" sound, where the platform supports it.
	 */
	public abstract void playClickSound();
	
	/**
	 * issues a shell command, optionally with a callback on a platform-specific thread.
	 * nontarget - does nothing.
	 */
	public abstract void shellexec(String reqTxt);
	/**
	 * Returns at once; the callback, if given, receives the filled request.
	 */
	public abstract void shellexec(String req, ShellReqCallback callback);
	public abstract void runAsync(PeriodicMonitorAction.ShellAction act);
	public abstract void addRecurring(PeriodicMonitorAction act);
	public abstract void stopRecurring(PeriodicMonitorAction act);
	
	public abstract void doReboot();
	public abstract void doExitApp();
	public abstract void restartApp();
	
	public abstract void setDisableSleepAndDim(boolean disableSleep);
	
	
	public abstract void registerProximityListener(SensorVL6180Thread.RawProximityListener l);
	public abstract void deRegisterProximityListener(SensorVL6180Thread.RawProximityListener l);
	
	public static interface IRDetectorListener {
		void irDetectorEdgeChange(boolean toggled);
	}
	public abstract void registerIRSensorListener(IRDetectorListener l);
	public abstract void deRegisterIRSensorListener(IRDetectorListener l);
	public abstract void performPartToPartOffsetCalibration();
	
	public abstract void  registerSensorSetupListener(SensorVL6180Thread.SensorSetupListener l);
	public abstract void  deRegisterSensorSetupListener(SensorVL6180Thread.SensorSetupListener l);
	public abstract void setXtalkCompensation(float val);
	public abstract void setPartToPartCalibration(int typeOfCal);
	public abstract void setRangeIgnoreThreshold(float val);
	public abstract void performXtalkCalibration();
	public abstract void performConvTimeCalibration();
	public abstract void setConvergenceThreshold(int val);
	
	public abstract void registerAmbientListener(SensorVL6180Thread.RawAmbientLightListener l);
	public abstract void deRregisterAmbientListener(SensorVL6180Thread.RawAmbientLightListener l);


	public abstract void screenTouched();
	public abstract void registerSleepWakeListener(SleepWakeListener l);
	
	/**
	 * Set once by getInstance; the first call fixes the platform for the rest of the run.
	 */
	private static TPPlatform instance = null;
	private static boolean isOnTarget;
	/**
	 * Builds the platform lazily on the first call; later calls return the same object.
	 */
	public static TPPlatform getInstance() {
		if (instance == null) {
			String osDescription = System.getProperty("os.name");
			isOnTarget = osDescription.equalsIgnoreCase("Linux") && new java.io.File("/sys/class/backlight/rpi_backlight").exists(); // only the board has this backlight; pi4j must not load elsewhere
			// Assigned before the platform object is built, so its constructor already sees the
			// final folder.
			JarDescriptor.fileFolder = isOnTarget?"./":"./tempjars/";

			instance = isOnTarget?new TPPlatformPiBoardRevA():new TPPlatformNonTarget(); 
		}
		return instance;
	}
	
	private static Logger logger = LoggerFactory.getLogger(TPPlatform.class);
	
}
