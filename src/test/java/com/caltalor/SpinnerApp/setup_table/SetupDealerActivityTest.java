/*
 * Robolectric tests of SetupDealerActivity, the screen for choosing a dealer, which openSetup
 * reaches through MainActivity's setup button. openSetup keeps the started activity in the setup
 * field, and the row, dealerAction and clickMenu helpers all read it, so openSetup or launch must
 * run first in each test. scanDealers builds a Bluetooth LE environment and hands advertisements
 * it builds itself straight to the app's scan callbacks. The tests then tap rows, dialogs and
 * menus, and check the service, the saved preferences and the server's stored results.
 */
package com.caltalor.SpinnerApp.setup_table;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.caltalor.AppTest;
import com.caltalor.Crc32;
import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.SpinnerInfo;
import com.caltalor.SpinnerApp.dealer_settings.DealerManager;
import com.caltalor.SpinnerApp.ui.MainActivity;
import com.caltalor.utilities.PreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SetupDealerActivityTest extends AppTest {

    /**
     * Set by openSetup or launch; the helpers below read it, so they throw a NullPointerException
     * if called before either has run.
     */
    private SetupDealerActivity setup;

    private void openSetup(MainActivity main) {
        // The button handler is called directly with no view; the activity it starts is taken from
        // the shadow's next started intent and brought through its start-up lifecycle by setup().
        main.OnButtonSetupSpinner(null);
        setup = Robolectric.buildActivity(SetupDealerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
    }

    private View row(int list, int position) {
        // findViewHolderForAdapterPosition gives a holder only for a laid-out position, so the row
        // must be on screen, or this throws a NullPointerException.
        return ((RecyclerView) setup.findViewById(list)).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Scrolls to each position before looking it up, because an off-screen position has no view
     * holder. Clicks the first row whose tvTitle equals title, and fails the test if no row
     * matches.
     */
    private static void clickItem(RecyclerView rv, String title) {
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            idle();
            View item = rv.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) item.findViewById(R.id.tvTitle)).getText().toString().equals(title)) {
                item.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("No action " + title);
    }

    /** Opens the dealer action menu of the current dealer and picks an action. */
    private void dealerAction(String title) {
        // The menu button sits in the first row of the current-dealer list, and the action list is
        // read from the latest dialog shown.
        row(R.id.rv_current, 0).findViewById(R.id.btDealerMenu).performClick();
        idle();
        clickItem(ShadowDialog.getLatestDialog().findViewById(R.id.rvActions), title);
    }

    /**
     * Depth-first search that returns the first EditText in v's tree, or null if there is none.
     */
    private static EditText editText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) {
                return e;
            }
        }
        return null;
    }

    /** A dealer's advertisement: the service UUID with its id and a CRC in the last six bytes. */
    private static ScanResult advertisement(String mac, int dealerId) {
        UUID service = UUID.fromString("00035000-FDCC-44B4-8223-CEBBCC8F4862");
        ByteBuffer uuid = ByteBuffer.allocate(16).putLong(service.getMostSignificantBits()).putLong(service.getLeastSignificantBits());
        // Bytes 10 to 13 of the big-endian UUID are overwritten with the dealer id, so id 0x1234
        // becomes 00 00 12 34. Bytes 14 and 15 take the low 16 bits of what Crc32.Crc32 returns
        // for the array and 14.
        uuid.putInt(10, dealerId);
        uuid.putShort(14, (short) Crc32.Crc32(uuid.array(), 14));
        // An 18-byte advertising structure. Length 17 covers the type byte plus the 16 UUID bytes,
        // and type 7 is the complete list of 128-bit service UUIDs. BLE stores that list
        // little-endian, hence the reversed copy.
        byte[] record = new byte[18];
        record[0] = 17;
        record[1] = 7;
        for (int i = 0; i < 16; i++) {
            record[2 + i] = uuid.get(15 - i);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // RSSI -50 and timestamp 0. The device is built from the given MAC, so it is the address
        // the app reads back.
        return new ScanResult(adapter.getRemoteDevice(mac), ScanRecord.parseFromBytes(record), -50, 0);
    }

    /** Starts the app with Bluetooth LE on and opens the dealer setup, whose scan finds the given dealers. */
    private MainActivity scanDealers(String... macs) {
        // Set before startApp so the app starts with Bluetooth LE reported as present and the
        // adapter on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        MainActivity main = startApp();
        // Sent after startApp, so any receiver the app registered while starting gets it.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle();
        openSetup(main);
        // The scan starts asynchronously, so the callbacks are read only once at least one is
        // registered.
        waitFor("the scan", () -> !shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // The shadow hands stored results only to scans with a matching filter; the app scans with none.
        for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            for (int i = 0; i < macs.length; i++) {
                // Dealer ids count up from 0x1234, so the first MAC is listed as Dealer 00001234
                // and a second as Dealer 00001235.
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement(macs[i], 0x1234 + i));
            }
        }
        // Waits for exactly one row per MAC, so each advertisement must produce its own row.
        waitFor("the dealers in range", () -> ((RecyclerView) setup.findViewById(R.id.rv_search)).getAdapter().getItemCount() == macs.length);
        idle();
        return main;
    }

    // A dealer found by the BLE scan is listed in range and connected after the confirmation
    @Test
    public void searchesAndConnectsDealer() {
        MainActivity main = scanDealers("00:1E:C0:12:34:56");
        View found = row(R.id.rv_search, 0);
        assertEquals("Dealer 00001234", ((TextView) found.findViewById(R.id.tv_title)).getText().toString());

        found.performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm button starts hidden, and the test lets four seconds of main-looper time
        // pass before pressing it.
        assertEquals(View.INVISIBLE, confirm.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After confirming, the MAC is in the service, in the preferences and in the
        // current-dealer row, and the in-range list is empty.
        assertEquals("00:1E:C0:12:34:56", service.GetCurrentSpinnerInfo().m_BTMAC);
        assertEquals("00:1E:C0:12:34:56", PreferencesHelper.get(app).getCurrentMacAddress());
        assertEquals("Dealer 00001234", ((TextView) row(R.id.rv_current, 0).findViewById(R.id.tv_title)).getText().toString());
        assertEquals(0, ((RecyclerView) setup.findViewById(R.id.rv_search)).getAdapter().getItemCount());

        // Reopening the screen lists the dealer just connected among the last dealers.
        openSetup(main);
        RecyclerView last = setup.findViewById(R.id.rv_last_dealers);
        assertEquals("Dealer 00001234", ((TextView) row(R.id.rv_last_dealers, 0).findViewById(R.id.tv_title)).getText().toString());
        // The clear button opens a list dialog, and picking its first item empties the
        // last-dealers list.
        setup.findViewById(R.id.bt_clear_last).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(0, last.getAdapter().getItemCount());
    }

    // A full list of recent dealers keeps all six when one of them connects again
    @Test
    public void recentDealersStayWhenAKnownOneConnects() {
        // Builds six entries with MACs 00:1E:C0:00:00:00 to 00:1E:C0:00:00:05 and names Dealer 0
        // to Dealer 5.
        StringBuilder six = new StringBuilder("[");
        for (int i = 0; i < 6; i++) {
            six.append(i == 0 ? "" : ",").append("{\"mac\":\"00:1E:C0:00:00:0").append(i).append("\",\"name\":\"Dealer ").append(i).append("\"}");
        }
        DealerManager recent = new DealerManager();
        recent.loadPrevious(six.append("]").toString());
        SpinnerInfo again = new SpinnerInfo();
        again.m_BTMAC = "00:1E:C0:00:00:02";
        // This MAC is already entry 2, so reconnecting it must neither add a seventh entry nor
        // drop one.
        recent.putPrevDealer(again);
        assertEquals(6, recent.previousDealers().size());
    }

    // Clear on the dealers in range empties the list
    @Test
    public void clearsDealersInRange() {
        scanDealers("00:1E:C0:12:34:56", "00:1E:C0:12:34:57");
        // As with the last dealers, the first item of the dialog that opens empties the in-range
        // list.
        setup.findViewById(R.id.bt_clear_range).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(0, ((RecyclerView) setup.findViewById(R.id.rv_search)).getAdapter().getItemCount());
    }

    // Set the virtual dealer as preferred, tap to connect it, long press to remove it
    @Test
    public void preferredDealer() {
        MainActivity main = startApp();
        // With trial mode on, the current dealer is the virtual one, whose name the toast below
        // shows.
        service.setTrialModeActivated(true);
        openSetup(main);
        dealerAction("Set as preferred dealer");
        assertTrue(service.isSetAsPreferred());
        assertEquals(service.GetCurrentSpinnerInfo().m_BTMAC, PreferencesHelper.get(app).getPreferredDealer().mac);
        // The badge is updated asynchronously, so the test waits for it.
        waitFor("the badge", () -> row(R.id.rv_current, 0).findViewById(R.id.tv_preferred).getVisibility() == View.VISIBLE);

        // Tapping the badge of the dealer that is already connected only shows a toast.
        setup.findViewById(R.id.tv_preferred).performClick();
        idle();
        assertEquals("VIRTUAL DEALER already connected", ShadowToast.getTextOfLatestToast());

        // A long press asks for confirmation; the positive button clears the preferred dealer and
        // hides the badge.
        setup.findViewById(R.id.tv_preferred).performLongClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(service.isSetAsPreferred());
        assertEquals(View.GONE, setup.findViewById(R.id.tv_preferred).getVisibility());
    }

    // Rename the dealer and switch its test mode from the action menu
    @Test
    public void dealerActionMenu() {
        MainActivity main = startApp();
        service.setTrialModeActivated(true);
        openSetup(main);
        dealerAction("Change dealers name");
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        // The rename dialog's input field is found by searching its window, not by id.
        editText(rename.getWindow().getDecorView()).setText("Table seven");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The new name reaches the service asynchronously.
        waitFor("the dealer's new name", () -> service.GetCurrentSpinnerInfo().GetName().equals("Table seven"));

        // No assertion follows, because clickItem throws if a title is missing. The test passes
        // only if the menu offers the enable entry and, after it is chosen, the disable entry.
        dealerAction("Enable Card dealing Test Mode");
        dealerAction("Disable Card dealing Test Mode");
    }

    private void clickMenu(String title) {
        // The menu is filled through onCreateOptionsMenu and onPrepareOptionsMenu, as before a
        // real display, so items added or changed in either are found. The match is passed
        // straight to onOptionsItemSelected.
        Menu menu = new RoboMenu(setup);
        setup.onCreateOptionsMenu(menu);
        setup.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                setup.onOptionsItemSelected(menu.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError("No menu item " + title);
    }

    // Developer menu: use the virtual dealer
    @Test
    public void usesVirtualDealer() {
        MainActivity main = startApp();
        // Developer mode is switched on before the screen opens, and the developer items are
        // looked up only after that.
        service.enableDeveloperMode();
        openSetup(main);
        clickMenu("Use virtual dealer");
        assertTrue(service.isVirtualSpinner());
        assertTrue(PreferencesHelper.get(app).useTrialMode());
        assertEquals("VIRTUAL DEALER", ((TextView) row(R.id.rv_current, 0).findViewById(R.id.tv_title)).getText().toString());
    }

    // Developer menu: the virtual player plays the dealt board through to the server, then stops
    @Test
    public void virtualPlayer() {
        startGame();
        service.enableDeveloperMode();
        // startGame has already set up a game, so the screen is launched directly instead of
        // through MainActivity.
        setup = launch(SetupDealerActivity.class);
        clickMenu("Start virtual player");
        // The virtual player must carry board 1 all the way into the server's TBL1 results.
        waitFor("board 1 played", () -> server.results("TBL1").containsKey(1));
        clickMenu("Stop virtual player");
        assertFalse(service.isVirtualPlayerPlaying());
    }
}
