/*
 * Single-method callback through which a caller asks the implementer to retry a connection.
 */
package com.elteria.touchpanel.controlCallbacks;

public interface ConnectionRestartCallback {
    void retryConnection();
}
