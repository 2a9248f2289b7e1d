package com.elteria.touchpanel.platform;

// This is an action that is polled, but is only done at some multiple of the base polling rate. data snapshots from shell commands have to be whittled this way.
public class PeriodicMonitorAction  {	
	public static interface ShellAction 
	{
		public void doAction();
	}	
	public final int		interval;
	public final ShellAction		action;
	private int		counter;
	public PeriodicMonitorAction(ShellAction action, int interval ) {
		this.action = action;
		this.interval = interval;
		this.counter =0;  // the action runs on every interval-th call
	}
	
	public void processIfReady() {
		counter++;
		if (counter == this.interval) {
			action.doAction();
			counter=0;
		}
	}
	
}
