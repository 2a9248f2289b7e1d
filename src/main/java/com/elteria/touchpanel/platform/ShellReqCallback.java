package com.elteria.touchpanel.platform;

/**
 * allows a caller thread to register to be notified that a command has been executed.
 *
 */
public interface ShellReqCallback {
	void onShellReturn(ShellReqDesc req);
}
