/*
 * A dialog that shows the current log settings and the log file counts, refreshed on a timer.
 * onCreate binds to the service. The connection callback stores the service and both log
 * directories, then draws once. onViewCreated finds the text view and starts a timer that calls
 * the same update method. That method does nothing until both the view and the service exist, so
 * whichever arrives second produces the first text. The timer is cancelled with the view, and the
 * service is unbound when the fragment is destroyed.
 */
package com.caltalor.SpinnerApp.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.caltalor.SpinnerApp.R;
import com.caltalor.SpinnerApp.SpinnerApp;
import com.caltalor.SpinnerApp.SpinnerService;
import com.caltalor.SpinnerApp.SpinnerServiceConnection;
import com.caltalor.utilities.RepeatableTimer;

import java.io.File;

public class ServerSettingsDialog extends DialogFragment
{
    private TextView tv;
    private RepeatableTimer timer;

    /**
     * One connection per fragment instance; it is bound in onCreate and unbound in onDestroy.
     */
    private SpinnerServiceConnection connection = new SpinnerServiceConnection();
    private SpinnerService service;
    private File dealerLogPath;
    private File appLogPath;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        connection.BindService (getContext());
        connection.SetChangeCallBack (() ->
        {
            // The callback acts only while the connection reports the service as connected.
            // Otherwise the service and paths stored earlier stay as they are.
            if (connection.IsServiceConnected())
            {
                service = connection.GetService();
                dealerLogPath = service.GetGameController().getDealer().getLogPath();
                appLogPath = service.getAppLogPath();

                // The callback may run before onViewCreated has set tv; in that case updateTheInfo
                // returns early and the timer draws later.
                updateTheInfo();
            }
        });
    }

    private void updateTheInfo()
    {
        // This guard covers both arrival orders: service before view, and view before service.
        if (tv == null || service == null)
            return;
        // Config values, app flags and the dealer's LogAvailable counter are read fresh on every
        // call; only the two log directories are cached.
        StringBuilder info = new StringBuilder ("Tablet log exceptions:\nTablet log level: ")
                .append(service.getAppConfig().getLogLevelAndroid()).append ("\n")
                .append ("Dealer log level: ")
                .append (service.getAppConfig().getLogLevelDealer()).append ("\n\n")
                .append ("DealerController.exe settings:\n")
                .append ("Enable tablet logs: ")
                .append (service.getAppConfig().isSendAppLog()).append ("\n")
                .append ("Enable dealer logs: ")
                .append (service.getAppConfig().isSendDealerLog()).append ("\n\n")
                .append ("Tournament settings:\n")
                .append ("Create tablet logs: ")
                .append (SpinnerApp.get().shouldCreateTabletLogs()).append ("\n")
                .append ("Create dealer logs: ")
                .append (SpinnerApp.get().shouldCreateDealerLogs()).append ("\n\n")
                .append ("Number of tablet logs to be uploaded: ")
                .append (getNumOfAppLogs()).append ("\n")
                .append ("Number of dealer logs to be uploaded: ")
                .append (getNumOfDealerLogs()).append ("\n")
                .append ("Amount of logs available on dealer: ")
                .append (service.GetGameController().getDealer().GetInfo().m_Status.LogAvailable.get());
        tv.setText(info.toString());
    }

    private String getNumOfAppLogs()
    {
        // Every entry in the directory is counted, subdirectories included. "n/a" means the path
        // was never set or listFiles returned null, which happens for a non-directory or an I/O
        // error.
        File[] files = appLogPath != null ? appLogPath.listFiles() : null;
        return files != null ? String.valueOf(files.length) : "n/a";
    }

    private String getNumOfDealerLogs()
    {
        File[] files = dealerLogPath != null ? dealerLogPath.listFiles() : null;
        // Counts the dealer log directory the same way as the app log count.
        return files != null ? String.valueOf(files.length) : "n/a";
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The layout must contain R.id.tv, which onViewCreated looks up.
        return inflater.inflate(R.layout.fragment_server_settings, container, false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title is set on the dialog built by the base class, which the fragment then uses to
        // host the view from onCreateView.
        dialog.setTitle("Log configuration settings");
        return dialog;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        tv = view.findViewById(R.id.tv);

        // A new timer is made each time the view is created, so after a view is recreated the old
        // view's timer is not the one running.
        timer = new RepeatableTimer(1000,1000, this::updateTheInfo);
        timer.start();
    }

    @Override
    public void onDestroyView()
    {
        // The timer belongs to the view made in onViewCreated.
        timer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        // Matches the bind in onCreate; the same context source is used for both calls.
        connection.UnbindService(getContext());
        super.onDestroy();
    }
}
