/*
 * Hosts the settings screen. It marks the current page as Settings, binds the spinner service, and
 * registers itself as the connection callback. The preference fragment is inserted only when the
 * service reports connected, and it is given the service's app UID string. After that the callback
 * is cleared, so later reconnects never rebuild the screen. The fragment stores choices through
 * PreferencesHelper. Its dialogs and footer buttons reach the service through the activity's
 * getSpCon and check the connection before each use. onDestroy sets the page back to Main and
 * unbinds.
 */
package com.caltalor.SpinnerApp.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caltalor.AppPage;
import com.caltalor.AppPageInstance;
import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.SpinnerService;
import com.caltalor.SpinnerApp.SpinnerServiceConnection;
import com.caltalor.SpinnerApp.cache.CacheController;
import com.caltalor.SpinnerApp.dialog.BluetoothSignalTestDialog;
import com.caltalor.SpinnerApp.dialog.ConnectionTestDialog;
import com.caltalor.SpinnerApp.dialog.DialogSetBrightness;
import com.caltalor.SpinnerApp.dialog.DialogSetPowerMode;
import com.caltalor.SpinnerApp.dialog.SyncMenuDialog;
import com.caltalor.SpinnerApp.settings.GameServerInfo;
import com.caltalor.SpinnerApp.settings.GameServerInfoHolder;
import com.caltalor.SpinnerApp.settings.ServerListPreference;
import com.caltalor.SpinnerApp.settings.ServerSettingsDialog;
import com.caltalor.custom_views.CustomDialogPreference;
import com.caltalor.logging.Logger;
import com.caltalor.usecase.AppUpgradingUseCase;
import com.caltalor.utilities.PreferencesHelper;
import com.caltalor.utilities.ToastHelper;
import com.caltalor.utilities.UiUtils;

import org.json.JSONObject;

public class SettingsActivity extends BaseActivity implements SpinnerServiceConnection.ChangeCallback {

