/*
 * Runs delayed ExpiryActions on one shared daemon Timer thread named "TimerSingleton". Creating a
 * TimerTaskExecutor schedules it at once. When it fires, it marks itself inactive and either runs
 * the action directly on the timer thread or passes it to the timer's ExpiryWrapper, if one is
 * set.
 */
package com.elteria.utils;

import java.util.Timer;
import java.util.TimerTask;

public class TimerSingleton {
	
	public static abstract class ExpiryAction {
		public abstract void doExpiry();
	}
	
	private static TimerSingleton instance=null;
	
	private TimerWithThreadCrossing timer = new TimerWithThreadCrossing("TimerSingleton", true);
		
	public static class TimerWithThreadCrossing extends Timer {
		public static abstract class ExpiryWrapper {
			public abstract void executeExpiryAction(ExpiryAction action);
		}
		
		
		public TimerWithThreadCrossing(String name, boolean isDaemon) {
			super(name,isDaemon);
		}
		
		private ExpiryWrapper expiryWrapper;

		public ExpiryWrapper getExpiryWrapper() {
			return expiryWrapper;
		}

		public void setExpiryWrapper(ExpiryWrapper expiryWrapper) {
			this.expiryWrapper = expiryWrapper;
		}
	}
	
	public TimerWithThreadCrossing getTimer() {
		return timer;
	}
	
	/**
	 * Returns the shared Timer, not the TimerSingleton; the timer is created on the first call
	 * and, being a daemon, does not keep the JVM alive.
	 */
	public static synchronized TimerWithThreadCrossing getInstance() {
		if (instance == null) {
			instance = new TimerSingleton();
		}
		return instance.getTimer();
	}
	 
	
	public static class TimerTaskExecutor extends TimerTask {
		private boolean isActive;
		private boolean wasCanceled;
		private final ExpiryAction action;
		public TimerTaskExecutor(ExpiryAction action, long timeout) {
	    	this.action = action;
	        this.isActive = true; 
	        // The timeout is a delay in milliseconds; Timer rejects a negative delay with
	        // IllegalArgumentException and a cancelled timer with IllegalStateException.
	        TimerSingleton.getInstance().schedule(this, timeout);
	    }	    
	    
	    public boolean getIsActive() {
	    	return this.isActive;
	    }
	    
	    public boolean getWasCancelled() {
	    	return this.wasCanceled;
	    }
	    
	    @Override
	    public void run() {
	    	this.isActive = false;
	    	if (TimerSingleton.getInstance().getExpiryWrapper()!=null) {
	 	    	TimerSingleton.getInstance().getExpiryWrapper().executeExpiryAction(action);
	    	} else {
	    		action.doExpiry();
	    	}
	    }
	    
	    @Override
	    public boolean cancel() {
	      // The flags are set before super.cancel, which returns false if the task has already run
	      // or been cancelled.
	      this.isActive = false;
	      this.wasCanceled = true;
	      return super.cancel();
	    }
	}
	
}
