/*
 * Runs a VL6180X proximity and ambient-light sensor over I2C from one background thread, and
 * pushes readings to registered listeners. Public methods never touch the device: they put lambdas
 * on a small blocking queue, so all register traffic happens on the sensor thread. That thread
 * checks the model ID, loads settings, then loops, either running one queued action or taking a
 * range and a lux reading, and waiting up to 500 ms for the next action. Range and ambient
 * listeners are called when a reading changes. Setup listeners receive calibration values and
 * progress messages from the offset, crosstalk and convergence-time calibrations.
 */
package com.elteria.touchpanel.platform;

import com.pi4j.io.i2c.I2CBus;
import com.pi4j.io.i2c.I2CDevice;
import com.pi4j.io.i2c.I2CFactory;
import com.pi4j.io.i2c.impl.I2C16bitAddrProvider;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SensorVL6180Thread {
	
	/**
	 * Multiplier on the sample standard deviation: the calibrated convergence-time threshold sits
	 * this many deviations below the mean.
	 */
	private static final int THRESHOLD_NUM_STD_DEVIATIONS = 5;

	/**
	 * Range value at or above which the user counts as proximate when no convergence-time
	 * threshold is set (convergenceTimeThreshold <= 0).
	 */
	private static final int PROXIMITY_THRESHOLD = 32;

	private final InnerThread sensorThread;

	/**
	 * Register map: each constant holds a register address and its width in bytes, and
	 * regRead/regWrite use that width to decide how many big-endian bytes to transfer.
	 */
	private enum VL6180X
	{
	    // Identification registers
	    _IDENTIFICATION__MODEL_ID				(0x000,1),
	    _IDENTIFICATION__MODEL_REV_MAJOR		(0x001,1),
	    _IDENTIFICATION__MODEL_REV_MINOR		(0x002,1),
	    _IDENTIFICATION__MODULE_REV_MAJOR		(0x003,1),
	    _IDENTIFICATION__MODULE_REV_MINOR		(0x004,1),
	    _IDENTIFICATION__DATE					(0x006,2),
	    _IDENTIFICATION__TIME					(0x008,2),

	    // System configuration
	    _SYSTEM__MODE_GPIO0						(0x010,1),
	    _SYSTEM__MODE_GPIO1						(0x011,1),
	    _SYSTEM__HISTORY_CTRL					(0x012,1),
	    _SYSTEM__INTERRUPT_CONFIG_GPIO			(0x014,1),
	    _SYSTEM__INTERRUPT_CLEAR				(0x015,1),
	    _SYSTEM__FRESH_OUT_OF_RESET				(0x016,1),
	    _SYSRANGE__START						(0x018,1),

	    // Range measurement
	    _SYSRANGE__INTERMEASUREMENT_PERIOD		(0x01B,1),
	    _SYSRANGE__CROSSTALK_COMPENSATION_RATE	(0x01E,2),
	    _SYSRANGE__PART_TO_PART_RANGE_OFFSET	(0x024,1),
	    _SYSRANGE__RANGE_IGNORE_VALID_HEIGHT	(0x025,1),
	    _SYSRANGE__RANGE_IGNORE_THRESHOLD		(0x026,2),
	    _SYSRANGE__RANGE_CHECK_ENABLES			(0x02D,1),
	    _SYSRANGE__VHV_RECALIBRATE				(0x02E,1), // undocumented
	    _SYSRANGE__VHV_REPEAT_RATE				(0x031,1), // undocumented

	    // Ambient light measurement
	    _SYSALS__START							(0x038,1),
	    _SYSALS__INTERMEASUREMENT_PERIOD		(0x03E,1),
	    _SYSALS__ANALOGUE_GAIN					(0x03F,1),
	    _SYSALS__INTEGRATION_PERIOD				(0x040,2),

	    // Results
	    _RESULT__RANGE_STATUS					(0x04D,1),
	    _RESULT__INTERRUPT_STATUS_GPIO			(0x04F,1),
	    _RESULT__ALS_VAL						(0x050,2),
	    _RESULT__RANGE_VAL						(0x062,1),
	    _RESULT__RANGE_RAW						(0x062,1),
	    _RESULT__RANGE_RETURN_RATE				(0x066,2),
	    _RESULT__RANGE_RETURN_CONV_TIME			(0x07C,4),
	    _RESULT__RANGE_REFERENCE_CONV_TIME		(0x080,4),

	    // Read outs params
	    _READOUT__AVERAGING_SAMPLE_PERIOD 		(0x10A, 1);

	    public final int reg;
	    public final int numBytes;
	    VL6180X(int reg, int numBytes) {
	        this.reg = reg;
	        this.numBytes= numBytes;
	    }
	}

	/************************************************************************************************
	 * Range Measurement Constants
	 ***********************************************************************************************/

	public enum RangeError
	{
		ERROR_NONE(0b0000),
	    ERROR_SYSERR_1(0b0001), /**< System error - "The VL6180X has been set in an invalid mode 0" - Not expected in this library*/
	    ERROR_SYSERR_5(0b0101), /**< System error - "The range is ignored because a target is detected in the dead zone" - Not expected because the dead zone is not used in this library*/
	    ERROR_ECEFAIL(0b0110), /**< First error code triggered if SYSRANGE__MAX_CONVERGENCE_TIME is reached */
	    ERROR_NOCONVERGE(0b0111), /**< Second error code triggered if SYSRANGE__MAX_CONVERGENCE_TIME is reached */
	    ERROR_RANGEIGNORE(0b1000), /**< area in front of the sensor is not clear, is the cover glass left on? */
	    ERROR_SNR(0b1011), /**< The measurement has a low Signal-to-Noise Ratio (less than 1 photon/14ms) */
	    ERROR_RAWUFLOW(0b1100), /**< The Raw range result is below zero (affected by cross-talk compensation) */
	    ERROR_RAWOFLOW(0b1101), /**< Signal is too strong - The photon flux rate at the sensor is such that the photon counter will saturate. Check for strong IR sources (sun, etc) or dark cover glass*/
	    ERROR_RANGEUFLOW(0b1110), /**< The calculated range is below zero. */
	    ERROR_RANGEOFLOW(0b1111), /**< The range is above 255 (e.g. max 8-bit range is reached) */
	    ERROR_UNKNOWN(-1);
		
	    public final int val;
		RangeError(int val) {
			this.val = val;
		}
		
		/**
		 * Linear scan over all constants; a code with no match is logged and mapped to
		 * ERROR_UNKNOWN, which getRange treats like any other error and throws.
		 */
		public static RangeError lookupError(int val) {
			for (RangeError err : RangeError.values())
				if (err.val == val)
					return err;
			
			logger.error("!!Unknown range error = " + val);

			return ERROR_UNKNOWN;
		}
	}
	

	/************************************************************************************************
	 * Ambient Light Measurement Constants
	 ************************************************************************************************/

	public enum ALSGain
	{
	    ALS_GAIN_1(0x06, 1.f),
	    ALS_GAIN_1_25(0x05, 1.25f),
	    ALS_GAIN_1_67(0x04, 1.67f),
	    ALS_GAIN_2_5(0x03, 2.5f),
	    ALS_GAIN_5(0x02, 5.f),
	    ALS_GAIN_10(0x01, 10.f),
	    ALS_GAIN_20(0x00, 20.f),
	    ALS_GAIN_40(0x07, 40.f);
	    
	    /**
	     * val is the gain code written to the analogue gain register, and factor is what readLux
	     * divides the raw count by to undo that gain.
	     */
	    public final int val;
	    public final float factor;
	    ALSGain(int val, float factor) {
	        this.val = val;
	        this.factor = factor;
	    }
	}

	private static Logger logger = LoggerFactory.getLogger(SensorVL6180Thread.class);
	private I2CDevice device;
	/**
	 * shutdownFlag ends the sensor loop. sensorThreadFailed is set whenever the thread leaves
	 * run(), after a normal shutdown as well as after an error, and from then on queueAction drops
	 * every request.
	 */
	private boolean shutdownFlag = false, sensorThreadFailed = false;
	/**
	 * Null until the first successful range reading; listeners receive null for "not present".
	 */
	private Integer currentRange;
	private double currentAmbient;
	private double currentAmbientRaw;
	/**
	 * Last value of the range return convergence-time register, read after each successful
	 * getRange in updateRange.
	 */
	private long convergenceTime;
	/** a value not greater than 0 means using the range threshold*/
	private long convergenceTimeThreshold = 0;
	/** -1 means no calibration in progress
	 *  >=0 is the count of calibration samples collected so far
	 */
	private int inThresholdStatsCnt = -1;

	/**
	 * Cached copies of the device's calibration registers; the write helpers compare against these
	 * and skip the I2C write when the value is unchanged.
	 */
	public float xtalkCompensation;
	public int partToPartOffset;
	public float rangeIgnoreThreshold;
	/**
	 * Copy-on-write lists let listeners register or deregister from other threads while the sensor
	 * thread iterates them to fire events.
	 */
	private CopyOnWriteArrayList<RawAmbientLightListener> ambientListeners = new CopyOnWriteArrayList<>();
	private CopyOnWriteArrayList<RawProximityListener> rangeListeners = new CopyOnWriteArrayList<>();
	private CopyOnWriteArrayList<SensorSetupListener> setuplisteners = new CopyOnWriteArrayList<>();

	/**
	 * Ring of 100 convergence-time samples for threshold calibration, indexed by
	 * inThresholdStatsCnt; its length also sets how many samples a calibration takes.
	 */
	private long[] thresholdConvTimeSample = new long[100];

	/**
	 * The new listener gets the current setup values at once, with a null message, before it is
	 * added to the list.
	 */
	public void registerSensorSetupListener(SensorSetupListener l) {
		l.doSensorSetupChange(xtalkCompensation, partToPartOffset, rangeIgnoreThreshold, convergenceTimeThreshold, null);
		setuplisteners.add(l);
	}

	public void deRegisterSensorSetupListener(SensorSetupListener caller) {
		setuplisteners.remove(caller);
	}

	/**
	 * Sends the cached ambient values with requiresChange true, so a new listener can set its
	 * state before the next change arrives.
	 */
	public void registerAmbientListener(RawAmbientLightListener l) {
		l.doAmbientLevelChange(currentAmbient, currentAmbientRaw, true);
		ambientListeners.add(l);
	}

	public void deRegisterAmbientListener(Object caller) {
		ambientListeners.remove(caller);
	}

	/**
	 * Sends the current range state immediately, including the proximity decision from
	 * isUserProximate, and then adds the listener.
	 */
	public void registerRangeListener(RawProximityListener l) {
		l.doProximityChange(currentRange == null ? null : new Integer(currentRange), convergenceTime, isUserProximate());
		rangeListeners.add(l);
	}

	public void deRegisterRangeListener(Object caller) {
		rangeListeners.remove(caller);
	}

	
	/**
	 * Queued rather than set directly, so any actions already in the queue run before the loop
	 * exits.
	 */
	public void shutDown() {
		queueAction(() -> shutdownFlag = true);
	}

	/**
	 * The queue holds at most 5 actions, so put() blocks the caller until the sensor thread takes
	 * one. If the wait is interrupted, the action is dropped and the interrupt flag is set again
	 * for the caller.
	 */
	private void queueAction(SensorAction act)
	{
		//do not queue action if sensor thread already failed
		if(sensorThreadFailed)
			return;
		
		try {
			sensorActionQueue.put(act);
		} catch (InterruptedException e) {
			logger.error("sensor action queue failed", e);
			Thread.currentThread().interrupt();
		}
	}

	private BlockingQueue<SensorAction> sensorActionQueue= new ArrayBlockingQueue<>(5);

	private final static int _VL6180X_DEFAULT_I2C_ADDR = 0x29;
	
	/**
	 * Starts the sensor thread at once; device discovery and setup happen on that thread, so a
	 * missing sensor shows up only in the log and through sensorThreadFailed.
	 */
	public SensorVL6180Thread()
	{
		sensorThread= new InnerThread();
		Thread t = new Thread(sensorThread, "VL6180 Sensor Thread");
		t.start();
	}
	
	/**
	 * Runs the blocking calibration on the sensor thread; for its duration, which is at least 10 s
	 * of sleeps, no range or ambient updates take place.
	 */
	public void performPartToPartOffsetCalibration() {
		queueAction(() -> {
			try {
				doPartToPartFffsetCalibration();
			} catch (IOException | InterruptedException e) {
				logger.error("performPartToPartOffsetCalibration", e);
			}
		});
	}
	

	public void performXtalkCalibration() {
		queueAction(() -> {
			try {
				xtalkCalibration();
			} catch (IOException | InterruptedException e) {
				logger.error("performXtalkCalibration", e);
			}
		});
	}
	
	/**
	 * Only arms calibration: fireRangeListeners then collects samples on each range change. A
	 * request made while collection is running does not restart it.
	 */
	public void performConvTimeCalibration() {
		queueAction(() -> {
			if(inThresholdStatsCnt == -1)
				inThresholdStatsCnt = 0;
		});
	}

	/**
	 * Like the other setters, the write happens later on the sensor thread, and a value equal to
	 * the cached one writes nothing.
	 */
	public void setXtalkCompensation(float newxtal) {
		queueAction(() -> {
			try {
				writeXtalkComp(newxtal);
			} catch (IOException e) {
				logger.error("setXtalkCompensation", e);
			}
		});
	}

	public void setPartToPartCalibration(int newPtoP) {
		queueAction(() -> {
			try {
				writePartToPartOffset(newPtoP);
			} catch (IOException e) {
				logger.error("setPartToPartCalibration", e);
			}
		});
	}

	public void setRangeIgnoreThreshold(float rangeIgnore) {
		queueAction(() -> {
			try {
				writeRangeIgnoreThreshold(rangeIgnore);
			} catch (IOException e) {
				logger.error("setRangeIgnoreThreshold", e);
			}
		});
	}
	
	/**
	 * A positive value makes isUserProximate compare convergence time; zero or a negative value
	 * falls back to the range threshold.
	 */
	public void setConvergenceThreshold(int convergenceThreshold)
	{
		queueAction(() -> {
			convergenceTimeThreshold = convergenceThreshold;
		});
	}

	private void readXtalkComp() throws IOException {
		// Register holds the rate scaled by 128, so a raw 0x0180 (384) reads back as 3.0; setup
		// listeners are fired only if this differs from the cached value.
		float xtalk = regRead(VL6180X._SYSRANGE__CROSSTALK_COMPENSATION_RATE) / 128F;
		logger.debug("read xtalkCompensationRate = " + xtalk);
		if (xtalk != xtalkCompensation) {
			xtalkCompensation = xtalk;
			fireSensorSetupListener(xtalkCompensation, partToPartOffset, rangeIgnoreThreshold, convergenceTimeThreshold, null);
		}
	}

	private void writeXtalkComp(float newXtalk) throws IOException {
		if (xtalkCompensation == newXtalk)
			return;
		logger.debug("New _SYSRANGE__CROSSTALK_COMPENSATION_RATE = " + newXtalk);
		// Example: 0.5 becomes 64, written as two bytes 0x00 0x40; any fraction below 1/128 is
		// truncated.
		regWrite(VL6180X._SYSRANGE__CROSSTALK_COMPENSATION_RATE, (int) (newXtalk * 128F));
		xtalkCompensation = newXtalk;
	}

	private void readRangeIgnoreThreshold() throws IOException {
		float ignoreThresh = regRead(VL6180X._SYSRANGE__RANGE_IGNORE_THRESHOLD) / 128F;
		logger.debug("read rangeIgnoreThreshold = " + ignoreThresh);

		if (ignoreThresh != rangeIgnoreThreshold) {
			rangeIgnoreThreshold = ignoreThresh;
			fireSensorSetupListener(xtalkCompensation, partToPartOffset, rangeIgnoreThreshold, convergenceTimeThreshold, null);
		}
	}

	private void writeRangeIgnoreThreshold(float newThresh) throws IOException {
		if (rangeIgnoreThreshold == newThresh)
			return;
		logger.debug("writing rangeIgnoreThreshold = " + newThresh);

		regWrite(VL6180X._SYSRANGE__RANGE_IGNORE_THRESHOLD, (int) (newThresh * 128F));

		rangeIgnoreThreshold = newThresh;
	}

	private void readPartToPartOffset() throws IOException {
		// The byte cast sign-extends the 8-bit register, so raw 0xF6 becomes -10 rather than 246.
		int val = (byte) regRead(VL6180X._SYSRANGE__PART_TO_PART_RANGE_OFFSET); // two's complement
		logger.debug("read partToPartOffset = " + val);
		if (val != partToPartOffset) {
			partToPartOffset = val;
			fireSensorSetupListener(xtalkCompensation, partToPartOffset, rangeIgnoreThreshold, convergenceTimeThreshold, null);
		}
	}

	private void writePartToPartOffset(int newOffset) throws IOException {
		if (partToPartOffset == newOffset)
			return;
		logger.debug("writing partToPartOffset = " + newOffset);
		regWrite(VL6180X._SYSRANGE__PART_TO_PART_RANGE_OFFSET, newOffset);
		partToPartOffset = newOffset;
	}


	/**
	 * Expects a target at 50 mm. It zeroes the offset register, averages up to 20 valid ranges
	 * taken 500 ms apart, writes 50 minus that average as the new offset, and reads it back so the
	 * cache and listeners update.
	 */
	private void doPartToPartFffsetCalibration() throws IOException, InterruptedException
	{
		logger.debug("mirror should be at 50mm");
		fireSensorSetupListener(xtalkCompensation, partToPartOffset, rangeIgnoreThreshold, convergenceTimeThreshold, "mirror should be at 50mm");

		// The offset must be zero while sampling, or the average would already include the old
		// correction.
		regWrite(VL6180X._SYSRANGE__PART_TO_PART_RANGE_OFFSET, 0);
		
		int rangesum = 0;
		int numsamples = 20;
		int numvalid = 0;
		for (int i = 0; i < numsamples; ++i) {
			fireSensorSetupListener(xtalkCompensation, partToPartOffset, rangeIgnoreThreshold, convergenceTimeThreshold,
					"mirror should be at 50mm \nsample " + i + "of 20");
			try {
				int range = getRange();
				rangesum += range;
				numvalid++;
				logger.debug("    range sample=" + range);
				Thread.sleep(500);
			} catch (RangeErrorException | TimeoutException e) {
				logger.error(e.getMessage());
			}
		}

		// Only successful samples count; a sample that raised a range error or timeout is skipped,
		// and its 500 ms sleep is skipped with it.
		float rangeAvg = rangesum / (float) numvalid;
		logger.debug("average range = " + rangeAvg);

		// Example: an average of 47.6 truncates to 47, giving offset 3; an average of 53.2 gives
		// -3, which regWrite sends as 0xFD.
		byte offset = (byte) 50;
		offset -= (byte) rangeAvg;

		fireSensorSetupListener(xtalkCompensation, partToPartOffset, rangeIgnoreThreshold, convergenceTimeThreshold, "new offset should be=" + offset + "\n average range=" + rangeAvg);
		regWrite(VL6180X._SYSRANGE__PART_TO_PART_RANGE_OFFSET, offset);
		readPartToPartOffset();
	}

	private int getRangeConvergenceTime() throws IOException {
		return regRead(VL6180X._RESULT__RANGE_RETURN_CONV_TIME);
	}

	private float getRangeReturnRate() throws IOException {
		return regRead(VL6180X._RESULT__RANGE_RETURN_RATE) / 128F;
	}

	/**
	 * Expects a low-reflectance target at 100 mm. With compensation zeroed, it averages range and
	 * return rate over 20 tries and derives a crosstalk rate from how far the measured range falls
	 * short of 100.
	 */
	private void xtalkCalibration() throws IOException, InterruptedException {
		logger.debug("<3% reflective surface should be at 100mm");
		fireSensorSetupListener(xtalkCompensation, partToPartOffset, rangeIgnoreThreshold, convergenceTimeThreshold, "<3% reflective surface should be at 100mm");
		// Compensation is cleared first so the sampled ranges and rates are uncorrected.
		regWrite(VL6180X._SYSRANGE__CROSSTALK_COMPENSATION_RATE,0);
		int rangesum = 0;
		float returnRateSum = 0;
		int numsamples = 20;
		int numvalid = 0;
		for (int i = 0; i < numsamples; ++i) {
			try {
				int range = getRange();
				float returnRate = getRangeReturnRate();
				returnRateSum += returnRate;
				rangesum += range;
				numvalid++;
				logger.debug("    range sample=" + range + " return rate = " + returnRate);
			} catch (RangeErrorException | TimeoutException e) {
				logger.error(e.getMessage());
			}
			Thread.sleep(500);
		}

		float rangeAvg = rangesum / (float) numvalid;
		float rateAvg = returnRateSum / (float) numvalid;

		// Example: average rate 0.8 and average range 90 give 0.8 * (1 - 0.9) = 0.08, written as
		// (int)(0.08 * 128) = 10.
		float newXtalk = rateAvg * (1F - (rangeAvg / 100F));

		logger.debug("average range = " + rangeAvg +
					" avgreturn rate = " + rateAvg + 
					"new xtalk = " + newXtalk
				  );
		
		fireSensorSetupListener(xtalkCompensation, partToPartOffset, rangeIgnoreThreshold, convergenceTimeThreshold, "new xtalk should be="
				+ newXtalk + "\navgreturn rate=" + rateAvg+ "\naverage range=" + rangeAvg);

		// Written directly rather than through writeXtalkComp, so the cache is still the old value
		// and readXtalkComp sees the change and notifies listeners.
		regWrite(VL6180X._SYSRANGE__CROSSTALK_COMPENSATION_RATE, (int) (newXtalk * 128F));
		readXtalkComp();
	}


	/**
	 * Single-shot range: wait for device ready (bit 0 of range status), start, wait for the
	 * range-ready bit (0x04) in the interrupt status, read the result, clear interrupts, then
	 * check the error code. Each wait times out after about 200 ms.
	 */
	private int getRange() throws IOException,RangeErrorException,InterruptedException, TimeoutException
	{
		// wait until the device is ready for a new range measurement
		pollWhile(() -> (regRead(VL6180X._RESULT__RANGE_STATUS) & 1) == 0x00);

		//start single shot range measurement
		regWrite(VL6180X._SYSRANGE__START, 0x01);

    	//poll till the range result is ready
		pollWhile(() -> (regRead(VL6180X._RESULT__INTERRUPT_STATUS_GPIO) & 0x04) == 0);
	
		// Reads the one-byte result through the device directly rather than via regRead.
		int range = device.read(VL6180X._RESULT__RANGE_VAL.reg);
		
		regWrite(VL6180X._SYSTEM__INTERRUPT_CLEAR,0x07);
	
		// Check status to make sure nothing went wrong.
		RangeError err = RangeError.lookupError(regRead(VL6180X._RESULT__RANGE_STATUS) >> 4);
		
		// No convergence is reported as range -1 rather than as an exception, so callers treat it
		// as a valid sample; every other error code throws.
		if (err == RangeError.ERROR_NOCONVERGE) {
			range = -1;
		} else if (err != RangeError.ERROR_NONE) {
			throw new RangeErrorException(err);
		}

		return range;
	}

	public class RangeErrorException extends Exception
	{
		public final RangeError err;
			
		public RangeErrorException(RangeError err){
			super(err.toString());
			this.err= err;
		}

		@Override
		public String toString() {
			return "RangeErrorException="+err;
		}
	}

	public class TimeoutException extends Exception
	{
		public final long timeout;
		public TimeoutException(long timeout) {
			super();
			this.timeout= timeout;
		}
		
		@Override
		public String toString() {
			return "TimeoutException ("+timeout+")";
		}
	}

	/**
	 * Single-shot ambient light reading: route the ALS-ready interrupt, set a 100 ms integration
	 * and the given gain, start, poll for ready, read the 16-bit count, clear interrupts and scale
	 * the count to lux.
	 */
	private float readLux(ALSGain gain) throws IOException, InterruptedException, TimeoutException
	{
		int reg = regRead(VL6180X._SYSTEM__INTERRUPT_CONFIG_GPIO);

		// Clears bits 3 to 5 (the ALS interrupt mode field) and sets them to 4, leaving the range
		// interrupt bits untouched.
		reg &= ~0x38;
		reg |= (0x4 << 3); // IRQ on ALS ready
		regWrite(VL6180X._SYSTEM__INTERRUPT_CONFIG_GPIO, reg);

		//set ALS integration period
		regWrite(VL6180X._SYSALS__INTEGRATION_PERIOD, 100); // 100 ms

		//set ALS gain; 0x40 enables the bias which is required to be on
		regWrite(VL6180X._SYSALS__ANALOGUE_GAIN,0x40|gain.val);

		regWrite(VL6180X._SYSALS__START, 0x01);
		
		//Poll for interrupt
		pollWhile(() -> ((regRead(VL6180X._RESULT__INTERRUPT_STATUS_GPIO) >> 3) &0x7) != 0x4);		
		
		int luxint = regRead(VL6180X._RESULT__ALS_VAL);

		regWrite(VL6180X._SYSTEM__INTERRUPT_CLEAR,0x07);

		// Example with gain 2.5: a count of 500 gives 500 * 0.32 = 160, divided by 2.5 gives 64
		// lux; the *100 then /100 step leaves the value as it is for the 100 ms integration.
		float lux = luxint * 0.32F;
		/* Calibrated count/lux */
		lux /= gain.factor;
		lux *= 100.0F;
		/* 100ms integration */
		lux /= 100.0F;

		return lux;
	}

	/**
	 * Enable bits for the range check register; load_settings ORs all three into 0x13.
	 */
	private static byte
	BIT_sysrange__signal_to_noise_enable		=0b10000,
	BIT_sysrange__range_ignore_enable			=0b00010,
	BIT_sysrange__early_convergence_enable		=0b00001;

	/**
	 * Writes the fixed register values, configures the public range, ALS and interrupt registers,
	 * then reads back crosstalk, offset and ignore threshold so the cached fields and setup
	 * listeners match the device.
	 */
	private void load_settings() throws IOException {
		// private settings from the app note
		regWrite(0x0207,(byte)1);
		regWrite(0x0208,(byte)1);
		regWrite(0x0096,(byte)0);
		regWrite(0x0097,(byte)0xfd);
		regWrite(0x00e3,(byte)0);
		regWrite(0x00e4,(byte)4);
		regWrite(0x00e5,(byte)2);
		regWrite(0x00e6,(byte)1);
		regWrite(0x00e7,(byte)3);
		regWrite(0x00f5,(byte)2);
		regWrite(0x00d9,(byte)5);
		regWrite(0x00db,(byte)0xce);
		regWrite(0x00dc,(byte)3);
		regWrite(0x00dd,(byte)0xf8);
		regWrite(0x009f,(byte)0);
		regWrite(0x00a3,(byte)0x3c);
		regWrite(0x00b7,(byte)0);
		regWrite(0x00bb,(byte)0x3c);
		regWrite(0x00b2,(byte)9);
		regWrite(0x00ca,(byte)9);
		regWrite(0x0198,(byte)1);
		regWrite(0x01b0,(byte)0x17);
		regWrite(0x01ad,(byte)0);
		regWrite(0x00FF,(byte)0x05);
		regWrite(0x0100,(byte)0x05);
		regWrite(0x0199,(byte)0x05);
		regWrite(0x01a6,(byte)0x1b);
		regWrite(0x01ac,(byte)0x3e);
		regWrite(0x01a7,(byte)0x1f);
		regWrite(0x0030,(byte)0x00);
		
		// Recommended : Public registers - See data sheet for more detail
		// Enables polling for 'New Sample ready' when measurement completes
		regWrite(VL6180X._SYSTEM__MODE_GPIO1, 0x10);
		// Set the averaging sample period (compromise between lower noise and
		// increased execution time)
		regWrite(VL6180X._READOUT__AVERAGING_SAMPLE_PERIOD, 0x30);
		// Sets the light and dark gain (upper nibble). Dark gain should not be
		// changed.
		regWrite(VL6180X._SYSALS__ANALOGUE_GAIN, 0x46);
		// sets the # of range measurements after which auto calibration of system is
		// performed
		regWrite(VL6180X._SYSRANGE__VHV_REPEAT_RATE, 0xFF);
		// Set ALS integration time to 100ms				 
		regWrite(VL6180X._SYSALS__INTEGRATION_PERIOD, 99);
		regWrite(VL6180X._SYSRANGE__VHV_RECALIBRATE, 0x01);
		regWrite(VL6180X._SYSRANGE__INTERMEASUREMENT_PERIOD,9); //continuous range
		regWrite(VL6180X._SYSALS__INTERMEASUREMENT_PERIOD, 49);
		regWrite(VL6180X._SYSTEM__INTERRUPT_CONFIG_GPIO,0x24);
		
		// Configure the signal to noise, range ignore and early convergence checks
 		regWrite(VL6180X._SYSRANGE__RANGE_CHECK_ENABLES, BIT_sysrange__signal_to_noise_enable | BIT_sysrange__range_ignore_enable | BIT_sysrange__early_convergence_enable);

 		// Read-back runs after configuration so the caches start from the device's own values; the
 		// write helpers rely on these caches to skip redundant writes.
 		readXtalkComp();
 		readPartToPartOffset();
 		readRangeIgnoreThreshold();
	}

	interface DeviceReadBooleanSupplier
	{
		boolean getAsBoolean() throws IOException;
	}
	
	/**
	 * Re-evaluates the condition every 20 ms until it turns false. Once more than 200 ms has
	 * passed since the start, it throws TimeoutException carrying the elapsed time.
	 */
	private void pollWhile(DeviceReadBooleanSupplier l) throws InterruptedException, TimeoutException, IOException
	{
		long starMs = System.currentTimeMillis();
		
		while(l.getAsBoolean()) {
			Thread.sleep(20);
			long elapsed = System.currentTimeMillis() - starMs;
			
			if(elapsed > 200)
				throw new TimeoutException(elapsed);
		}
	}
	
	/**
	 * Body of the sensor thread. It sets the 16-bit address provider before fetching bus 1, so
	 * register addresses above 0xFF such as 0x10A can be used.
	 */
	private class InnerThread implements Runnable
	{
		public InnerThread() {
		}

		@Override
		public void run() {
			logger.debug("SensorVL6180 Thread Starting...");
			try {
				I2CFactory.setFactory(new I2C16bitAddrProvider());
				// Get i2c bus
				I2CBus i2cbus = I2CFactory.getInstance(I2CBus.BUS_1);

				device = i2cbus.getDevice(_VL6180X_DEFAULT_I2C_ADDR);

				// A model ID other than 0xB4 aborts with an IOException before any setting is
				// written.
				int deviceID = device.read(VL6180X._IDENTIFICATION__MODEL_ID.reg);

				if (deviceID != 0xB4) {
					throw new IOException("Could not find VL6180X, is it connected and powered?");
				}

				load_settings();

				regWrite(VL6180X._SYSTEM__FRESH_OUT_OF_RESET,0);
				
				// Holds the action returned by the last poll; it runs at the top of the next pass
				// in place of that pass's measurements.
				SensorAction action = null;
				while(!shutdownFlag){
					try {
						// Queued actions take priority over measurements. Since each pass waits on
						// the queue, readings happen about every 500 ms when the queue is idle,
						// and a stream of actions delays readings.
						if(action != null)
							action.doAction();
						else {
							updateRange();
							updateAmbient();
						}
						
						// Blocks for up to 500 ms; when the queue is empty it returns null, so the
						// next pass measures.
						action = sensorActionQueue.poll(500, TimeUnit.MILLISECONDS); //poll for about the sensor polling rate
					} catch (InterruptedException e) {
						// An interrupt ends the loop the same way a shutdown action does.
						shutdownFlag= true;
					}
				}

				logger.debug("SensorVL6180 Thread shutdown...");
			} catch (IOException | I2CFactory.UnsupportedBusNumberException e) {
				logger.error("error in sensor thread", e);
			}

		// Reached after a normal shutdown as well as after a setup error, so later queueAction
		// calls are ignored in both cases.
		sensorThreadFailed = true;
		}
	}

	private interface SensorAction
	{
		public void doAction();
	}

	public interface RawProximityListener {
		/**
		 * 
		 * @param range 						if this value is null, then the user is considered not present
		 * @param convergenceTime				range convergence time of the last measurement
		 * @param userProximate					whether the user is considered near the sensor
		 */
		public void doProximityChange(Integer range, long convergenceTime, boolean userProximate);
	}

	public interface RawAmbientLightListener {
		/**
		 * 
		 * @param linearizedLog 					0.0 to 1.0 (fraction of light)
		 * @param rawLight:				raw lux reading
		 * @param requiresChange:		if true, light change is significant, UI adjustment is needed. If false, only a polled light status
		 */
		public void doAmbientLevelChange(double linearizedLog, double rawLight, boolean requiresChange);
	}

	public interface SensorSetupListener {
		public void doSensorSetupChange(float xtalkCompensation, int partToPartOffset, float rangeIgnoreThreshold, long convergenceTimeThreshold, String msg);
	}

	/**
	 * While convergence-time samples are being collected, the user always counts as proximate.
	 * Otherwise a positive threshold wins, with proximity meaning convergence time below it, and
	 * with no threshold the range must be non-null and at least 32.
	 */
	private boolean isUserProximate() {
		if(inThresholdStatsCnt == -1) {
			if(convergenceTimeThreshold >0)
				return convergenceTime < convergenceTimeThreshold;
			else 
				return currentRange != null && currentRange >= PROXIMITY_THRESHOLD;
		}

		return true;
	}
	
	/**
	 * Computes the mean and sample standard deviation of the 100 convergence times and sets the
	 * threshold to mean minus 5 deviations. Example: mean 1000 and std 20 give a threshold of 900.
	 */
	private void calcThresholdStats() {
		
		double mean = 0;
		for(int i=0;i<thresholdConvTimeSample.length;i++)
		  mean += thresholdConvTimeSample[i];
		mean /= thresholdConvTimeSample.length;

		double std = 0;
		for(int i=0;i<thresholdConvTimeSample.length;i++)
		  std += Math.pow(thresholdConvTimeSample[i]-mean,2.D);
		// Divides by n - 1 (99) for the sample variance.
		std /= thresholdConvTimeSample.length-1;
		std = Math.sqrt(std);
		
		// Set directly on the sensor thread, then sent to setup listeners together with a summary
		// message.
		convergenceTimeThreshold = (long)(mean-(std*THRESHOLD_NUM_STD_DEVIATIONS));

		String msg= String.format("threshold mean=%.2f \nstd=%.2f (%.1f%%) \nnewThresh=%d", mean, std , std/mean*100.D, convergenceTimeThreshold);
		logger.info(msg);
		fireSensorSetupListener(xtalkCompensation, partToPartOffset, rangeIgnoreThreshold, convergenceTimeThreshold, msg);
	}
	
	/**
	 * Called only when the range value changes, so calibration samples come from range changes,
	 * not from every measurement.
	 */
	private void fireRangeListeners() {
		
		if(inThresholdStatsCnt > -1) {
			
			// The index is incremented after storing; it reaches 100 exactly when the array is
			// full, and that ends collection.
			thresholdConvTimeSample[inThresholdStatsCnt++] = convergenceTime;
			fireSensorSetupListener(xtalkCompensation, partToPartOffset, rangeIgnoreThreshold, convergenceTimeThreshold
					, "stand back.\nThreshCnt=" + inThresholdStatsCnt + " of " +  thresholdConvTimeSample.length);
			// Counter goes back to -1 before the statistics run, so isUserProximate switches to
			// the new threshold for the listener calls below.
			if(inThresholdStatsCnt == thresholdConvTimeSample.length) {
				inThresholdStatsCnt = -1;
				calcThresholdStats();
			}
		}

		for (RawProximityListener l : rangeListeners)
			l.doProximityChange(currentRange == null ? null : new Integer(currentRange), convergenceTime, isUserProximate());
	}

	/**
	 * Any read error, timeout or range error leaves currentRange and the listeners untouched and
	 * is logged only at debug level.
	 */
	private void updateRange() {
		try {
			int range = getRange();
			convergenceTime = getRangeConvergenceTime();

            // convergenceTime is refreshed on every successful reading, but listeners hear about
            // it only when the range value itself differs.
            if (currentRange == null || currentRange != range) {
            	currentRange = new Integer(range);
            	fireRangeListeners();
            }
									
		} catch (IOException | RangeErrorException | InterruptedException | TimeoutException e) {
			//ignore the inconsequential exceptions
			logger.debug("updateRange() error=",e);
		}
	}

	/**
	 * Maps lux onto 0..1 using log10(lux)/1.5. Example: 10 lux gives 0.667, 32 lux or more gives
	 * 1.0 after clamping, and 1 lux or less gives 0.
	 */
	private double linearizedLux(float lux)
	{
		// typically range of 1~100 indoor..
		// typically range of 10000~32000 in direct sunlight..
		
		//160 lux is approx watching tv
		// 5000 lux is cloudy outdoor
		// 25000 lux is sunny daylight
		
		//get log, about 32 lux (10^1.5) maps to 1.0
		double logLux=(Math.log10(lux)/1.5);
	    return Math.max(Math.min(logLux,1.D),0.D);
	}
	
	/**
	 * Uses a fixed gain of 2.5. The raw lux is cached on every reading, but listeners are told
	 * only when the clamped normalized value changes.
	 */
	private void updateAmbient() {
		try {
			float lux = readLux(ALSGain.ALS_GAIN_2_5);
			currentAmbientRaw = lux;
			/* get linearized based on hardcoded denominator.. need lux above */
			double normalized = linearizedLux(lux);

			// Exact double comparison, so any change in the normalized value fires, and readings
			// that stay clamped at 0 or 1 fire nothing.
			if (currentAmbient != normalized) {
				currentAmbient = normalized;
				fireAmbientListeners(currentAmbient, currentAmbientRaw, true);
			}

		} catch (IOException | InterruptedException | TimeoutException e) {
			logger.error("error getting ambient light", e);
		}
	}
	
	private void fireAmbientListeners(double ambientLevel, double rawLevel, boolean requiresChange) {
		for (RawAmbientLightListener l : ambientListeners)
			l.doAmbientLevelChange(ambientLevel, rawLevel, requiresChange);
	}

	private void fireSensorSetupListener(float xtalkCompensation, int partToPartOffset, float rangeIgnoreThreshold, long convergenceTimeThreshold, String msg) {
		for (SensorSetupListener l : setuplisteners)
			l.doSensorSetupChange(xtalkCompensation, partToPartOffset, rangeIgnoreThreshold, convergenceTimeThreshold, msg);
	}

	/**
	 * Packs val big-endian into register.numBytes bytes and drops any higher bits. Example: 0x1234
	 * into a 2-byte register is sent as 0x12 0x34.
	 */
	private void regWrite(VL6180X register, int val) throws IOException
	{
		byte[] data = new byte[register.numBytes];
		// Fills from the last byte backwards, shifting val right by 8 each time so the least
		// significant byte ends up last.
		for (int i = register.numBytes; i > 0; --i) {
			data[i-1] = (byte) (val & 0xFF);
			val >>= 8;
		}

		device.write(register.reg, data);
	}

	private void regWrite(int reg, byte data) throws IOException
	{
		device.write(reg, data);
	}
	
	/**
	 * Reads register.numBytes bytes and assembles them big-endian into an unsigned int. Example:
	 * bytes 0x01 0x80 give 384.
	 */
	private int regRead(VL6180X register) throws IOException
	{
		byte[] data = new byte[register.numBytes];
		// A read that returns fewer bytes than the register width raises IOException rather than
		// returning a partly assembled value.
		if(device.read(register.reg, data,0,register.numBytes) != register.numBytes)
			throw new IOException("short read");

		int retval= 0;
		for (int i = 0; i < register.numBytes; i++) {
			retval <<= 8;
			retval|= (data[i] & 0xFF);
		}

		return retval;
	}
}
