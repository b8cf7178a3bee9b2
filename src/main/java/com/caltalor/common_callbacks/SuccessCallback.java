/*
 * Single-method callback through which an operation delivers its result of type T.
 */
package com.caltalor.common_callbacks;

public interface SuccessCallback<T> {
    void success(T result);
}
