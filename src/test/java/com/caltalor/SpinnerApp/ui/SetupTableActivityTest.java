/*
 * Robolectric tests of the table setup screen: each opens SetupTableActivity from the intent the
 * main screen starts, waits for the table spinner to fill from the test server, then links or
 * unlinks tables and checks the server's records and the service's state. linkOtherTablet posts a
 * raw protocol frame as a second tablet, so a table held by someone else can be set up without a
 * second app.
 */
package com.caltalor.SpinnerApp.ui;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;

import com.caltalor.AppTest;
import com.caltalor.Crc32;
import com.caltalor.SpinnerApp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import stubs.server.TournamentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SetupTableActivityTest extends AppTest {

    private SetupTableActivity setup;
    private Spinner tables;

    /**
     * Opens setup as the main screen's button does, waits for one spinner entry per
     * TournamentServer table, then runs the main looper one more second.
     */
    private void openSetup(MainActivity main) {
        main.OnButtonSetupTable(null);
        setup = Robolectric.buildActivity(SetupTableActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        tables = setup.findViewById(R.id.sp_tables);
        waitFor("the tables", () -> tables.getCount() == TournamentServer.TABLES);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void click(int id) {
        setup.findViewById(id).performClick();
        idle();
    }

    /**
     * Entries are label strings such as 2  [Not linked], with two spaces after the number.
     */
    private String tableLabel(int position) {
        return (String) tables.getItemAtPosition(position);
    }

    /** Another tablet links itself to the table as primary, as the app's 1003 request does. */
    private static void linkOtherTablet(String tableId) throws Exception {
        byte[] json = ("{\"TableID\":\"" + tableId + "\",\"linkAsMaster\":true}").getBytes(StandardCharsets.UTF_8);
        // The payload is command 1003 as a little-endian int followed by the JSON; for TBL1 the
        // JSON is 38 bytes, so the payload is 42.
        byte[] payload = ByteBuffer.allocate(4 + json.length).order(ByteOrder.LITTLE_ENDIAN).putInt(1003).put(json).array();
        // The 10-byte info block holds short 4, short 100, the payload length as an int, then
        // short 1.
        byte[] info = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 4).putShort((short) 100).putInt(payload.length).putShort((short) 1).array();
        // The CRC starts from the CRC of info and is extended over the payload, so it covers both
        // but not the BCDE marker.
        int crc = Crc32.Crc32Add(payload, payload.length, Crc32.Crc32(info, info.length));
        // Frame layout: marker, info, payload, CRC as a little-endian int; for TBL1 this is 4 + 10
        // + 42 + 4 = 60 bytes.
        byte[] frame = ByteBuffer.allocate(4 + info.length + payload.length + 4).order(ByteOrder.LITTLE_ENDIAN)
                .put("BCDE".getBytes(StandardCharsets.US_ASCII)).put(info).put(payload).putInt(crc).array();
        // id=OTHER names the sender, which is why the server later reports OTHER as the table's
        // primary.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:81/protocol?id=OTHER").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(frame);
        assertEquals(200, c.getResponseCode());
    }

    // Link to table 2 in Online trial mode: the server links the tablet, the game downloads, the screen closes;
    // a chosen tournament the server no longer lists gives way to its first one
    @Test
    public void linksTable() {
        MainActivity main = startApp();
        // A tournament the server does not list is chosen first; opening setup must replace it
        // with TournamentServer.TOURNAMENT_ID.
        service.setTournamentSelection("CLOSED", false);
        openSetup(main);
        assertEquals(TournamentServer.TOURNAMENT_ID, service.GetTournamentSelection());
        // Position 1 is table 2, so TBL2 gets linked.
        tables.setSelection(1);
        idle();
        click(R.id.rb_online_trial);
        click(R.id.bt_apply_button);
        waitFor("the screen to close", setup::isFinishing);
        // The server records this tablet's uid for TBL2 and has received command 4201 during the
        // game download.
        assertEquals(service.GetAppUidStr(), server.linkedTablet("TBL2"));
        assertTrue(server.receivedCommands().contains(4201));
        assertTrue(service.GetInfoString().endsWith("Table 2"));
        assertTrue(service.isTrialMode());
        assertTrue(service.isVirtualSpinner());
    }

    // Labels, On/Off-line with quiet, and for MASTER_SLAVE a table held by another tablet: refused as primary, taken as secondary
    @Test
    public void linkRules() throws Exception {
        linkOtherTablet("TBL1");
        server.setGameMode(1);
        openSetup(startApp());
        assertTrue(tableLabel(0).startsWith("1  [Linked to another table"));
        assertEquals("2  [Not linked]", tableLabel(1));
        // Table 2, not the held table 1, is selected at start.
        assertEquals(1, tables.getSelectedItemPosition());

        click(R.id.rb_on_off_line);
        assertEquals(View.VISIBLE, setup.findViewById(R.id.l_add_options).getVisibility());
        // Clicked twice, ending where it began; the service then reports quiet on and online-only
        // off.
        click(R.id.cb_quiet);
        click(R.id.cb_quiet);
        assertTrue(service.useQuiet());
        assertFalse(service.isUseOnlyOnline());

        tables.setSelection(0);
        idle();
        // Primary is refused: OTHER stays primary and no secondary is recorded.
        linkAs(0);
        waitFor("the refusal", () -> "The table is already linked to another tablet".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("OTHER", server.linkedTablet("TBL1"));
        assertEquals("", server.linkedSecondary("TBL1"));

        // Secondary is accepted and recorded while OTHER keeps the primary link.
        linkAs(1);
        waitFor("the secondary link", () -> service.GetAppUidStr().equals(server.linkedSecondary("TBL1")));
        assertEquals("OTHER", server.linkedTablet("TBL1"));
    }

    /** Link, then answer "Link as" with Primary (0) or Secondary (1). */
    private void linkAs(int choice) {
        click(R.id.bt_apply_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, choice);
        idle();
    }

    // Unlink the table this tablet holds, after a cancelled first try
    @Test
    public void unlinksTable() {
        MainActivity main = startApp();
        linkTable("TBL1");
        openSetup(main);
        assertEquals("1  [Linked to this tablet]", tableLabel(0));

        // bt_unlink first shows a list; item 0 leads to a confirmation, and its negative button
        // must send no unlink command 1010.
        click(R.id.bt_unlink);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(server.receivedCommands().contains(1010));

        click(R.id.bt_unlink);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once confirmed, the server's primary for TBL1 becomes an empty string.
        waitFor("the unlink", () -> server.linkedTablet("TBL1").isEmpty());
        waitFor("the answer", () -> "Table successfully unlinked".equals(ShadowToast.getTextOfLatestToast()));
    }

    // The server can forbid unlinking
    @Test
    public void unlinkForbidden() {
        server.putConfig("AllowUnlinkTable", false);
        openSetup(startApp());
        // AllowUnlinkTable false in the server config leaves the button INVISIBLE, keeping its
        // space, rather than GONE.
        assertEquals(View.INVISIBLE, setup.findViewById(R.id.bt_unlink).getVisibility());
    }
}
