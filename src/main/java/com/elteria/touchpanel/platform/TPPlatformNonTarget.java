package com.elteria.touchpanel.platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * implementation for development environment (non pi board) related low level hardware / linux commands
 *
 */
public class TPPlatformNonTarget extends TPPlatform {

	
	@Override
	public boolean useTouchEvents() {
		return false;
	}

	@Override
	public void playClickSound() {
		// nothing here on development boxes.
	}

	@Override
	public void registerProximityListener(SensorVL6180Thread.RawProximityListener l) {
		//ignore
	}
	
	@Override
	public void deRegisterProximityListener(SensorVL6180Thread.RawProximityListener l) {
		// ignore
	}

	@Override
	public void registerAmbientListener(SensorVL6180Thread.RawAmbientLightListener l) {
		//ignore
	}
	
	@Override
	public void deRregisterAmbientListener(SensorVL6180Thread.RawAmbientLightListener l) {
		// ignore
	}

	public void restartApp() {
		// does nothing - doesn't make any sense on nontarget.
	}
	
	@Override
	public void pcbtest() {
		// does nothing on non-target platforms
	}

	private static Logger logger = LoggerFactory.getLogger(TPPlatformNonTarget.class);
	
	@Override
	public EEPromStatus isEEpromActive() {
		return EEPromStatus.NOT_ONLINE;
		
	}

	@Override
	public void shellexec(String reqTxt) {
		
	}
	
	@Override
	public void shellexec(String reqTxt, ShellReqCallback callback) {
		
	}

	@Override
	public void runAsync(PeriodicMonitorAction.ShellAction act) {
		
	}

	@Override
	public void addRecurring(PeriodicMonitorAction act) {
		
	}

	@Override
	public void stopRecurring(PeriodicMonitorAction act) {
		
	}

	@Override
	public void  doReboot() {
		//no - doesn't really make sense in development environment
	}
	
	@Override
	public void setDisableSleepAndDim(boolean disabled) {
		
	}
	
	public void  doExitApp() {
		//no - doesn't really make sense in development environment
	}

	@Override
	public void screenTouched() {
		// not implemented
	}

	@Override
	public void registerSleepWakeListener(SleepWakeListener l) {
		// not implemented
		
	}

	@Override
	public void registerSensorSetupListener(SensorVL6180Thread.SensorSetupListener l) {
		// not implemented
	}

	@Override
	public void deRegisterSensorSetupListener(SensorVL6180Thread.SensorSetupListener caller) {
		// not implemented
		
	}

	@Override
	public void setXtalkCompensation(float val) {
		// not implemented
		
	}

	@Override
	public void setPartToPartCalibration(int typeOfCal) {
		// not implemented
		
	}

	@Override
	public void setRangeIgnoreThreshold(float ignThres) {
		// not implemented
		
	}

	@Override
	public void performXtalkCalibration() {
		// not implemented
		
	}

	@Override
	public void performPartToPartOffsetCalibration() {
		// not implemented
		
	}

	@Override
	public void registerIRSensorListener(IRDetectorListener l) {
		//not implemented 
	}

	@Override
	public void deRegisterIRSensorListener(IRDetectorListener l) {
		//not implemented
	}

	@Override
	public void performConvTimeCalibration() {
		// not implemented
	}

	@Override
	public void setConvergenceThreshold(int val) {
		// not implemented
		
	}
}
