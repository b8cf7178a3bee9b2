/*
 * Robolectric tests of the newsletter form against the MailChimp members handler on localhost port
 * 81. Before each test the stored list address is pointed there; each test fills and submits the
 * form, then checks the toast and the members the handler kept.
 */
package com.caltalor.mailchimp;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.caltalor.AppTest;
import com.caltalor.SpinnerApp.R;
import com.caltalor.utilities.PreferencesHelper;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MailChimpActivityTest extends AppTest {

    @Before
    public void pointAtListStandIn() {
        // commit, not apply, so the address is stored before the form is launched; YOUR_LIST_ID is
        // what the handler copies into each member's list_id.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PreferencesHelper.PREFS_MAILCHIMP_ADDRESS, "http://localhost:81/3.0/lists/YOUR_LIST_ID/members")
                .commit();
    }

    // The form's subscriber reaches the newsletter list with name and choices
    @Test
    public void subscribe() {
        MailChimpActivity form = launch(MailChimpActivity.class);
        ((TextView) form.findViewById(R.id.et_name)).setText("Zoe");
        ((TextView) form.findViewById(R.id.et_surname)).setText("Zeta");
        ((TextView) form.findViewById(R.id.et_mail)).setText("zoe@club.example");
        // ch_news_eng is the English choice, sent as merge field MMERGE3 with the value English.
        form.findViewById(R.id.ch_news_eng).performClick();
        form.findViewById(R.id.bt_subscribe).performClick();
        waitFor("the reply", () -> "Successfully subscribed".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject member = server.mailChimpMembers().get(0);
        assertEquals("zoe@club.example", member.get("email_address").getAsString());
        assertEquals("YOUR_LIST_ID", member.get("list_id").getAsString());
        JsonObject fields = member.getAsJsonObject("merge_fields");
        assertEquals("Zoe", fields.get("FNAME").getAsString());
        assertEquals("Zeta", fields.get("LNAME").getAsString());
        assertEquals("English", fields.get("MMERGE3").getAsString());
    }

    // A blank address is refused on the tablet; the list's refusal of a known member is shown
    @Test
    public void refusals() {
        MailChimpActivity form = launch(MailChimpActivity.class);
        // With every field empty the form refuses on the tablet and the handler receives nothing.
        form.findViewById(R.id.bt_subscribe).performClick();
        assertEquals("Blank email address", ShadowToast.getTextOfLatestToast());
        assertTrue(server.mailChimpMembers().isEmpty());

        ((TextView) form.findViewById(R.id.et_mail)).setText("zoe@club.example");
        form.findViewById(R.id.bt_subscribe).performClick();
        waitFor("the first reply", () -> "Successfully subscribed".equals(ShadowToast.getTextOfLatestToast()));
        // The same address again gets the handler's 400 Member Exists, whose detail the form shows
        // as the toast; the list still has one member.
        form.findViewById(R.id.bt_subscribe).performClick();
        waitFor("the refusal", () -> "zoe@club.example is already a list member.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.mailChimpMembers().size());
    }
}
