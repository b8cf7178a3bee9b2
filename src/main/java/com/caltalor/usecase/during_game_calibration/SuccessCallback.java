/*
 * Generic callback that receives a resulting model of type T.
 */
package com.caltalor.usecase.during_game_calibration;

public interface SuccessCallback<T> {void success(T model);}
