package com.elteria.touchpanel.platform;

/**
 * class to pass in and out of the ShellThread.
 * From Java - when handing off to the shell thread stage, create an instance and pass it in.
 * then for synchronous calls, examine the results stored in the instance after callback (or wait)
 * for an async thread
 */
public class ShellReqDesc {
	public final String shellCmd;
	public final ShellReqCallback callback;
	public String textOutput;
	public int exitVal;  //0 for success; <0 if there's a process execution error (>= 0 implies the return code from the exec)
	public ShellReqDesc(String shellCmd, ShellReqCallback callback) {
		this.shellCmd = shellCmd;
		this.callback = callback;
	}
}
