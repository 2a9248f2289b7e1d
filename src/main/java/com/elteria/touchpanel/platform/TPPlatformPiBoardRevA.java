/*
 * Serves as the Raspberry Pi board platform for the touch panel, wiring the on-board hardware to
 * the generic platform calls. The constructor logs system details through pi4j and starts
 * wiringPi. It then creates the shell, buzzer, sensor and backlight threads and makes sure I2C bus
 * 3 exists, adding it through a shell command if needed. After that it reads the HAT EEPROM to set
 * the EEPROM status and seed the sensor's convergence threshold, and provisions a GPIO input whose
 * edges go to registered IR listeners. Nearly every public method just forwards to one of the four
 * threads, so those threads must exist before any of them is called.
 */
package com.elteria.touchpanel.platform;

import com.pi4j.io.gpio.GpioController;
import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.GpioPinDigitalInput;
import com.pi4j.io.gpio.PinPullResistance;
import com.pi4j.io.gpio.PinState;
import com.pi4j.io.gpio.RaspiPin;
import com.pi4j.io.gpio.event.GpioPinDigitalStateChangeEvent;
import com.pi4j.io.gpio.event.GpioPinListenerDigital;
import com.pi4j.io.i2c.I2CBus;
import com.pi4j.io.i2c.I2CDevice;
import com.pi4j.io.i2c.I2CFactory;
import com.pi4j.io.i2c.impl.I2C16bitAddrProvider;
import com.pi4j.platform.PlatformManager;
import com.pi4j.system.NetworkInfo;
import com.pi4j.system.SystemInfo;
import com.pi4j.wiringpi.Gpio;
import com.elteria.nrcstatedelta.webviewhttp.HttpRequestObject;
import com.elteria.touchpanel.platform.pieeprom.EEpromFormatException;
import com.elteria.touchpanel.platform.pieeprom.EEpromSettings;
import com.elteria.touchpanel.platform.pieeprom.EEpromStructure;
import com.elteria.touchpanel.settings.TPSettings;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.text.ParseException;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TPPlatformPiBoardRevA extends TPPlatform {
	private static Logger logger = LoggerFactory.getLogger (TPPlatformPiBoardRevA.class) ;
	
	/**
	 * Obtained from GpioFactory only at the end of the constructor, after the EEPROM check has
	 * started.
	 */
	private GpioController gpio ;
	/**
	 * Input on RaspiPin GPIO_21; its state changes are the only source of IR detector events.
	 */
	private GpioPinDigitalInput irlearner ;
	
	private SensorVL6180Thread sensorThread ;
	private BuzzerThread buzzerThread ;
	private ShellThread shellThread ;
	private BacklightThread backlightThread ;
	/**
	 * Assigned only when checkEEpromStatus finds a device at address 80 on bus 3; until then it is
	 * null, and setConvergenceThreshold persists through it.
	 */
	private EEpromStructure eepromStructure ;
	
	/**
	 * Copy-on-write so fireIRDetectorListeners can iterate on the GPIO event thread while other
	 * threads register or remove listeners; each loop walks a snapshot and never sees a concurrent
	 * modification.
	 */
	private CopyOnWriteArrayList<IRDetectorListener> irDetectorListeners = new CopyOnWriteArrayList<> () ;
	/**
	 * Starts as NOT_ONLINE and is changed only by checkEEpromStatus, to FORMATTED on a good read
	 * or NOT_FORMATTED on any caught failure.
	 */
	private EEPromStatus hatEEpromActive = EEPromStatus.NOT_ONLINE ;
	
	public TPPlatformPiBoardRevA () {
		try {
    		// A failure while gathering platform info only prints a stack trace; construction goes
    		// on regardless.
    		getpi4jinfo () ;
    	} catch (IOException | InterruptedException | ParseException e2) {
			e2.printStackTrace ();
		}
    	
    	// wiringPiSetup returns -1 on failure; the early return leaves all four thread fields,
    	// gpio and the IR pin unset.
    	if (Gpio.wiringPiSetup() == -1) {
    		logger.error (" ==>> GPIO SETUP FAILED") ;
    		return ;
    	}
    	
    	// The threads are built before the EEPROM step because the dtoverlay call needs
    	// shellThread and checkEEpromStatus calls into sensorThread.
    	shellThread = new ShellThread () ;
    	buzzerThread = new BuzzerThread () ;
    	sensorThread = new SensorVL6180Thread () ;
    	backlightThread = new BacklightThread (this) ;
    	
    	
    	try {
    		boolean eepromBusExists = false ;
    		// Scans the reported I2C bus ids; eepromBusExists turns true only if one of them
    		// equals BUS_3.
    		int[] ids = I2CFactory.getBusIds () ;
			for (int id : ids) {
				logger.debug ("bus id report = " + id) ;
				if (id == I2CBus.BUS_3) {
					eepromBusExists = true ;
				}
			}
			
			if (!eepromBusExists) {
				// bus 3 not present: create it with the i2c-gpio overlay, then check the eeprom
				shellexec ("sudo dtoverlay i2c-gpio i2c_gpio_sda=0 i2c_gpio_scl=1 bus=3", (thisReq) -> {
					logger.debug ("dtoverlay result=" + thisReq.exitVal) ;	// should be zero
					checkEEpromStatus () ;
				}) ;			
			} else {
				checkEEpromStatus () ;
			}
    	} catch (IOException e1) {
    		logger.error ("exception checking eeprom", e1) ;
    	}
    	
    	gpio = GpioFactory.getInstance () ;
    	// The pull resistor is OFF, so the pin level is whatever the external circuit drives.
    	irlearner = gpio.provisionDigitalInputPin (RaspiPin.GPIO_21, PinPullResistance.OFF) ;
    	irlearner.addListener (new GpioPinListenerDigital () {
    		@Override
    		public void handleGpioPinDigitalStateChangeEvent (GpioPinDigitalStateChangeEvent event) {
    			// Maps the new pin state to a boolean: HIGH gives true, LOW gives false.
    			fireIRDetectorListeners (event.getState () == PinState.HIGH) ;
    		}
    	}) ;

	}

	@Override
	public void registerIRSensorListener (IRDetectorListener l) {
		// List semantics apply: adding the same listener twice makes it fire twice per edge, and
		// each removal drops one occurrence.
		irDetectorListeners.add (l) ;
	}

	@Override
	public void deRegisterIRSensorListener (IRDetectorListener l) {
		irDetectorListeners.remove (l) ;
	}

	/**
	 * Called on the pi4j event thread; an exception thrown by one listener leaves the loop, so
	 * later listeners miss that edge.
	 */
	private void fireIRDetectorListeners (boolean state) {
		for (IRDetectorListener l: irDetectorListeners) {
			l.irDetectorEdgeChange (state) ;
		}
	}
	
	@Override
	public EEPromStatus isEEpromActive () {
		return hatEEpromActive ;
	}
	
	
	/**
	 * Switches the I2C factory to 16-bit register addressing, opens bus 3 and takes the device at
	 * address 80 (0x50). It then reads the EEPROM contents. A successful read marks the status
	 * FORMATTED and pushes the stored convergence threshold into the sensor. Any of the caught
	 * bus, IO, underflow or format errors marks it NOT_FORMATTED. A null device leaves the status
	 * unchanged.
	 */
	private void checkEEpromStatus () {
		I2CFactory.setFactory(new I2C16bitAddrProvider()) ;
		try {  
			I2CFactory.setFactory(new I2C16bitAddrProvider()) ;
			I2CBus i2cbus = I2CFactory.getInstance(I2CBus.BUS_3) ;
			I2CDevice device = i2cbus.getDevice(80) ;
			if (device != null) {
				eepromStructure = new EEpromStructure (device) ; 
				eepromStructure.readEEprom () ;
				hatEEpromActive = EEPromStatus.FORMATTED ;
				// The value comes from the EEpromSettings singleton after readEEprom has run.
				sensorThread.setConvergenceThreshold (EEpromSettings.getInstance ().getConvergenceThreshold ()) ;
			}
		} catch (I2CFactory.UnsupportedBusNumberException | IOException | BufferUnderflowException | EEpromFormatException e) {
			hatEEpromActive = EEPromStatus.NOT_FORMATTED ;
			logger.debug ("exception checking for eeprom ", e) ;
		}
	}

	@Override
	public boolean useTouchEvents () {
		// This board always reports touch input, with no runtime check.
		return true ;
	}

	@Override
	public void registerProximityListener (SensorVL6180Thread.RawProximityListener l) {
		sensorThread.registerRangeListener (l) ;
	}
	
	@Override
	public void deRegisterProximityListener (SensorVL6180Thread.RawProximityListener caller) {
		sensorThread.deRegisterRangeListener (caller);
	}
	
	@Override
	public void registerAmbientListener (SensorVL6180Thread.RawAmbientLightListener l) {
		sensorThread.registerAmbientListener (l) ;
	}
	
	@Override
	public void deRregisterAmbientListener (SensorVL6180Thread.RawAmbientLightListener caller) {
		sensorThread.deRegisterAmbientListener (caller) ;
	}

	/**
	 * Intentionally empty on this board; calling it has no effect.
	 */
	@Override
	public void pcbtest () {
	}

	/**
	 * Same effect as performPartToPartOffsetCalibration, reachable without going through the
	 * platform interface.
	 */
	public void setOffset () {
		sensorThread.performPartToPartOffsetCalibration () ;
	}

	/**
	 * Same effect as performXtalkCalibration.
	 */
	public void xtalkCal () {
		sensorThread.performXtalkCalibration () ;
	}

	/**
	 * Logs platform, hardware, memory, OS, Java, network, codec and clock details. Each SystemInfo
	 * query has its own catch for UnsupportedOperationException, so one unsupported value skips
	 * only its own line. The Java and network lines are not guarded, so a checked exception there
	 * ends the dump early and reaches the constructor's catch.
	 */
	private void getpi4jinfo () throws IOException, InterruptedException, ParseException {
		logger.info("----------------------------------------------------");
		logger.info("PLATFORM INFO");
		logger.info("----------------------------------------------------");
		try { logger.info("Platform Name     :  " + PlatformManager.getPlatform().getLabel()); } catch (UnsupportedOperationException e) {}
		try { logger.info("Platform ID       :  " + PlatformManager.getPlatform().getId()); } catch (UnsupportedOperationException e) {}
		logger.info("----------------------------------------------------");
		logger.info("HARDWARE INFO");
		logger.info("----------------------------------------------------");
		try { logger.info("Serial Number     :  " + SystemInfo.getSerial()); } catch (UnsupportedOperationException e) {}
		try { logger.info("CPU Revision      :  " + SystemInfo.getCpuRevision()); } catch (UnsupportedOperationException e) {}
		try { logger.info("CPU Architecture  :  " + SystemInfo.getCpuArchitecture()); } catch (UnsupportedOperationException e) {}
		try { logger.info("CPU Part          :  " + SystemInfo.getCpuPart()); } catch (UnsupportedOperationException e) {}
		try { logger.info("CPU Temperature   :  " + SystemInfo.getCpuTemperature()); } catch (UnsupportedOperationException e) {}
		try { logger.info("CPU Core Voltage  :  " + SystemInfo.getCpuVoltage()); } catch (UnsupportedOperationException e) {}
		try { logger.info("CPU Model Name    :  " + SystemInfo.getModelName()); } catch (UnsupportedOperationException e) {}
		try { logger.info("Processor         :  " + SystemInfo.getProcessor()); } catch (UnsupportedOperationException e) {}
		try { logger.info("Hardware          :  " + SystemInfo.getHardware()); } catch (UnsupportedOperationException e) {}
		try { logger.info("Hardware Revision :  " + SystemInfo.getRevision()); } catch (UnsupportedOperationException e) {}
		try { logger.info("Is Hard Float ABI :  " + SystemInfo.isHardFloatAbi()); } catch (UnsupportedOperationException e) {}
		try { logger.info("Board Type        :  " + SystemInfo.getBoardType().name()); } catch (UnsupportedOperationException e) {}
		logger.info("----------------------------------------------------");
		logger.info("MEMORY INFO");
		logger.info("----------------------------------------------------");
		try { logger.info("Total Memory      :  " + SystemInfo.getMemoryTotal()); } catch (UnsupportedOperationException e) {}
		try { logger.info("Used Memory       :  " + SystemInfo.getMemoryUsed()); } catch (UnsupportedOperationException e) {}
		try { logger.info("Free Memory       :  " + SystemInfo.getMemoryFree()); } catch (UnsupportedOperationException e) {}
		try { logger.info("Shared Memory     :  " + SystemInfo.getMemoryShared()); } catch (UnsupportedOperationException e) {}
		try { logger.info("Memory Buffers    :  " + SystemInfo.getMemoryBuffers()); } catch (UnsupportedOperationException e) {}
		try { logger.info("Cached Memory     :  " + SystemInfo.getMemoryCached()); } catch (UnsupportedOperationException e) {}
		try { logger.info("SDRAM_C Voltage   :  " + SystemInfo.getMemoryVoltageSDRam_C()); } catch (UnsupportedOperationException e) {}
		try { logger.info("SDRAM_I Voltage   :  " + SystemInfo.getMemoryVoltageSDRam_I()); } catch (UnsupportedOperationException e) {}
		try { logger.info("SDRAM_P Voltage   :  " + SystemInfo.getMemoryVoltageSDRam_P()); } catch (UnsupportedOperationException e) {}
		logger.info("----------------------------------------------------");
		logger.info("OPERATING SYSTEM INFO");
		logger.info("----------------------------------------------------");
		try { logger.info("OS Name           :  " + SystemInfo.getOsName()); } catch (UnsupportedOperationException e) {}
		try { logger.info("OS Version        :  " + SystemInfo.getOsVersion()); } catch (UnsupportedOperationException e) {}
		try { logger.info("OS Architecture   :  " + SystemInfo.getOsArch()); } catch (UnsupportedOperationException e) {}
		try { logger.info("OS Firmware Build :  " + SystemInfo.getOsFirmwareBuild()); } catch (UnsupportedOperationException e) {}
		try { logger.info("OS Firmware Date  :  " + SystemInfo.getOsFirmwareDate()); } catch (UnsupportedOperationException e) {}
		logger.info("----------------------------------------------------");
		logger.info("JAVA ENVIRONMENT INFO");
		logger.info("----------------------------------------------------");
		logger.info("Java Vendor       :  " + SystemInfo.getJavaVendor());
		logger.info("Java Vendor URL   :  " + SystemInfo.getJavaVendorUrl());
		logger.info("Java Version      :  " + SystemInfo.getJavaVersion());
		logger.info("Java VM           :  " + SystemInfo.getJavaVirtualMachine());
		logger.info("Java Runtime      :  " + SystemInfo.getJavaRuntime());
		logger.info("----------------------------------------------------");
		logger.info("NETWORK INFO");
		logger.info("----------------------------------------------------");
		logger.info("Hostname          :  " + NetworkInfo.getHostname());
		// One log line per address, FQDN and nameserver; an empty result logs nothing for that
		// heading.
		for (String ipAddress : NetworkInfo.getIPAddresses()) {
		    logger.info("IP Addresses      :  " + ipAddress);
		}
		for (String fqdn : NetworkInfo.getFQDNs()) {
		    logger.info("FQDN              :  " + fqdn);
		}
		for (String nameserver : NetworkInfo.getNameservers()) {
		    logger.info("Nameserver        :  " + nameserver);
		}
		logger.info("----------------------------------------------------");
		logger.info("CODEC INFO");
		logger.info("----------------------------------------------------");
		try { logger.info("H264 Codec Enabled:  " + SystemInfo.getCodecH264Enabled()); } catch (UnsupportedOperationException e) {}
		try { logger.info("MPG2 Codec Enabled:  " + SystemInfo.getCodecMPG2Enabled()); } catch (UnsupportedOperationException e) {}
		try { logger.info("WVC1 Codec Enabled:  " + SystemInfo.getCodecWVC1Enabled()); } catch (UnsupportedOperationException e) {}
		logger.info("----------------------------------------------------");
		logger.info("CLOCK INFO");
		logger.info("----------------------------------------------------");
		try { logger.info("ARM Frequency     :  " + SystemInfo.getClockFrequencyArm()); } catch (UnsupportedOperationException e) {}
		try { logger.info("CORE Frequency    :  " + SystemInfo.getClockFrequencyCore()); } catch (UnsupportedOperationException e) {}
		try { logger.info("H264 Frequency    :  " + SystemInfo.getClockFrequencyH264()); } catch (UnsupportedOperationException e) {}
		try { logger.info("ISP Frequency     :  " + SystemInfo.getClockFrequencyISP()); } catch (UnsupportedOperationException e) {}
		try { logger.info("V3D Frequency     :  " + SystemInfo.getClockFrequencyV3D()); } catch (UnsupportedOperationException e) {}
		try { logger.info("UART Frequency    :  " + SystemInfo.getClockFrequencyUART()); } catch (UnsupportedOperationException e) {}
		try { logger.info("PWM Frequency     :  " + SystemInfo.getClockFrequencyPWM()); } catch (UnsupportedOperationException e) {}
		try { logger.info("EMMC Frequency    :  " + SystemInfo.getClockFrequencyEMMC()); } catch (UnsupportedOperationException e) {}
		try { logger.info("Pixel Frequency   :  " + SystemInfo.getClockFrequencyPixel()); } catch (UnsupportedOperationException e) {}
		try { logger.info("VEC Frequency     :  " + SystemInfo.getClockFrequencyVEC()); } catch (UnsupportedOperationException e) {}
		try { logger.info("HDMI Frequency    :  " + SystemInfo.getClockFrequencyHDMI()); } catch (UnsupportedOperationException e) {}
		try { logger.info("DPI Frequency     :  " + SystemInfo.getClockFrequencyDPI()); } catch (UnsupportedOperationException e) {}
    	logger.info("Exiting SystemInfoExample");
	}


	@Override
	public void playClickSound () {
		// Hands the sound to the buzzer thread, so the caller does not wait for playback.
		buzzerThread.playClickSound ();
	}

	@Override
	public void shellexec (String reqTxt, ShellReqCallback callback) {
		shellThread.shellexec (reqTxt, callback);
	}

	@Override
	public void shellexec (String reqTxt) {
		shellThread.shellexec (reqTxt) ;
	}

	@Override
	public void runAsync (PeriodicMonitorAction.ShellAction act) {
		// Runs a single shell action on the shell thread instead of the caller's thread.
		shellThread.runAsync (act);
	}

	@Override
	public void addRecurring (PeriodicMonitorAction act) {
		// The recurring action is managed by the shell thread until stopRecurring is called with
		// the same object.
		shellThread.addRecurring (act);
	}

	@Override
	public void stopRecurring (PeriodicMonitorAction act) {
		shellThread.stopRecurring (act);
	}

	@Override
	public void doExitApp() {
		try {
			backlightThread.shutdown() ; 
			
			TPSettings.getInstance ().unlinkCallbacks () ;

			shellexec ("sudo systemctl start getty@tty1.service") ;

			HttpRequestObject.shutdown () ;
			System.exit (0) ;
		} catch (Exception e) {
			logger.error ("Exception stopping app", e) ;
		}
	}

	@Override
	public void restartApp () {
		// Passes an explicit null callback rather than using the single-argument shellexec.
		shellexec ("sudo systemctl restart touchpanel.service", null) ;
	}

	@Override
	public void doReboot () {
		// Issued through the shell thread like every other command, so the call returns without
		// waiting for the reboot.
		shellexec ("sudo reboot") ;
	}
	
	@Override
	public void setDisableSleepAndDim (boolean disabled) {
		// When disabled is true, the backlight thread is told not to sleep or dim the screen.
		backlightThread.setDisableSleepAndDim (disabled);
	}
	
	@Override
	public void screenTouched () {
		// Each touch is reported to the backlight thread as user activity.
		backlightThread.userIsActive ();
	}

	@Override
	public void registerSensorSetupListener (SensorVL6180Thread.SensorSetupListener l) {
		sensorThread.registerSensorSetupListener (l) ;
	}

	@Override
	public void deRegisterSensorSetupListener (SensorVL6180Thread.SensorSetupListener caller) {
		sensorThread.deRegisterSensorSetupListener (caller) ;
	}

	@Override
	public void setXtalkCompensation (float value) {
		// Forwards the value unchanged; unlike setConvergenceThreshold, nothing is written to the
		// EEPROM.
		sensorThread.setXtalkCompensation (value) ;
	}

	@Override
	public void setPartToPartCalibration (int value) {
		// Forwards the offset unchanged to the sensor, with no persistence.
		sensorThread.setPartToPartCalibration (value) ;
	}

	@Override
	public void setRangeIgnoreThreshold (float value) {
		// Forwards the threshold unchanged to the sensor.
		sensorThread.setRangeIgnoreThreshold (value);
	}

	@Override
	public void performXtalkCalibration () {
		sensorThread.performXtalkCalibration () ;
	}

	@Override
	public void performPartToPartOffsetCalibration () {
		sensorThread.performPartToPartOffsetCalibration () ;
	}

	@Override
	public void performConvTimeCalibration () {
		// Delegates the convergence time calibration to the sensor thread.
		sensorThread.performConvTimeCalibration () ;
	}

	/**
	 * Applies the value to the live sensor first, then stores it in EEpromSettings and writes the
	 * EEPROM. If persist throws IOException, the error is only logged; the sensor keeps the new
	 * value and the stored copy may differ from it.
	 */
	@Override
	public void setConvergenceThreshold (int val) {
		sensorThread.setConvergenceThreshold (val) ;
		EEpromSettings.getInstance ().setConvergenceThreshold(val) ;
		try {
			eepromStructure.persist () ;
		} catch (IOException e) {
			logger.error ("error setConvergenceThreshold:", e) ;
		}
	}

	@Override
	public void registerSleepWakeListener (SleepWakeListener l) {
		// Sleep and wake transitions are decided by the backlight thread, so listeners are called
		// from there.
		backlightThread.registerSleepWakeListener (l);
	}
}
