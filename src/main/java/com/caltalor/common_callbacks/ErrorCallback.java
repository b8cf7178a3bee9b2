/*
 * Single-method callback through which an operation reports a failure as a Throwable.
 */
package com.caltalor.common_callbacks;

public interface ErrorCallback {
    void error(Throwable exception);
}
