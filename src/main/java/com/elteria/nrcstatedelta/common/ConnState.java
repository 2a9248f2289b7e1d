/*
 * Mutable connection status holding a state, a description and a retry time, read and written
 * through plain getters and setters.
 */
package com.elteria.nrcstatedelta.common;

public class ConnState {
	private ConnStatusEnum state;
	private String desc;
	private int retrytime;

	public ConnStatusEnum getState() {
		return state;
	}

	public void setState(ConnStatusEnum state) {
		this.state = state;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * Time until the next retry is attempted
	 */
	public int getRetrytime() {
		return retrytime;
	}

	public void setRetrytime(int retrytime) {
		this.retrytime = retrytime;
	}
	
	@Override
	public String toString() {
		// A state of eCONNECTED with desc "ok" and retrytime 0 prints state=eCONNECTED desc='ok'
		// retryTime=0.
		return "state=" + state + " desc='" + desc + "' retryTime=" + retrytime;
	}
}
