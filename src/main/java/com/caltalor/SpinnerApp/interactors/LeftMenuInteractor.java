/*
 * Shows live log counts in a drawer menu and passes its two switches on to the service. The
 * constructor reads the dealer info and the three log locations from the service once. bind() then
 * attaches the switch listeners and starts the timer. The timer calls updateLogsInfo, which
 * rewrites a four-line status text only while the menu is open.
 */
package com.caltalor.SpinnerApp.interactors;

import android.support.annotation.NonNull;
import android.support.v7.widget.SwitchCompat;

import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.Spinner;
import com.caltalor.SpinnerApp.SpinnerInfo;
import com.caltalor.SpinnerApp.SpinnerService;
import com.caltalor.custom_views.simpledrawermenu.SimpleDrawerMenu;
import com.caltalor.logging.Logger;
import com.caltalor.utilities.RepeatableTimer;

import java.io.File;

public class LeftMenuInteractor
{
    private SimpleDrawerMenu menu;
    private SpinnerService service;
    private SpinnerInfo dealerInfo;
    private File dealerLogPath;
    private File appLogPath;
    private final File communicationLogFile;

    public LeftMenuInteractor (SimpleDrawerMenu menu, SpinnerService service)
    {
        this.menu = menu;
        this.service = service;
        // The dealer's info and log path are captured here, so later refreshes read these same
        // references.
        Spinner dealer = service.GetGameController().getDealer();
        dealerInfo = dealer.GetInfo();
        dealerLogPath = dealer.getLogPath();
        appLogPath = service.getAppLogPath();
        communicationLogFile = Logger.getCommunicationLogFile();
    }
    /**
     * {@link RepeatableTimer} for getting updates in log infos
     */
    private final RepeatableTimer twoSecondTimer = new RepeatableTimer(2000, 1000, this::updateLogsInfo);

    private void updateLogsInfo ()
    {
        // While the menu is closed the timer still fires, but nothing is built or pushed.
        if (menu != null && menu.isOpened())
        {
            String DA = "DA: " + getDealerLogsAvailable();
            String D = "D: " + getDealerLogsAmount();
            String A = "A: " + getAppLogsAmount();
            String C = "C: " + getCommunicationLogsAmount();
            menu.setLogStatus(DA + "\n" + D + "\n" + A + "\n" + C);
        }
    }

    private String getCommunicationLogsAmount()
    {
        return getLogFilesCount(communicationLogFile);
    }

    private long getDealerLogsAvailable()
    {
        return dealerInfo.m_Status.LogAvailable.get();
    }

    @NonNull
    private String getDealerLogsAmount()
    {
        return getLogFilesCount(dealerLogPath);
    }

    @NonNull
    private String getAppLogsAmount()
    {
        return getLogFilesCount(appLogPath);
    }

    private String getLogFilesCount(File file)
    {
        // A missing file, a path that is not a directory (listFiles gives null) or an empty
        // directory all report "0".
        if (file == null || file.listFiles() == null || file.listFiles().length <= 0)
            return "0";

        // One entry is left out of the count: a directory with 5 entries reports "4".
        return String.valueOf(file.listFiles().length - 1);
    }

    public void bind ()
    {
        // The menu's check state drives two service flags in opposite ways: checked turns log
        // sending on and marks the game as not playing.
        menu.setOnCheckChangeListener(((buttonView, isChecked) ->
        {
            service.setShouldSendLog(isChecked);
            service.setIsPlayingGame (!isChecked);
        }));
        // The timer is started here, so status updates begin only once bind() has been called.
        twoSecondTimer.start();
        SwitchCompat swSettings = menu.findViewById(R.id.sw_enable_communication);
        swSettings.setOnCheckedChangeListener(((buttonView, isChecked) -> service.setCommunicationWithDealerEnabled(isChecked)));
    }
}
