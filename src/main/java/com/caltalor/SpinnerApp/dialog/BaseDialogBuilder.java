/*
 * Fluent builder base that resolves string resource ids through the stored Context and records the
 * title, message and button labels for subclasses or package code to read. Each setter returns
 * this cast to T, so a subclass must declare itself as T for chained calls to keep its own type.
 */
package com.caltalor.SpinnerApp.dialog;

import android.content.Context;
import android.support.annotation.StringRes;

public class BaseDialogBuilder<T> {
    String textNegative;
    String textPositive;
    protected String title;
    protected String msg;
    protected final Context c;

    BaseDialogBuilder(Context c) {
        this.c = c;
    }

    private T withTitle(String title) {
        this.title = title;
        // Unchecked cast; it is valid only when T is the runtime class of the builder, otherwise
        // the caller gets a ClassCastException.
        return (T) this;
    }

    public T withTitle(@StringRes int resId) {
        return withTitle(c.getString(resId));
    }

    T withMessage(String msg) {
        this.msg = msg;
        return (T) this;
    }

    public T withMessage(@StringRes int resId) {
        return withMessage(c.getString(resId));
    }

    private T withPositive(String text) {
        textPositive = text;
        return (T) this;
    }

    T withPositive(@StringRes int resId) {
        return withPositive(c.getString(resId));
    }

    public T withNegative(@StringRes int resId) {
        // Unlike the other setters, this one resolves the string inline instead of going through a
        // String overload.
        textNegative = c.getString(resId);
        return (T) this;
    }
}
