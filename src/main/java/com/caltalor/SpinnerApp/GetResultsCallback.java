/*
 * Declares the single callback that receives a results reply as a parsed JSON object.
 */
package com.caltalor.SpinnerApp;

import org.json.JSONObject;

public interface GetResultsCallback {

    void onSuccess(JSONObject jsonObject);
}
