package com.elteria.touchpanel.platform;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread for issuing shell commands from Java.
 * Runs queued actions as they arrive and, when idle, checks the periodic tasks.
 * running a command from Java:
 * call shellexec with the command text, synchronously or with a callback.
 * 
 */
public class ShellThread {

	private static Logger logger = LoggerFactory.getLogger(ShellThread.class);
	private InnerThread loop;

	/**
	 * Holds at most 5 actions. runAsync blocks the caller while it is full, while shutdown's add
	 * throws IllegalStateException instead.
	 */
	private BlockingQueue <PeriodicMonitorAction.ShellAction> immediateQueue = new ArrayBlockingQueue<>(5);
	/**
	 * Copy-on-write, so tasks can be added or removed from other threads while the worker iterates
	 * over them.
	 */
	private CopyOnWriteArrayList <PeriodicMonitorAction> periodicTasks = new CopyOnWriteArrayList<>();

	public ShellThread() {
		loop = new InnerThread();
		Thread t = new Thread(loop, "Shell Thread");
		t.start();
	}
	
	/**
	 * adds an action to the list of periodic tasks, checked whenever the queue is idle (roughly every 100ms).
	 * @param act
	 */
	public void addRecurring(PeriodicMonitorAction act) {
		periodicTasks.add(act); 
	}
	
	/**
	 * stops a periodic task from executing.
	 * if it's already running, this will let it complete, then stop.
	 * @param act
	 */
	public void stopRecurring(PeriodicMonitorAction act) {
		periodicTasks.remove(act);
	}
	
	public void runAsync(PeriodicMonitorAction.ShellAction act) {
		try {
			immediateQueue.put(act);
		} catch (InterruptedException e) {
			logger.error("interrupted", e);
			Thread.currentThread().interrupt();
		}
		
	}
	


	/**
	 * called to synchronously execute a shell command on the calling thread and return the results.
	 * 
	 * @param reqTxt
	 * @return the request object. Access the text and check the return code
	 */
	public ShellReqDesc shellexec(String reqTxt) {
		// Runs on the calling thread, not the worker, and blocks until the command exits.
		final ShellReqDesc req = new ShellReqDesc(reqTxt, null); //no callback.
		return doShellexec(req);
	}
	/**
	 *
	 * called to run an async command. Callback is run in the shell's worker thread and after request is filled.
	 * Callbacks need to do their own threading back to JavaFX thread if they need  to update the ui.
	 * 
	 * @param reqTxt the command to run
	 * @param callback called with the filled request when the command completes, or null for no notification
	 */
	public void shellexec(String reqTxt, ShellReqCallback callback) {
		final ShellReqDesc req = new ShellReqDesc(reqTxt, callback);
		runAsync(new PeriodicMonitorAction.ShellAction() {
			@Override
			public void doAction() {
					logger.debug("shellexec:"+reqTxt);
					doShellexec(req);
					// Called on the worker thread once the request is filled, even when the
					// command failed to start.
					if (req.callback != null)
						req.callback.onShellReturn(req);
				}
		});
	}
	
	public void shutdown() {
		loop.shutDown();
	}
	
	private class InnerThread implements Runnable {

		/**
		 * Only read and written on the worker thread, so it needs no volatile.
		 */
		private boolean endThreadFlag = false;
		
		public void shutDown() {
			// Queued like any other action, so everything already queued runs before the loop
			// ends.
			immediateQueue.add(new PeriodicMonitorAction.ShellAction() {
				@Override
				public void doAction() {
					endThreadFlag=true;
				}			
			});
			
		}
		@Override
		public void run() {
			logger.debug("OSShell Thread Starting...");
			while (!endThreadFlag) {
				try {
					// Periodic tasks are checked only when this poll times out empty, so steady
					// queue traffic delays them. Only InterruptedException is caught; a
					// RuntimeException from an action ends the loop.
					PeriodicMonitorAction.ShellAction action = immediateQueue.poll(100, TimeUnit.MILLISECONDS);
					if (action != null) {
						action.doAction();
					}
					else {
						for (PeriodicMonitorAction a : periodicTasks) {
							a.processIfReady();
						}
					}
					
				} catch (InterruptedException ie) {
					endThreadFlag = true;
				}
			}
			logger.debug("OSShell Thread shutdown...");
		}
		
	}
	
	/**
	 * Runs the command directly without a shell, so pipes, redirects and globs arrive as literal
	 * arguments. The split breaks on spaces outside double quotes and drops the quotes: echo "a b"
	 * c gives [echo, a b, c], and two spaces in a row give an empty argument.
	 */
	private ShellReqDesc doShellexec(ShellReqDesc req) {
		// split on spaces outside of double quotes, dropping the quotes
		String[] cmd = req.shellCmd.split("\"?( |$)(?=(([^\"]*\"){2})*[^\"]*$)\"?");
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.redirectError(ProcessBuilder.Redirect.DISCARD); // unread, it would fill its pipe and stall the command
		String result= null;
		// Stays Integer.MIN_VALUE, with null text, when the process could not start or the read or
		// wait threw.
		int exitval = Integer.MIN_VALUE;
		try {
			Process p = pb.start();
			
			BufferedReader reader= new BufferedReader(new InputStreamReader(p.getInputStream()));
			StringBuilder builder = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
			    builder.append(line);
			    builder.append(System.getProperty("line.separator"));
			}
			// Stdout is read to the end before waiting, since waiting first could stall the
			// command on a full pipe.
			p.waitFor();
			result= builder.toString();
			exitval = p.exitValue();
			
		} catch (Exception e) {
			logger.error("script error ", e);
		}
		  
		req.exitVal = exitval;
		req.textOutput = result;
		return req;
	}
}
