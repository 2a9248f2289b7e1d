package com.elteria.nrcstatedelta.common;

/**
 * Why the connection to an NRC failed or ended
 */
public class NRCCommunicationException extends Exception {

	public enum NRCExceptionType {
		NOT_NRC, NOT_HTTP_SERVER, BAD_AUTH, CLI_MODE, CONN_EXHAUSTED, CLOSED_CONNECTION, UNKNOWN
	}

	public final NRCExceptionType exType;

	public NRCCommunicationException(NRCExceptionType exType, String msg) {
		super(msg);
		this.exType = exType;
	}
}
