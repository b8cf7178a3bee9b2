/*
 * Stores and reads the app's settings in the default SharedPreferences through one process-wide
 * instance built from the application context. Plain values are saved directly under fixed keys.
 * Dates, dealer records, tournament lists and distribution ids are saved as Gson JSON, and
 * sessions as org.json text. Every write goes through an editor with apply(), so the in-memory
 * value changes at once and the disk write happens in the background. Getters return a fixed
 * fallback when a key is missing, and some fallbacks come from other classes. getServerAddress
 * picks the custom or the predefined server address according to a stored flag.
 */
package com.caltalor.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caltalor.SpinnerApp.Spinner;
import com.caltalor.SpinnerApp.SpinnerService;
import com.caltalor.SpinnerApp.dealer_settings.SpinnerInfoSimplified;
import com.caltalor.SpinnerApp.entities.AppConfig;
import com.caltalor.SpinnerApp.setup_table.SimpleTournamentInfo;
import com.caltalor.playerregistration.RegistrationType;
import com.caltalor.powermode.PowerMode;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PreferencesHelper {
    /**
     * Created lazily by get(). After the first call, the Context passed to get() is ignored.
     */
    private static PreferencesHelper instance;
    /**
     * These strings are the stored key names. Renaming one leaves values saved under the old name
     * unread.
     */
    private static final String LAST_PLAYED_TABLE = "last-played-table";
    private static final String GET_STATUS_DELAY = "get-status-delay";
    private static final String APP_UPGRADE_DATE = "app-upgrade-date";
    private static final String PREFS_POWER = "pref-power";
    private static final String PREFS_BRIGHTNESS = "pref-brightness";
    private static final String PREF_CURRENT_DEALER_NAME = "CurrentDealerName";
    private static final String PREF_CURRENT_DEALER_BTMAC = "CurrentDealerBTMAC";
    private static final String PREF_SELECTED_TOURNAMENT_ID_STR = "SelectedTournamentID_str";
    private static final String PREF_SELECTED_SESSION_ID_STR = "SelectedSessionID_str";
    private static final String PREF_SELECTED_TABLE_ID_STR = "SelectedTableID_str";
    private static final String PREF_LINKED_AS_MASTER = "linkedAsMaster";
    private static final String PREF_MASTER_SLAVE = "master-slave";
    private static final String PREF_TOURNAMENTS_LIST = "TournamentsList";
    private static final String PREF_SESSIONS_LIST = "SessionsList";
    public static final String PREF_LIST_PREV_DEALERS = "prev-dealers";
    private static final String PREF_LAST_CRASH = "pref-last-crash";
    private static final String PREF_LAST_SPINNER = "last-spinner";
    public final static String TRIAL_MODE = "trial-mode";
    private final static String KEY_DIST = "key-dist";
    private final static String PREFS_PREFERRED_SPINNER = "preferred-spinner";
    private final static String PREFS_USE_QUIET = "pref-use-quiet";
    private static final String PREFS_FEDERATION = "pref-federation";
    public static final String PREF_SHOW_LOG_SETTINGS = "pref_show_log_settings";
    private static final String PREFS_TABLET_CONTROLS_EJECTING = "pref-tablet-controls-ejecting";
    public static final String PREFS_USE_CUSTOM = "pref-use-custom";
    private static final String PREFS_USE_ONLINE = "pref-use-online";
    public static final String PREFS_NAME = "SpinnerSettings";
    public static final String PREFS_SERVER_PREDEF = "pref_server_addr";
    public static final String PREFS_SERVER = "pref_server_addr_custom";
    public static final String PREFS_USE_BATCH = "pref-batch-mode";
    /**
     * The value under this key is stored as text and parsed to an int by getLatency.
     */
    public static final String PREFS_DELAY = "pref_high_latency";
    private static final String PREFS_USE_SERVER_BRIGHTNESS = "pref-use-server-brightness";
    public static final String PREFS_MAILCHIMP_ADDRESS = "pref_mailchimp_address";
    public static final String PREFS_APK_ADDRESS = "pref_apk_address";


    /**
     * Gson needs this TypeToken to rebuild a List<Long>. With a raw List, its numbers would come
     * back as Double.
     */
    private static final Type TYPE = new TypeToken<List<Long>>() {
    }.getType();

    private SharedPreferences prefs;

    public static PreferencesHelper get(Context c) {
        if (instance == null)
            instance = new PreferencesHelper(c);
        return instance;
    }

    private PreferencesHelper(Context c) {
        // The application context is used so the singleton does not keep an Activity alive.
        prefs = PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
    }

    public Date getUpgradingDate() {
        String tmp = prefs.getString(APP_UPGRADE_DATE, null);
        // When nothing has been stored, the date is the epoch (0 ms) rather than null.
        if (tmp == null) return new Date(0);
        Gson gson = new Gson();
        return gson.fromJson(tmp, Date.class);
    }

    public void setUpgradingDate(Date upgradingDate) {
        Gson gson = new Gson();
        String gsonDate = gson.toJson(upgradingDate);
        prefs.edit().putString(APP_UPGRADE_DATE, gsonDate).apply();
    }

    public int getStatusCommandDelay() {
        // Until a value is set, this falls back to the polling frequency defined in Spinner.
        return prefs.getInt(GET_STATUS_DELAY, Spinner.getDealerPollingFrequency());
    }

    public void setStatusCommandDelay(int delay) {
        prefs.edit().putInt(GET_STATUS_DELAY, delay).apply();
    }

    public String getTable() {
        return prefs.getString(LAST_PLAYED_TABLE, null);
    }
    public void setTable(String table) {
        prefs.edit().putString(LAST_PLAYED_TABLE, table).apply();
    }

    public String getLastCrash() {
        // An empty string means no crash has been recorded.
        return prefs.getString(PREF_LAST_CRASH, "");
    }
    public void setLastCrash(String lastCrash) {
        prefs.edit().putString(PREF_LAST_CRASH, lastCrash).apply();
    }

    /**
     * Reads the whole list, appends, and writes it back. Duplicates are not checked, so callers
     * can test containsDistribution first.
     */
    public void addDistribution(Long distribution) {
        List<Long> distributions = getDistributions();
        distributions.add(distribution);
        saveDistributions(distributions);
    }

    private void saveDistributions(List<Long> distributions) {
        Gson gson = new Gson();
        String json = gson.toJson(distributions);
        prefs.edit().putString(KEY_DIST, json).apply();
    }

    @NonNull
    List<Long> getDistributions() {
        String json = prefs.getString(KEY_DIST, null);
        if (TextUtils.isEmpty(json))
            return new ArrayList<>();
        Gson gson = new Gson();

        return gson.fromJson(json, TYPE);
    }

    public boolean containsDistribution(long distribution) {
        return getDistributions().contains(distribution);
    }

    public void clearDistributions() {
        // Putting null removes the key in SharedPreferences, so getDistributions then returns an
        // empty list.
        prefs.edit().putString(KEY_DIST, null).apply();
    }

    public void removeDistribution(long distribution) {
        List<Long> distributions = getDistributions();
        // Boxing to Long selects remove(Object) rather than remove(int index). Only the first
        // matching id is removed.
        distributions.remove(Long.valueOf(distribution));
        saveDistributions(distributions);
    }

    public String getServerAddress() {
        // The custom flag chooses between the two stored addresses. Either one falls back to
        // SpinnerService's default server when it is unset.
        return prefs.getBoolean(PreferencesHelper.PREFS_USE_CUSTOM, false) ?
                prefs.getString(PreferencesHelper.PREFS_SERVER, SpinnerService.getDefaultServer()) :
                prefs.getString(PreferencesHelper.PREFS_SERVER_PREDEF,SpinnerService.getDefaultServer());
    }

    /**
     * Where newsletter sign-ups are posted; the address given by the caller until one is set.
     */
    public String getMailChimpAddress(String defaultAddress) {
        return prefs.getString(PREFS_MAILCHIMP_ADDRESS, defaultAddress);
    }

    /**
     * Where Download APK fetches the app from; the address given by the caller until one is set.
     */
    public String getApkAddress(String defaultAddress) {
        return prefs.getString(PREFS_APK_ADDRESS, defaultAddress);
    }

    public void setPredefinedAddress(String newAddress) {
        if (!newAddress.startsWith("https://"))
            newAddress = "https://" + newAddress;
        prefs.edit().putString(PreferencesHelper.PREFS_SERVER_PREDEF, newAddress).apply();
    }

    public void setUseCustom(boolean useCustom){
        prefs.edit().putBoolean(PreferencesHelper.PREFS_USE_CUSTOM, useCustom).apply();
    }
    public void setCustomServer(String customAddress){
        prefs.edit().putString(PreferencesHelper.PREFS_SERVER, customAddress).apply();
    }
    public boolean useCustomServer() {
        return prefs.getBoolean(PREFS_USE_CUSTOM, false);
    }

    public boolean useTrialMode() {
        return prefs.getBoolean(TRIAL_MODE, false);
    }

    public void setTrialMode(boolean trialMode){
        prefs.edit().putBoolean(TRIAL_MODE,trialMode).apply();
    }

    public boolean isDefaultBrihtness() {
        // Defaults to true, meaning the default brightness is used until this is changed.
        return prefs.getBoolean(PREFS_BRIGHTNESS, true);
    }

    public void useDefaultBrihtness(boolean isDefault) {
        prefs.edit().putBoolean(PREFS_BRIGHTNESS, isDefault).apply();
    }

    public int getPowerMode() {
        // Holds the ordinal of a PowerMode.Mode value, so reordering that enum changes what stored
        // numbers mean. Defaults to MediumPowerSave.
        return prefs.getInt(PREFS_POWER, PowerMode.Mode.MediumPowerSave.ordinal());
    }

    public void setPowerMode(int powerMode) {
        prefs.edit().putInt(PREFS_POWER, powerMode).apply();
    }

    public boolean isCalibrationNeeded() {
        // This key is a literal and not one of the constants above. Both the getter and the setter
        // must use the same text.
        return prefs.getBoolean("calib-needed", false);
    }
    public void setCalibrationNeeded(boolean calibrationNeeded) {
        prefs.edit().putBoolean("calib-needed", calibrationNeeded).apply();
    }

    public String getCurrentDealerName(String def) {
        return prefs.getString(PREF_CURRENT_DEALER_NAME, def);
    }
    public void setCurrentDealerName(String name) {
        putString(PREF_CURRENT_DEALER_NAME, name);
    }

    /**
     * A shared write helper for string values, applied asynchronously like the other setters.
     */
    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void setCurrentDealerMacAddress(String a) {
        putString(PREF_CURRENT_DEALER_BTMAC, a);
    }
    public String getCurrentMacAddress() {
        return prefs.getString(PREF_CURRENT_DEALER_BTMAC, "");
    }

    public String getSelectedTournamentId() {
        return prefs.getString(PREF_SELECTED_TOURNAMENT_ID_STR, "");
    }

    public void setSelectedTournamentId(String newTournamentId) {
        putString(PREF_SELECTED_TOURNAMENT_ID_STR, newTournamentId);
    }

    public void setSelectedSessionId(String selectedSessionId) {
        putString(PREF_SELECTED_SESSION_ID_STR, selectedSessionId);
    }

    public String getCurrentSessionId() {
        return prefs.getString(PREF_SELECTED_SESSION_ID_STR, "");
    }

    public String getCurrentTableId() {
        return prefs.getString(PREF_SELECTED_TABLE_ID_STR, "");
    }

    public void setCurrentTableId(String currentTableId) {
        putString(PREF_SELECTED_TABLE_ID_STR, currentTableId);
    }

    public boolean isLinkedAsMaster() {
        // Defaults to true, unlike isMasterSlave, which defaults to false.
        return prefs.getBoolean(PREF_LINKED_AS_MASTER, true);
    }
    public void setLinkedAsMaster(boolean linkedAsMaster) {
        putBoolean(PREF_LINKED_AS_MASTER, linkedAsMaster);
    }

    private void putBoolean(String key, boolean linkedAsMaster) {
        prefs.edit().putBoolean(key, linkedAsMaster).apply();
    }

    public void setIsMasterSlave(boolean b) {
        putBoolean(PREF_MASTER_SLAVE, b);
    }
    public boolean isMasterSlave(){
        return prefs.getBoolean(PREF_MASTER_SLAVE, false);
    }
    public SpinnerInfoSimplified getPreferredDealer(){
        SpinnerInfoSimplified res;
        String tmp = prefs.getString(PREFS_PREFERRED_SPINNER, "");
        // When nothing is stored, a newly constructed SpinnerInfoSimplified is returned instead of
        // null.
        if(TextUtils.isEmpty(tmp)){
            res = new SpinnerInfoSimplified();
        } else {
            Gson gson = new Gson();
            res = gson.fromJson(tmp, SpinnerInfoSimplified.class);
        }
        return res;
    }
    public void setPreferredDealer(SpinnerInfoSimplified spinner){
        Gson gson = new Gson();
        String json = gson.toJson(spinner);
        putString(PREFS_PREFERRED_SPINNER,json);
    }

    public void setTournamentList(List<SimpleTournamentInfo> tournaments) {
        Gson gson = new Gson();
        String json = gson.toJson(tournaments);
        putString(PREF_TOURNAMENTS_LIST, json);
    }

    public List<SimpleTournamentInfo> getTournaments() {
        // For the empty fallback, Gson returns null, so callers get null until setTournamentList
        // has run.
        String json = prefs.getString(PREF_TOURNAMENTS_LIST, "");
        Gson gson = new Gson();
        return gson.fromJson(json, SimpleTournamentInfo.TYPE_ARRAY);
    }


    public void setSessionList(JSONArray sessions) {
        putString(PREF_SESSIONS_LIST, sessions.toString());
    }
    public JSONArray getSessions() throws JSONException {
        // The empty fallback is not valid JSON, so this throws JSONException until setSessionList
        // has stored an array.
        return new JSONArray(prefs.getString(PREF_SESSIONS_LIST, ""));
    }

    public void setPreviousDealers(List<SpinnerInfoSimplified> spinners) {
        Gson gson = new Gson();
        putString(PREF_LIST_PREV_DEALERS, gson.toJson(spinners));
    }

    public String getPreviousDealersStrJson() {
        // Returns the Gson JSON written by setPreviousDealers as a raw string, or null when none
        // has been saved.
        return prefs.getString(PREF_LIST_PREV_DEALERS, null);
    }


    public SpinnerInfoSimplified getLastDealer() {
        // Returns null when no last dealer has been saved.
        String json = prefs.getString(PREF_LAST_SPINNER, null);
        SpinnerInfoSimplified res = null;
        if (null != json) {
            Gson gson = new Gson();
            res = gson.fromJson(json, SpinnerInfoSimplified.class);
        }
        return res;
    }


    public void setLastDealer(SpinnerInfoSimplified spinner) {
        Gson gson = new Gson();
        putString(PREF_LAST_SPINNER, gson.toJson(spinner));
    }


    public String getCurrentServer() {
        // Reads the custom-server key directly whatever the custom flag is, unlike
        // getServerAddress. setCurrentServer writes the same key as setCustomServer.
        return prefs.getString(PreferencesHelper.PREFS_SERVER, SpinnerService.getDefaultServer());
    }

    public void setCurrentServer(String newServer) {
        putString(PreferencesHelper.PREFS_SERVER, newServer);
    }

    public int getLatency() {
        // The fallback latency is turned into text and then parsed back. Stored text that is not a
        // number makes parseInt throw NumberFormatException.
        return Integer.parseInt(prefs.getString(PREFS_DELAY, String.valueOf(AppConfig.Companion.getLATENCY())));
    }

    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // SharedPreferences keeps listeners by weak reference, so the caller must hold its own
        // reference for the listener to stay registered.
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }


    public RegistrationType getCurrentClubFederation() {
        // The federation is stored as the text of its number, and "0" is used when unset.
        // RegistrationType.from maps the parsed int back to a value.
        String tmp = prefs.getString(PREFS_FEDERATION, "0");
        return RegistrationType.from(Integer.parseInt(tmp));
    }

    public void setCurrentClubFederation(RegistrationType federation) {
        prefs.edit().putString(PREFS_FEDERATION, String.valueOf(federation.number())).apply();
    }

    public boolean useBatch() {
        return prefs.getBoolean(PREFS_USE_BATCH, false);
    }

    public void setUseBatch(boolean useBatch) {
        putBoolean(PREFS_USE_BATCH, useBatch);
    }

    public void setUseQuiet(boolean useQuiet) {
        prefs.edit().putBoolean(PREFS_USE_QUIET, useQuiet).apply();
    }

    public boolean useQuiet() {
        return prefs.getBoolean(PREFS_USE_QUIET, false);
    }

    public void setUseOnline(boolean useOnline) {
        prefs.edit().putBoolean(PREFS_USE_ONLINE, useOnline).apply();
    }

    public boolean isUseOnline() {
        return prefs.getBoolean(PREFS_USE_ONLINE, false);
    }

    public boolean isNotUseServerBrightness() {
        // The stored boolean is the "do not use server brightness" flag: true means server
        // brightness is not used. It defaults to false.
        return prefs.getBoolean(PREFS_USE_SERVER_BRIGHTNESS, false);
    }

    public void setNotUseServerBrightness(boolean notUseServerBrightness) {
        prefs.edit().putBoolean(PREFS_USE_SERVER_BRIGHTNESS, notUseServerBrightness).apply();
    }

    public void setTabletControlsEjecting(boolean isEjecting){
        prefs.edit().putBoolean(PREFS_TABLET_CONTROLS_EJECTING, isEjecting).apply();

    }

    public boolean isTabletControlsEjecting() {
        return prefs.getBoolean(PREFS_TABLET_CONTROLS_EJECTING, false);
    }

    public boolean hasPrefTabletControlsEjecting() {
        // Tells a value that was never set apart from an explicit false, since
        // isTabletControlsEjecting returns false in both cases.
        return prefs.contains(PREFS_TABLET_CONTROLS_EJECTING);
    }
}
