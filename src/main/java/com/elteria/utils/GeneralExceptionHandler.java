/*
 * Logs exceptions from threads that die uncaught and from callers of the static helpers, skipping
 * repeats and adding heap figures for an OutOfMemoryError. Every path ends in the private
 * synchronized logException, which keeps the last exception, its thread name and its time as
 * shared state for duplicate detection. When the failing thread is the Swing event dispatch
 * thread, the uncaught path exits the JVM. Otherwise it hands launchLogSubmissionDialog to
 * UIUtils.swingDispatchWrapper, as logUrgentException and showLowMemory also do. One instance is
 * shared through getInstance.
 */
package com.elteria.utils;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for handling uncaught Exceptions.  Logs them and exits when on the event dispatch thread.
 */
public class GeneralExceptionHandler implements Thread.UncaughtExceptionHandler {
         
         private final static Logger logger = LoggerFactory.getLogger(GeneralExceptionHandler.class);
 
		//Get heap usage, etc
		
		public static String getHeapStats() {
			
			// The Used percentage compares heap in use with the maximum heap, not with the
			// committed total; for example total 512 MB, free 128 MB and max 1024 MB give
			// 384/1024, so "Used: 37.5%". The MB figures use integer division and so truncate.
			int mb = 1024*1024; 
			//Getting the runtime reference from system 
			Runtime runtime = Runtime.getRuntime(); 
			String retval = "Used: "+ String.format("%1.1f%%",(float)(runtime.totalMemory()-runtime.freeMemory())/runtime.maxMemory()*100);
				
			retval += " Free:" + runtime.freeMemory()/mb; 
			retval += " Total:" + runtime.totalMemory()/mb; 
			retval += " Max:" + runtime.maxMemory()/mb; 		
			return retval;
		}
		
		public static void printHeapStats() {
			logger.info("##### Heap utilization statistics [MB] ##### ");
			logger.info(getHeapStats());
		}
		
		//******************************************************************
		// SINGLETON CODE

		private static GeneralExceptionHandler instance;
		
		/**
		 * Synchronized so that concurrent first calls create only one instance; the thread factory
		 * installs this same instance on each thread it makes.
		 */
		public static synchronized GeneralExceptionHandler getInstance() {
		    if(instance == null) {
		    	instance = new GeneralExceptionHandler();
		    }
		    return instance;
		}

		
		//******************************************************************
		private Throwable previousException = null;
		private String previousExceptionthreadName = null;
		private long lastExceptionTimeInMs;
		final static long LAST_EXCEPTION_DUPLICATE_TIME_LIMIT = 60000; 
		
		@Override
		public void uncaughtException(final Thread thread, final Throwable ex) {
			logger.error("\\\\\\\\ UNCAUGHT EXCEPTION in thread "+thread.getName());
			logException(ex,thread.getName(),null);			
			
			// An exception on the event dispatch thread ends the process with status 0; a failure
			// on any other thread is logged and a dialog request is queued instead.
			if (SwingUtilities.isEventDispatchThread()) {
				//Just exit, heck we're toast anyway.
				System.exit(0);
			} else {
				UIUtils.swingDispatchWrapper(new UIUtils.SwingDispatcher() {
					@Override
					public void dispatchToSwing() {
						launchLogSubmissionDialog(false, thread.getName(),ex.toString());				
					}
				});
			}
		}

		/**
		 * Passing a null thread name makes logException use the calling thread's name.
		 */
		public static void logException(Throwable exception, String context) {
			getInstance().logException(exception,null,context);
		}
		

		/**
		 * Log the exception and launch the log submission dialog.
		 */
		public static void logUrgentException(final Throwable exception, final String context) {
			final GeneralExceptionHandler inst = getInstance();
			inst.logException(exception,null,context);
			UIUtils.swingDispatchWrapper(new UIUtils.SwingDispatcher() {
				@Override
				public void dispatchToSwing() {				
					inst.launchLogSubmissionDialog(false,context,exception.toString());
				}
			});
		}
	
   		
		public void showLowMemory(final String threadName) {
			UIUtils.swingDispatchWrapper(new UIUtils.SwingDispatcher() {
				@Override
				public void dispatchToSwing() {
					launchLogSubmissionDialog(false, threadName,"java.lang.OutOfMemoryError");			
				}
			});
			
		}
		   
		
			
		
		public void launchLogSubmissionDialog(boolean isStartup, String threadName, String exceptionType) {
			
			UIUtils.swingDispatchWrapper(new UIUtils.SwingDispatcher() {
				@Override
				public void dispatchToSwing() {
					}
				
			});
		}
		
		
	
	
	private synchronized void logException(Throwable exception, String threadName, String context) {
		try {
			if (threadName==null) {
				threadName = Thread.currentThread().getName();
			}
			
			//Determine if duplicate: same exception is thrown in the same line of code, from same thread and within time limit:
			boolean duplicateException = false; 
			if (exception!=null && previousException!=null && threadName!=null && 
					previousExceptionthreadName!=null && threadName.equals(previousExceptionthreadName) &&
					
					exception.getStackTrace().length > 0 && exception.getStackTrace()[0]!=null &&
					previousException.getStackTrace()[0]!=null &&
					
					exception.getStackTrace()[0].equals(previousException.getStackTrace()[0])) {
				// A repeat needs the same thread name, the same top stack frame and less than 60 s
				// since the last recorded exception. The time below is updated even for skipped
				// repeats, so a frame that recurs every 30 s stays suppressed: logged at t=0,
				// skipped at t=30 s and again at t=80 s.
				duplicateException = (System.currentTimeMillis() - lastExceptionTimeInMs < LAST_EXCEPTION_DUPLICATE_TIME_LIMIT);
			}
			 
			//Print to log:
			if (!duplicateException) {
				logger.error("\\\\ EXCEPTION in thread: "+threadName+"; context: "+context, exception);
			}
			
			//Print heap stats:
			if (exception instanceof OutOfMemoryError) {
				printHeapStats();
			}
						
			//Save off for dup detection
			previousException = exception;
			previousExceptionthreadName = threadName;
			lastExceptionTimeInMs = System.currentTimeMillis();
		} catch (Exception ex) {
			// Any exception raised while comparing or logging is caught here, and the original
			// exception is logged plainly.
			logger.error("exception: ",exception);
		}				
	}
}
