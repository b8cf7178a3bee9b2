package com.caltalor;

import android.widget.TextView;

import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.ui.MainActivity;

import org.junit.Test;

/**
 * The start command (see README): the stand-in game server, then the app in Robolectric, its
 * launcher screen pointed at the server; prints what the main screen shows.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        MainActivity main = startApp();
        TextView club = main.findViewById(R.id.main_club);
        waitFor("the server's config", () -> club.getText().length() > 0);
        int[] ids = {R.id.main_club, R.id.main_tour_info_text, R.id.main_dealer_info, R.id.main_server,
                R.id.tv_internet_latency, R.id.tv_wifi_level, R.id.main_version_name, R.id.main_id};
        for (int id : ids) {
            TextView view = main.findViewById(id);
            System.out.println(main.getResources().getResourceEntryName(id) + ": " + view.getText().toString().replace("\n", " "));
        }
    }
}