    private AppUpgradingUseCase upgradeTheAppUseCase;
    /**
     * Shared by this activity, the upgrade use case and the fragment through getSpCon.
     */
    SpinnerServiceConnection spCon = new SpinnerServiceConnection();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        AppPageInstance.INSTANCE.setPage(AppPage.Settings);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setting_activity);


        spCon.BindService(this);
        spCon.SetChangeCallBack(this);

        // The use case gets the same connection object, so it sees the same bind state as the
        // fragment.
        upgradeTheAppUseCase = new AppUpgradingUseCase(this, spCon, PreferencesHelper.get(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Adds no menu items. It only turns on the action bar's up button, and
        // onOptionsItemSelected maps that button to finish. Returning true lets the menu be shown.
        ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeButtonEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setIcon(R.drawable.ic_launcher);
                UiUtils.INSTANCE.fixBackButtonHeight(this);
            }

            return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        AppPageInstance.INSTANCE.setPage(AppPage.Main);
        spCon.UnbindService(this);
        super.onDestroy();
    }

    public AppUpgradingUseCase getUpgradeTheAppUseCase() {
        return upgradeTheAppUseCase;
    }

    @Override
    public void OnConnectionChange() {

        // Disconnect events are ignored, so the fragment stays on screen if the service drops.
        if (!spCon.IsServiceConnected())
            return;

        SettingsFragment fragment = SettingsFragment.newInstance(spCon.GetService().getAppStatus().GetAppUidStr());

        // commitAllowingStateLoss keeps the transaction from throwing when the connect event
        // arrives after the activity has saved its state. The fragment can be dropped in that
        // case.
        getFragmentManager().beginTransaction()
                .replace(R.id.content, fragment)
                .commitAllowingStateLoss();
        // Clearing the callback means the fragment is built only once for each activity instance.
        spCon.SetChangeCallBack(null);
    }

    public SpinnerServiceConnection getSpCon() {
        return spCon;
    }

    public static class SettingsFragment extends PreferenceFragment implements View.OnClickListener {

        private static final String BUNDLE_TABLET_ID = "bundle-tablet-id";

        private SwitchPreference checkPref;
        private ServerListPreference prefServer;
        private CustomDialogPreference prefCustomServer;
        private TextView tvLink;

        /**
         * The tablet id is carried in the fragment arguments so it survives recreation.
         */
        public static SettingsFragment newInstance(String tabletId) {
            Bundle args = new Bundle();
            args.putString(BUNDLE_TABLET_ID, tabletId);
            SettingsFragment fragment = new SettingsFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            PreferenceManager pm = getPreferenceManager();
            // The file name and mode are set before addPreferencesFromResource, so the XML
            // preferences read and write the private "SpinnerSettings" file instead of the default
            // one.
            pm.setSharedPreferencesName("SpinnerSettings");
            pm.setSharedPreferencesMode(Context.MODE_PRIVATE);

            addPreferencesFromResource(R.xml.preferences);

            prefCustomServer = (CustomDialogPreference) getPreferenceScreen().findPreference("pref_server_addr_custom");
            prefCustomServer.setSummary(PreferencesHelper.get(getActivity()).getCurrentServer());
            // ChangeListener_b4p_server is a field initializer. It already exists when onCreate
            // runs, so it is non-null here.
            prefCustomServer.setOnPreferenceChangeListener(ChangeListener_b4p_server);
            prefCustomServer.setPaddingLeft(60);

            prefServer = (ServerListPreference) findPreference("pref_server_addr");
            // Picking a predefined server stores it, refreshes the list summary, and calls
            // initUI(false), because a predefined choice is only possible while custom mode is
            // off.
            prefServer.setOnPreferenceChangeListener((preference, newValue) -> {
                PreferencesHelper.get(getActivity()).setPredefinedAddress((String) newValue);
                prefServer.updateSummary(newValue);
                initUI(false);
                return true;
            });

            checkPref = (SwitchPreference) findPreference("pref-use-custom");
            // Toggling the switch stores the flag and enables exactly one of the two server
            // preferences.
            checkPref.setOnPreferenceChangeListener((preference, newValue) -> {
                PreferencesHelper.get(getActivity()).setUseCustom((Boolean) newValue);
                initUI((Boolean) newValue);
                return true;
            });

            Preference pref_log_settings = findPreference("pref_show_log_settings");
            pref_log_settings.setOnPreferenceClickListener(preference -> {

                FragmentManager fm = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
                ServerSettingsDialog dialog = new ServerSettingsDialog();
                dialog.show(fm, "");
                return true;
            });

            Preference br_settings = findPreference("pref_brightness_settings");
            // When the service is not connected the click is consumed and nothing is shown. The
            // dialog's callback writes the choice straight back to the service.
            br_settings.setOnPreferenceClickListener(preference -> {
                SpinnerServiceConnection spCon = getSettingActivity().getSpCon();
                if (spCon.IsServiceConnected()) {
                    DialogSetBrightness dialog = DialogSetBrightness.newInstance(spCon.GetService().isDefBrightness(),
                                                                                 b -> spCon.GetService().useDefBrightness(b));

                    // This dialog uses the framework fragment manager, while the log and sync
                    // dialogs use the support one.
                    dialog.show(((AppCompatActivity) getActivity()).getFragmentManager(), null);
                }
                return true;
            });

            Preference powerr_settings = findPreference("pref_power_settings");
            powerr_settings.setOnPreferenceClickListener(preference -> {
                SpinnerServiceConnection spCon = getSettingActivity().getSpCon();
                if (spCon.IsServiceConnected()) {
                    DialogSetPowerMode dialog = DialogSetPowerMode.newInstance(spCon.GetService().getPowerMode(),
                                                                                 i-> spCon.GetService().setPowerMode(i));

                    dialog.show(((AppCompatActivity) getActivity()).getFragmentManager(), null);
                }
                return true;
            });

            Preference show_sync_menu = findPreference("pref_show_sync_menu");
            // The sync dialog opens only after the cache controller has loaded the entries for the
            // current server name. Without a connection, an "Error" toast is shown instead.
            show_sync_menu.setOnPreferenceClickListener((preference) -> {
                SpinnerServiceConnection spCon = getSettingActivity().getSpCon();
                if (spCon.IsServiceConnected()) {
                    CacheController.INSTANCE.loadAll(spCon.GetService().getServerName(), arr -> {

                        for (JSONObject obj : arr) {
                            try {
                                obj.optInt("Boards", 0);
                            } catch (Throwable ignore) {}
                        }

                        FragmentManager fm = ((AppCompatActivity) getActivity()).getSupportFragmentManager();
                        SyncMenuDialog dialog = SyncMenuDialog.newInstance(getSettingActivity().getSpCon().GetService(), getActivity());
                        dialog.show(fm, "");
                    });
                } else {
                    ToastHelper.showLong(getActivity(), "Error");
                }

                return true;
            });
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // The buttons are inflated as a footer of the preference ListView, so they scroll
            // below the last preference.
            View footer = inflater.inflate(R.layout.fragment_settings_content, null, false);
            ListView lv = (ListView) view.findViewById(android.R.id.list);
            lv.addFooterView(footer);

            footer.findViewById(R.id.bt_test_bt).setOnClickListener(this);
            footer.findViewById(R.id.bt_test_wifi).setOnClickListener(this);
            footer.findViewById(R.id.bt_check_for_updates).setOnClickListener(this);
            footer.findViewById(R.id.bt_send_crashes).setOnClickListener(this);
            footer.findViewById(R.id.bt_clear_game_cache).setOnClickListener(this);
            footer.findViewById(R.id.bt_take_dump_logs).setOnClickListener(this);
            SpinnerServiceConnection spCon = getSettingActivity().getSpCon();
            // The developer-only buttons are hidden only when the service is connected and
            // developer mode is off. If the service is not connected at this point, they stay
            // visible.
            if (spCon.IsServiceConnected() && !spCon.GetService().isDeveloperEnabled()){
                footer.findViewById(R.id.bt_send_crashes).setVisibility(View.GONE);
                footer.findViewById(R.id.bt_clear_game_cache).setVisibility(View.GONE);
                footer.findViewById(R.id.bt_take_dump_logs).setVisibility(View.GONE);
            }

            tvLink = (TextView) footer.findViewById(R.id.tv_url);
            // Runs after tvLink is assigned, because initUI writes to it. checkPref was set in
            // onCreate, which runs before onViewCreated.
            initUI(checkPref.isChecked());
        }

        /**
         * Enables the custom entry or the predefined list, never both. It then looks up the active
         * server address. If a known server matches, its status URL is shown; otherwise the link
         * text is set to empty.
         */
        private void initUI(Boolean useCustom) {
            prefCustomServer.setEnabled(useCustom);
            prefServer.setEnabled(!useCustom);

            String text = "";
            Activity activity = getActivity();
            GameServerInfo serverInfo = GameServerInfoHolder.get(activity)
                    .getByServerUrl(PreferencesHelper.get(activity).getServerAddress());

            if (serverInfo != null)
                text = "You can see server status on\n" + serverInfo.getStatusUrl();

            tvLink.setText(text);
        }

        @Override
        public void onClick(View view) {
            int id = view.getId();

            // Separate if blocks rather than else-if. Each view id matches at most one block, so
            // exactly one action runs for each button.
            if (id == R.id.bt_test_bt) {
                testBluetooth();
            }

            if (id == R.id.bt_test_wifi) {
                testWifi();
            }

            if (id == R.id.bt_check_for_updates) {
                checkForAppUpdates();
            }

            if (id == R.id.bt_send_crashes) {
                SettingsActivity activity = getSettingActivity();
                SpinnerServiceConnection spCon = activity.getSpCon();
                if (spCon.IsServiceConnected()){
                    // The stored last-crash value is reset before the service is asked to save a
                    // crash.
                    PreferencesHelper.get(activity).setLastCrash("");
                    spCon.GetService().saveCrash();
                }
            }

            if (id == R.id.bt_clear_game_cache) {

                SpinnerServiceConnection spCon = getSettingActivity().getSpCon();
                if (spCon.IsServiceConnected()) {
                    spCon.GetService().clearGameCache();
                }
            }

            if (id == R.id.bt_take_dump_logs) {
                SpinnerServiceConnection spCon = getSettingActivity().getSpCon();
                if (spCon.IsServiceConnected()) {
                    spCon.GetService().takeDumpLogs();
                }
            }
        }

        /**
         * The use case was built in the activity's onCreate, so it already exists whenever this
         * fragment is showing.
         */
        private void checkForAppUpdates() {
            SettingsActivity activity = getSettingActivity();
            AppUpgradingUseCase upgradeTheAppUseCase = activity.getUpgradeTheAppUseCase();
            upgradeTheAppUseCase.checkForUpdates();
        }

        private void testWifi() {
            SpinnerServiceConnection spCon = getSettingActivity().getSpCon();
            if (!spCon.IsServiceConnected())
                return;

            SpinnerService spService = spCon.GetService();
            String url = spService.getServerUrl();

            ConnectionTestDialog.newInstance(url.replace("/app/protocol?id=" + spService.getAppID(), ""))
                    .show(getFragmentManager(), null);
        }

        private SettingsActivity getSettingActivity() {
            // The cast requires the fragment to be hosted by SettingsActivity. The footer and
            // preference handlers all rely on this.
            return ((SettingsActivity)getActivity());
        }

        private void testBluetooth() {
            new BluetoothSignalTestDialog().show(getFragmentManager(), null);
        }

        /**
         * Stores the new value's string form as the custom server and shows it as the summary.
         * Returning true lets the preference keep the value.
         */
        Preference.OnPreferenceChangeListener ChangeListener_b4p_server = (preference, newValueObj) -> {
            Logger.dev("onPreferenceChange: " + newValueObj.toString());
            String newValue=newValueObj.toString();
            preference.setSummary(newValue);
            PreferencesHelper.get(getActivity()).setCustomServer(newValue);
            return true;
        };
    }
}
