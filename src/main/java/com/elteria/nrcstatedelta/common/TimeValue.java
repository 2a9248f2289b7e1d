package com.elteria.nrcstatedelta.common;

// a delay in a driver string, in milliseconds
public class TimeValue {
	private int timeInMS;

	public TimeValue(String s) {
		this.timeInMS = Integer.parseInt(s);
	}

	public TimeValue(TimeValue copy) {
		this.timeInMS = copy.timeInMS;
	}

	@Override
	public String toString() {
		return Integer.toString(timeInMS);
	}
}
