/*
 * Single-method callback that receives one string value.
 */
package com.caltalor.SpinnerApp.dialog;

public interface VCallback
{
    void valuePassed(final String value);
}
