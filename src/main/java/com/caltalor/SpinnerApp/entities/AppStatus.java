/*
 * Collects app and device status values and serializes them into a JSONObject under fixed keys.
 * Most fields are public and written directly by callers. The uid, device details, UI state,
 * table, eject power and game status are private and set only through the constructor or setters.
 * ToJSON also reads the current page from the AppPageInstance singleton, so its output depends on
 * state outside this object.
 */
package com.caltalor.SpinnerApp.entities;

import android.text.TextUtils;

import com.caltalor.AppPageInstance;
import com.caltalor.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AppStatus {

	public int ConfigIDAck = 0;
	public boolean SpinnerStatusValid = false;
	public String SpinnerConn = "";
	public String AppVersion = "";
	/**
	 * This default is kept when the constructor receives "No id", and isEmulate compares against
	 * the same default.
	 */
	private String AppUidStr = "000000000000";
	public int BatteryLevel = 0;
    public int AppVersionCode = 0;
    public int AppLogFiles = 0;
    public boolean AppUpdateReady = false;
    public boolean AppDownload = false;
    public boolean HelpRequest = false;
    public boolean BatteryCharging = false;
    public String SerialNumber = "";
    public int LastStatusTime = 0;

    public int wifiStrength = 0;
    public int internetLatency = 0;
    public int btRssi;
    public String ConInfo = "";
    public boolean TestActive = false;

    public int brightness;
    public int inactiveTimeout;
    public boolean isAutoBrightness;
    private int ejectPower;

    private String manufacturer;
    private String model;
    private String product;
    private int osVersion;

    private JSONObject GameStatus = null;
    private int uiState;
    public StartupGameMode startupGameMode;
    private String tableId;


    /**
     * Any string other than "No id" becomes the uid verbatim. miscInfoStr must be non-null because
     * equals is called on it.
     */
    public AppStatus(String miscInfoStr){
        this.ejectPower = 0;
        this.startupGameMode = StartupGameMode.Online;
        if(!miscInfoStr.equals("No id")) {
            this.AppUidStr = miscInfoStr;
        }
    }


    public JSONObject ToJSON() {
        JSONObject object = new JSONObject();
        return ToJSON(object);
    }

    /**
     * Writes into the caller's object, so keys already present there are overwritten and other
     * keys are kept. Several keys differ from the field names: wifiStrength is sent as
     * "wifiConnection", internetLatency as "internetConnection", osVersion as "os_version" and
     * uiState as "UIState". With org.json, putting a null value removes the key, so manufacturer,
     * model and product are absent until their setters have run.
     */
    public JSONObject ToJSON(JSONObject object) {
            try {
                object.put("AppUidStr", AppUidStr);
                object.put("ConfigIDAck", ConfigIDAck);
                object.put("SpinnerStatusValid", SpinnerStatusValid);
                object.put("SpinnerConn", SpinnerConn);
                object.put("BatteryLevel", BatteryLevel);
                object.put("AppVersion", AppVersion);
                object.put("AppVersionCode", AppVersionCode);
                object.put("AppLogFiles", AppLogFiles);
                object.put("AppUpdateReady", AppUpdateReady);
                object.put("AppDownload", AppDownload);
                object.put("HelpRequest", HelpRequest);
                object.put("BatteryCharging", BatteryCharging);
                object.put("SerialNumber", SerialNumber);
                object.put("LastStatusTime", LastStatusTime);

                object.put("wifiConnection", wifiStrength);
                object.put("internetConnection", internetLatency);
                object.put("btRssi", btRssi);
                object.put("ConInfo", ConInfo);
                object.put("brightness", brightness);
                object.put("inactiveTimeout", inactiveTimeout);
                object.put("isAutoBrightness", isAutoBrightness);
                object.put("ejectPower", ejectPower);

                object.put("UIState", uiState);
                object.put("manufacturer", manufacturer);
                object.put("model", model);
                object.put("product", product);
                object.put("os_version", osVersion);
                object.put("appPage", AppPageInstance.INSTANCE.getPage().getValue());
                // The enum's ordinal is sent, so reordering the StartupGameMode constants changes
                // the numbers the receiver sees.
                object.put("startupGameMode", startupGameMode.ordinal());

                // tableId is sent only when it is neither null nor empty.
                if(!TextUtils.isEmpty(tableId)) {
                    object.put("tableId", tableId);
                }
                if(TestActive) {
                    object.put("TestActive", TestActive); // send only when TestActive true
                }
                if(GameStatus != null) {
                    {
                        object.put("GameStatus", GameStatus); // send only when set
                    }
                }


            } catch (JSONException e) {
                // A JSONException skips all remaining puts, and the partly filled object is still
                // returned.
                Logger.crit("JSONException: " + e.toString());
            }

            return object;
    }


    public String GetAppUidStr() {
    	return AppUidStr;
    }



    public void SetGameStatus(JSONObject gameStatus) {
        GameStatus = gameStatus;
    }

    /**
     * The short argument is widened into the int field.
     */
    public void setEjectPower(short ejectPower) {
        this.ejectPower = ejectPower;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public void setUIState(int uiState) {
        this.uiState = uiState;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setOsVersion(int osVersion) {
        this.osVersion = osVersion;
    }

    /**
     * True only while the uid still equals its initial default. That happens when the constructor
     * received "No id" or that same default string.
     */
    public boolean isEmulate() {
        return AppUidStr.equals("000000000000");
    }
}
