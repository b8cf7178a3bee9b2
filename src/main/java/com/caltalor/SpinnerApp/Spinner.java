/*
 * Drives one card-dealing device over a TargetCom link through a DealerTargetController. Public
 * methods build protocol packets and add them to a queue, ProcessCommandQueue sends the head of
 * that queue, and replies come back through m_TCtrlResult into CommandSucceeded or CommandFailed.
 * A Handler on the constructing thread runs doAutoStatus every m_AutoStatusDelay ms to poll
 * status, and NewStatus turns each status into SpinnerInfo updates and into EventCallback,
 * GameCallback and observer events. Connection state lives in Info and moves through connect,
 * verify, lost, reconnect and firmware-update stages. Log chunks are pulled with repeated 1303
 * requests and written to rotating files under m_LogFilePath.
 */
package com.caltalor.SpinnerApp;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.LongSparseArray;

import com.caltalor.AnswerForDeal;
import com.caltalor.Crc32;
import com.caltalor.DealerTargetController;
import com.caltalor.SpinnerApp.dealerinactivity.DealerStateChangeObservable;
import com.caltalor.SpinnerApp.dealerinactivity.DealerStateChangeObservableImpl;
import com.caltalor.SpinnerApp.dealerinactivity.DealerStateObserver;
import com.caltalor.SpinnerApp.feature_controller.FeatureControllerHolder;
import com.caltalor.SpinnerApp.observer.CalibrationObservable;
import com.caltalor.SpinnerApp.observer.DealerCalibrationObservable;
import com.caltalor.SpinnerApp.observer.DealingObserver;
import com.caltalor.SpinnerApp.server.DealerCalibrationFactorResponse;
import com.caltalor.StructPackedLittleEndian;
import com.caltalor.TargetCom;
import com.caltalor.common_callbacks.ErrorCallback;
import com.caltalor.common_callbacks.SuccessCallback;
import com.caltalor.logging.LogLevel;
import com.caltalor.logging.Logger;
import com.caltalor.statistics.DealerCommandCounter;
import com.caltalor.utilities.BoardSyncFactory;
import com.caltalor.utilities.BoardSynchronizator;
import com.caltalor.utilities.DateUtils;
import com.caltalor.utilities.PreferencesHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javolution.io.Struct;

public class Spinner {
    /**
     * Shared by every instance because it is static. doAutoStatus reposts itself after this many
     * milliseconds, so a change made through setDealerPollingFrequency applies from the next
     * repost.
     */
    protected static int m_AutoStatusDelay = 3000;
    /**
     * Bit 0 of a firmware flags word. isMainFw tests that it is set and isCoreFw tests that it is
     * clear.
     */
    public static final long MainFw = 1L;
    /**
     * Highest file slot NewLogData tries. Slots run from dealer_log000001.txt to
     * dealer_log000199.txt; once all exist, the oldest existing file is deleted and reused.
     */
    private static final long MAX_SPINNERLOGFILE_COUNT = 199L;
    /**
     * Size in bytes (10240) at which NewLogData closes the current log file and opens another
     * slot. NewLogData compares against the same 10 * 1024 literal.
     */
    public static final long MAX_SPINNERLOGFILE_SIZE  = 10 * 1024;
    /**
     * Milliseconds. This is the base send timeout for each queued command: it is tripled while
     * verifying or waiting for boot, and doubled for status polls when the last status carries a
     * nonzero uiTimeout. It is also the freshness window that NewStatus adds into m_timeLastStatus
     * and that isTimeoutBySendStatus checks.
     */
    private static final int m_ProtocolTimeout = 10000;
    private GameController.IssueCallback issueCallback;
    /**
     * Bytes that the next 1303 request tells the device to drop from its log. 0 means drop
     * nothing. -1 marks that a tech-info (1317) request is pending; LogPeak clamps it to 0 before
     * sending.
     */
    public long mBytesToErase;

    /**
     * Reference to the last status passed to the control server. sendStatusIfNeeded compares the
     * next status field by field against it.
     */
    private DealerProtocol.t_SpinnerStatus previousDealerState;
    /**
     * Set when a 1303 reply brought no data but the device still had log bytes, so that the 1317
     * reply adds the tech-info size to mBytesToErase. Cleared when the download finishes or when
     * processGettingLogs asks for tech info itself.
     */
    private boolean m_bFromResponse;
    private GameController.CalibCallback calibCallback;

    private TargetCom m_TargetCom = null;
    private static String logTechString;
    private ControlServer controlServer;

    public File getLogPath() {
        return m_LogFilePath;
    }

    /**
     * Last bReady flag from a 1315 reply (sent by Test1); it keeps its previous value until the
     * next such reply.
     */
    public boolean testStatusResult;

    public boolean isUpgrading() {
        return Info.IsUpdatingFirmware();
    }


    /**
     * Firmware descriptor laid out as five unsigned 32-bit fields in declared order, through the
     * packed little-endian Struct base.
     */
    public static class FwDesc extends StructPackedLittleEndian
    {
        public final Unsigned32 flag = new Unsigned32();
        public final Unsigned32 chipID = new Unsigned32();
        public final Unsigned32 crc = new Unsigned32();
        public final Unsigned32 sizeFw = new Unsigned32();
        public final Unsigned32 addr = new Unsigned32();
    }

    /**
     * One queued request. Packet holds the encoded command, and Size is how many of its bytes
     * sendCommandToDealer gets, so a Size of 0 makes ProcessCommandQueue drop the entry. Retry
     * counts the re-attempts CommandFailed allows, starting at m_DefaultCommandRetryCount (3).
     */
    protected class Command {
        public int Size = 0;
        int Retry = m_DefaultCommandRetryCount;
        DealerProtocol.t_SpinnerPacket Packet = null;
        Command() {}
        public Command(int size, DealerProtocol.t_SpinnerPacket packet) {
            this.Size = size;
            this.Packet = packet;
        }
    }

    /**
     * Pending commands in insertion order, at most one per command id because
     * scheduleDealerCommand skips ids already present. ProcessCommandQueue works only on the first
     * entry, and replies remove entries by id through the custom lookup in CommandKQueue.
     */
    private Map<CommandKey, Command> commandsQueue = new CommandKQueue();
    /**
     * Created without a Looper argument, so it posts to the Looper of the thread that constructs
     * the Spinner. Polling, queue processing, connection checks and reconnects all run there.
     */
    Handler m_Handler = new Handler();
    /**
     * Kept as fields so that the same Runnable instances can be cancelled with removeCallbacks in
     * stop and at the start of each run.
     */
    protected Runnable mRStatus = ()->doAutoStatus();
    protected Runnable mRProcessCommandQueue = ()-> ProcessCommandQueue();
    protected Runnable mROnTargetControllerReady = ()->OnTargetControllerReady();
    /**
     * Set by stop and cleared by start; doAutoStatus stops rescheduling itself while it is true.
     */
    private boolean stopped =false;

    /**
     * Receives (previous, new) spinner state pairs from NewStatus whenever a non-duplicate status
     * changes SpinnerState.
     */
    private DealerStateChangeObservable dealerStateChangeObservable = new DealerStateChangeObservableImpl();

    /**
     * Listener for connection, status, log-transfer and diagnostics events, registered with
     * SetEventCallBack. The reply handlers for 1304, 1301, 1307 and 1243, and GetSpinnerLog, call
     * it without a null check, so a listener must be set before those commands run.
     */
    public interface EventCallback
    {
        void OnStartConnectionDone(boolean success, String connectionStatus);

        void OnInfoChanged(SpinnerInfo info);

        void OnConnectionStateChanged(SpinnerInfo.ConnectionState state);

        void OnSpinnerStateChanged(int state);

        void distributionHasSet();

        void repeat(long i);

        void chunkOfLogReceived();

        void onInsertDeckEvent();

        void logErased();

        void OnMachineStat(SpinnerTypes.t_DeviceStats t_deviceStats);

        void logReceivingStopped();

        void onSensorsChecked(boolean isClean);

        void onDealerInfoChanged(short dealProgress, short errorCode, int spinnerState);

        void logSuspend();

        void logReceivingStarted();

        void logReceivingFinished();
    }

    /**
     * The calibration callback a screen hands to setCalibCallback: it adds the screen's prompts
     * to the approve and status calls of GameController.CalibCallback.
     */
    public abstract static class AOnCalibCallback implements GameController.CalibCallback
    {
        /**
         * Empty defaults, so a screen only has to implement the three abstract hooks. NewStatus
         * calls approveCalib once each time the device enters state 273.
         */
        @Override
        public void approveCalib() {
        }

        @Override
        public void statusChanged() {
        }

        public abstract void notCalibrated();

        public abstract void cycleCalibCallback(int cycles);

        public abstract void calibAuto(int event);
    }

    /**
     * Game-flow listener set with SetGameCallBack. OnInfoChange, StatisticsDone, DealReceiptDone,
     * NeedDistribution, WaitingForEject and WaitingForRemoveCards skip it while a reset command
     * (1269) is queued.
     */
    public interface GameCallback
    {
        void OnInfoChanged(SpinnerInfo info);
        void OnStatisticsDone(DealerProtocol.t_statistics statistics);
        void OnDealDone(int dealId);
        void OnWaitingForRemoveCards(int state, int boardnum, boolean File_A_ok, boolean File_B_ok, boolean File_C_ok, boolean File_D_ok);
        void OnWaitingForEject(int boardnum);
        void OnNeedDistribution(int oldstate, int newstate);

        void onCardsEjected();

        void onDealErrorHide();
    }

    private EventCallback m_EventCallback = null;
    private GameCallback m_GameCallback = null;
    DealerTargetController m_TargetCtrl = null;

    /**
     * Counts ProcessCommandQueue runs that found the head command still marked running; on the
     * fifth such run the head is dropped. The counter is shared across commands and reset only
     * there and on an AGAIN result.
     */
    private int m_timeoutProcess = 0;
    /**
     * The state before the most recent state change seen in NewStatus; returned by
     * getPrevSpinnerState.
     */
    private int prevSpinnerState;

    /**
     * Deal id of the receipt request last scheduled. When a later status reports no receipt
     * pending, NewStatus reports this id as done.
     */
    private int mLastDealId = 0;
    /**
     * Uptime (elapsedRealtime) of the last doAutoStatus run; isTimeoutBySendStatus compares
     * against it.
     */
    private long mLastTimeStatus = 0;
    /**
     * Uptime deadline, set by NewStatus to the arrival time plus m_ProtocolTimeout. While it lies
     * in the future, a failed status poll is ignored.
     */
    private long m_timeLastStatus;
    public SpinnerInfo Info = new SpinnerInfo();

    /**
     * Comes from StartConnection. When false, LostConnection goes straight to CONNECTION_LOST
     * instead of retrying, except while waiting for boot or a hard reboot.
     */
    private boolean m_Reconnect = false;
    /**
     * Number of consecutive LostConnection calls. It is reset by a reply while OUT_OF_RANGE, on
     * giving up, and by StartConnection.
     */
    private int m_ConnectionLost = 0;

    /**
     * Last SpinnerState seen. It starts at 256 and StartConnection restores 256, so the first
     * status after a connect counts as a state change unless it reports 256.
     */
    private int m_LastSpinnerState = 256;
    /**
     * CRC-32 of the last applied status, used by NewStatus to skip identical statuses. It is
     * zeroed on close or loss so that the first status afterwards is applied again.
     */
    private int m_StatusCRC = 0;
    /**
     * Set by AckStatistics and handed to OnStatisticsDone when the 1241 reply arrives.
     */
    private DealerProtocol.t_statistics m_Statistics = null; // если не null значит в процессе
    /**
     * True while a log transfer is being pulled. startLogDownload sets it, and a 1303 reply with
     * 500 or fewer bytes left clears it.
     */
    private boolean m_DownloadSpinnerLog = false;
    /**
     * Directory for dealer log files, set by SetLogFilePath. With no directory, NewLogData writes
     * nothing.
     */
    private File m_LogFilePath = null;
    /**
     * Append stream to m_LogFile. Both are nulled together when the file is rolled, when the path
     * changes, or when ForceNewLogFile runs.
     */
    private FileOutputStream m_LogFileOutput = null;
    private File m_LogFile = null;
    /**
     * Gate for GetSpinnerLog. NewStatus sets it from isAbleToReceiveLog on every applied status
     * unless a postponement is active.
     */
    private boolean mEnabledReceivingLog = true;
    private static final boolean m_GetLogByPeakErase = true;

    /**
     * Counts command outcomes. CommandFailed logs failures to it, and writeStat flushes it to a
     * file.
     */
    private DealerCommandCounter statCollector= DealerCommandCounter.get();
    /**
     * True for 60 s after stopReceivingLog. During that time NewStatus neither re-enables log
     * receiving nor starts a download.
     */
    private boolean mPostponeReceivingLog = false;
    /**
     * Table id passed with every status sent to the control server.
     */
    private String tableID;
    /**
     * When false, sendStatusIfNeeded sends nothing; toggled by disableSendingDealerState and
     * turnOnSendingDealerState.
     */
    private boolean shouldSendDealerState=true;

    /**
     * Main firmware image and loader image, kept between UpdateFirmware and StartFirmwareUpdate.
     * StartFirmwareUpdate may run again from OnTargetControllerReady while in FWUPDATE_START.
     */
    private byte[] m_FirmwareBuffer = null;
    private byte[] m_FirmwareCoreBuffer = null;

    private static final int m_MaxReconnect = 18; // Количество не успешных попыток подключения

    private static final int m_ConnectRetryWait = 2500; // Время ожидания перед повторным подключением
    /**
     * Evaluates to 20000 ms. OnTargetControllerReady waits this long after entering the bootloader
     * before reconnecting.
     */
    private static final int m_SpinnerBootWait = m_ProtocolTimeout * 2; // Время ожидания пока спинер стартует
    private static final int m_SpinnerReBootWait = 5000; // Время ожидания пока спинер очень быстро стартует

    /**
     * Initial value of Command.Retry.
     */
    private static final int m_DefaultCommandRetryCount = 3;

    private static int m_lastCommand;

    /**
     * How many 1307 checks have been re-sent in the current sensor test; see the 1307 branch of
     * CommandSucceeded.
     */
    private short checkSensorsCmdCounter = 0;

    /**
     * Added to the timestamp of a 1246 reply before it is turned into a Date for the dev log.
     */
    private static final long TIME_DIFFERENCE = 315529200000L;
    /**
     * Wall-clock milliseconds of the last successful link open, recorded by trackTime.
     */
    private long connectedTime;

    /**
     * Dealing-progress and calibration observers. NewStatus notifies them on progress changes, and
     * on error codes 0x38 and 0x39 during a state change.
     */
    private CalibrationObservable subscribers = new DealerCalibrationObservable();

    /**
     * Per-command-id callbacks registered just before a command is queued. CommandSucceeded
     * removes the success entry and CommandFailed the error entry, so a later registration for the
     * same id replaces an earlier one.
     */
    private LongSparseArray<SuccessCallback> successCallbacks = new LongSparseArray<>();
    private LongSparseArray<ErrorCallback> errorCallbacks = new LongSparseArray<>();
    /**
     * When false, ProcessCommandQueue sends nothing and does not reschedule itself; commands still
     * pile up in the queue.
     */
    private boolean communicateWithDealer = true;
    /**
     * Status-command lock keyed by 1234, recorded from the controller whenever a 1234 command
     * completes. While it is true, GetStatus queues no new polls. It is cleared on timeouts,
     * connection start and connection loss.
     */
    private Map<Long, Boolean> m_lockCommands = new HashMap<>();
    /**
     * Chip id from the latest status; reset to 0 when the connection is closed or given up.
     */
    private int mChipID = 0;

    /**
     * Receives every result from the target controller: command replies, firmware storage and
     * bootloader outcomes, progress and readiness.
     */
    private DealerTargetController.ResultCallback m_TCtrlResult = new DealerTargetController.ResultCallback() {
        @Override
        public void onNewUpdate(boolean newUpdate) {
            // Stores the flag. A false also clears Info.newUpdate, while a true reaches Info only
            // when firmware part 2 finishes storing.
            mIsNewUpdate = newUpdate;
            if (!newUpdate) {
                Info.newUpdate = newUpdate;
            }
        }

        @Override
        public void onReady() {
            OnTargetControllerReady();
        }

        @Override
        public void onTargetCommandDone(DealerTargetController.TargetCommandReply reply, long cmdID, boolean locked) {
            // The controller's lock flag for the status command is recorded whether or not the
            // reply succeeded.
            if (cmdID == 1234) {
                m_lockCommands.put(cmdID, locked);
            }
            if (reply.getResult() != DealerTargetController.packetstatus.OK) {
                // A failed tech-info or log-chunk request resets the log download state, so the
                // next status starts the sequence again.
                if (cmdID == 1317 || cmdID == 1303) {
                    startLogDownload();
                }
                if (cmdID == 1234 && m_TargetCtrl.isSupportRequestFromTarget()) {
                    // a fresh status is still expected, so the failure is ignored
                    if (m_timeLastStatus > SystemClock.elapsedRealtime()) {
                        return;
                    }
                    // Otherwise the failure is treated as a timeout, which CommandFailed turns
                    // into a lost connection.
                    reply.setResult(DealerTargetController.packetstatus.TIMEOUT);
                }
                // CommandFailed charges the failure to the head of the queue; it does not look
                // this id up.
                CommandFailed(reply.getResult(), (int) cmdID);
            } else {
                CommandSucceeded(reply, cmdID);
            }
        }

        @Override
        public void onFillStorageFromBufferDone(DealerTargetController.packetstatus status) {
            Logger.dev("FillStorageFromBufferDone");
            if (status == DealerTargetController.packetstatus.OK) {
                // Only finishing part 2 marks a new update in Info. The FWUPDATE_ENTERBOOT state
                // then makes OnTargetControllerReady enter the bootloader when the controller next
                // reports ready.
                if (Info.m_FirmwareUpdatePart == 2) {
                    Info.newUpdate = true;
                }
                SetConnectionState(SpinnerInfo.ConnectionState.FWUPDATE_ENTERBOOT);
                Logger.info("FillStorageFromBufferDone");
            } else {
                Logger.warn("FillStorageFromBuffer FAILED");
                // A failed storage fill is handled as a lost link.
                LostConnection();
            }
        }

        @Override
        public void onEnterBootloaderDone(DealerTargetController.packetstatus status) {
            if (status == DealerTargetController.packetstatus.OK) {
                Logger.info("EnterBootLoaderDone");
            } else {
                Logger.warn("EnterBootLoader FAILED");
            }
        }

        @Override
        public void onNewProgress(int progress, int part) {
            // Progress from the controller is ignored outside FWUPDATE_UPDATING.
            if (GetConnectionState() == SpinnerInfo.ConnectionState.FWUPDATE_UPDATING) {
                SetFirmwareUpdateProgress(progress, part);
            }
        }
    };

    public String getName() {
       return Info == null ? "" : Info.m_TempName;
    }

    /**
     * Closes the transport and stops the controller, but leaves the posted polling and queue
     * runnables in place; stop cancels those too.
     */
    public void stopAsync()
    {
        if (m_TargetCom != null)
        {
            m_TargetCom.Close(false);
        }
        if (m_TargetCtrl != null)
        {
            m_TargetCtrl.stop();
        }
    }

    /**
     * True when more than m_ProtocolTimeout (10 s) has passed since doAutoStatus last ran, for
     * example after stop or while the Handler thread is blocked.
     */
    public boolean isTimeoutBySendStatus() {
        if (SystemClock.elapsedRealtime() - mLastTimeStatus > m_ProtocolTimeout) {
            return true;
        }
        return false;
    }

    /**
     * Clears the stop flag and runs one poll at once; that poll reschedules itself.
     */
    public void start() {
        stopped = false;
        doAutoStatus();
    }

    /**
     * Cancels the runnables held in fields. The reconnect, reboot and boot-wait runnables are
     * posted as local instances and are not cancelled here.
     */
    public void stop() {
        stopped = true;
        m_Handler.removeCallbacks(mRStatus);
        m_Handler.removeCallbacks(mRProcessCommandQueue);
        m_Handler.removeCallbacks(mROnTargetControllerReady);
        m_Handler.removeCallbacks(mOnStartConnection);
        if (m_TargetCtrl != null)
            m_TargetCtrl.stop();
    }

    /**
     * Concatenates tabletId, dealerId, clubName and boardId, each through readField, then D plus
     * maxLevel. For example, tablet T1, dealer 7, club Oak, board B2 and level 3 give "T1 7 Oak B2
     * D3". NewLogData splices this string into log lines.
     */
    private String techToString (DealerProtocol.t_TechInfo ti) {
        return readField(ti.tabletId)+
                readField(ti.dealerId)+
                readField(ti.clubName)+
                readField(ti.boardId)+
                "D"+(int) ti.maxLevel.get();
    }

    public long getAvailableLogSize() {
        return Info.m_Status.LogAvailable.get();
    }

    public boolean isNewUpdate() {
        return mIsNewUpdate;
    }


    /**
     * Starts with the status command unlocked so that the first GetStatus is queued.
     */
    private void initialize(){
        m_lockCommands.put(new Long(1234), new Boolean(false));
    }

    /**
     * No transport or controller is created here and polling is not started; start runs the poll
     * loop.
     */
    public Spinner() {
        initialize();
    }

    /**
     * Defaults the log level to 7 and takes the address from the transport.
     */
    public Spinner(TargetCom target)
    {
        this("", target, 7);
    }

    public Spinner(TargetCom target, int logLevel)
    {
        this("", target, logLevel);
    }

    /**
     * An empty address means the transport's current address is adopted; otherwise the given
     * address is pushed into the transport. The constructor then builds the controller around the
     * transport and starts the poll loop immediately.
     */
    public Spinner (String m_BTMAC, TargetCom target, int logLevel) {
        initialize();
        this.logLevel = logLevel;
        if (m_TargetCom != null) {
            this.m_address = m_TargetCom.GetAddress();
        }

        m_TargetCom = target;
        if (m_BTMAC.isEmpty()) {
            m_BTMAC = m_TargetCom.GetAddress();
        } else {
            m_TargetCom.SetAddress(m_BTMAC);
        }
        Logger.info("New Spinner "+m_BTMAC);
        Info.m_BTMAC = m_BTMAC;
        m_TargetCtrl = new DealerTargetController(m_TargetCom, m_TCtrlResult, this);
        doAutoStatus();
    }

    /**
     * Reads bytes up to the first zero or the end of the array and decodes them one byte per char;
     * bytes 'A','B',0,'C' give "AB". Any exception is logged and yields an empty string.
     */
    static String Signed8Array2String(Struct.Signed8[] sa)
    {
        try
        {
            byte[] b = new byte[sa.length];
            int i = 0;
            for (Struct.Signed8 s : sa)
            {
                byte c = s.get();
                if (c == 0) // EOL of ASCII
                {
                    break;
                }
                b[i++] = c;
            }
            return new String(b, 0, i, Charset.forName("ISO-8859-1")); // Handles CP1252/cp1258 too.
        }
        catch (Exception e)
        {
            Logger.crit("Exception: " +e.toString());
        }
        return "";
    }

    /**
     * For example, "ABCDE" written into four slots stores A, B, C and then 0, and "AB" written
     * into four slots stores A, B, 0, 0.
     */
    static void String2Signed8Array(Struct.Signed8[] sa, String s)
    {
        try
        {
            byte[] b = s.getBytes(Charset.forName("ISO-8859-1")); // Handles CP1252/cp1258 too.
            // Make sure last sa byte is set to EOL (zero)
            for (int i = 0; i < sa.length; ++i)
            {
                if (i < b.length && i < sa.length - 1)
                {
                    sa[i].set(b[i]);
                }
                else
                {
                    sa[i].set((byte)0);
                }
            }
        }
        catch (Exception e)
        {
            Logger.crit("Exception: " + e.toString());
        }
    }

    public static  int getDealerPollingFrequency() {
        return m_AutoStatusDelay;
    }

    public Map<CommandKey, Command> getCommandsQueue() {
        return commandsQueue;
    }

    /**
     * Static, so it changes the interval for every instance; it logs only when the value actually
     * changes.
     */
    public static void setDealerPollingFrequency(int newDealerPollingFrequency) {
        if (getDealerPollingFrequency() != newDealerPollingFrequency) {
            Log.w("frequency", "new one "+newDealerPollingFrequency);
            m_AutoStatusDelay = newDealerPollingFrequency;
        }
    }

    private void trackTime(){
        connectedTime = System.currentTimeMillis();
    }

    long getConnectedTime() {
        return connectedTime;
    }

    /**
     * Pauses log receiving for 60 s (see postponeReceivingLog) and tells the listener.
     */
    void stopReceivingLog() {
        postponeReceivingLog();
        if (m_EventCallback != null){
            m_EventCallback.logReceivingStopped();
        }
    }

    void writeStat() {
        statCollector.writeToFile();
    }

    boolean isDealingInProgress() {
        return Info.isDealingInProgress();
    }

    /**
     * 517 is the state in which NewStatus asks for a distribution when no board is loaded.
     */
    boolean isWaitingForDist() {
        return  Info.m_Status.SpinnerState.get() == 517;
    }

    public void setTable(String tableID) {
        this.tableID = tableID;
    }

    public void setControlServer(ControlServer controlServer) {
        this.controlServer = controlServer;
    }

    void disableSendingDealerState() {
        shouldSendDealerState=false;
    }

    void turnOnSendingDealerState() {
        shouldSendDealerState=true;
    }

    /**
     * An empty field (first byte 0) becomes "|| ". Otherwise zero bytes turn into spaces, the text
     * is trimmed and one space is appended, so 'A','B',0,0 gives "AB ".
     */
    private String readField(Struct.Signed8 tabletId[]) {
        if (tabletId[0].get()==0) {
            return "|| ";
        }
        else{
            byte[] b= new byte[tabletId.length];
            for (int i=0;i<tabletId.length;i++){
                b[i]=(tabletId[i].get())==0?(byte)0x20:tabletId[i].get();
            }
            return new String(b).trim()+" ";
        }
    }

    /**
     * Handles a successful reply in order: decodes the payload into a packet, removes the queued
     * command with the reply's command id, runs the per-command branch, drops that id's success
     * callback, and finally advances the connection state.
     */
    void CommandSucceeded(final DealerTargetController.TargetCommandReply reply, long cmdID) {
        // Body length: the reply length minus four, checked against expected body sizes in several
        // branches. A 5-byte 1292 reply gives 1.
        int size = reply.getPayload_rx().length-4;
        DealerProtocol.t_SpinnerPacket packet = new DealerProtocol.t_SpinnerPacket();
        packet.writeBytes(reply.getPayload_rx(), reply.getPayload_rx().length);
        int spinCmd = (int) packet.SpinCmd.get();
        // A missing success callback becomes a no-op, so branches can call success
        // unconditionally.
        SuccessCallback callback = successCallbacks.get((long) spinCmd);
        if (callback == null) {
            callback = (o) -> {};
        }
        // Removed before the switch so that branches can queue the same id again (1307, 1303
        // through LogPeak, 1317 through GetLogTechInfo) without scheduleDealerCommand seeing it as
        // pending.
        removeCommandFromQueue(spinCmd);
        switch (spinCmd) {
            case 1317:
                // Tech info is cached for splicing into log lines. When it was requested because a
                // 1303 reply had no data, -1 becomes 0 and the struct size is added as bytes to
                // erase. In every case the next chunk is then requested.
                logTechString = techToString(packet.SPU.TechInfo);
                Logger.info("Log of dealer tech part: "+logTechString);
                if (m_bFromResponse) {
                    if (mBytesToErase==-1) {
                        mBytesToErase = 0;
                    }
                   mBytesToErase += packet.SPU.TechInfo.size();
                }
                LogPeak(mBytesToErase);
                break;
            case 1307:
                // Sensor test loop. The first reply is never judged; a later reply with
                // ResultTestUV 1 reports dirty sensors; otherwise the check is re-sent while the
                // counter is at most 5. A test that never sees 1 takes seven replies: counters 0
                // to 5 re-send, and counter 6 reports clean.
                if (checkSensorsCmdCounter!=0 && packet.SPU.ResultTestUV.get() == 1){
                    Logger.info("UV sensors are dirty");
                    checkSensorsCmdCounter =0;
                    m_EventCallback.onSensorsChecked(true);
                } else if (checkSensorsCmdCounter <=5 ){
                    checkSensors();
                    checkSensorsCmdCounter++;
                }
                else{ Logger.info("UV sensors are clean");
                    m_EventCallback.onSensorsChecked(false);
                    checkSensorsCmdCounter =0;
                }
                break;

            // Expects a 1-byte body holding the eject power, which is stored in Info and
            // broadcast.
            case 1292:
                if (size != 1)
                {
                    Logger.crit("Protocol error " + size + " != " + 1);
                }
                else
                {
                    short ejectPower;
                    ejectPower = packet.SPU.EjectPower.get();
                        ejectPowerDone(ejectPower);
                    Logger.info("Get eject power: " + ejectPower);
                }
                break;
            case 1291:
                Logger.info("Set eject power done");
                break;

            case 1302:
                if (m_DownloadSpinnerLog) {
                    break;
                }
                Logger.info("Log download done, erasing done");
                break;
            case 1245:
                Logger.info("Set time done");
                break;
            case 1246:
                // Expects a 4-byte timestamp; the value is only logged.
                if (size != 4) {
                    Logger.crit("Protocol error " + size + " != 4");
                } else {
                    Logger.info("Get time: " + packet.SPU.Time.timeStamp.get());
                    Logger.dev("Time: " + new Date(packet.SPU.Time.timeStamp.get()+getTimeDiff()));
                }
                break;
            case 1315:
                // Readiness flag from the reply to Test1.
                testStatusResult = packet.SPU.statusTest.bReady.get();
                break;
            case 1313:
                // Reply to resetCalibration, which registered a null callback, so unless another
                // one is registered for 1313 this calls the no-op.
                callback.success(true);
                break;
            case 1304:
                m_EventCallback.logSuspend();
                break;

            case 1301:
                m_EventCallback.logErased();
                break;

            case 1269:
                Logger.info("(GP) Spinner reset done");
                break;
            case 1270:
                Logger.info("(GP) Set display done");
                break;

            case 1327:
                // The device reports seconds; the value is stored as milliseconds and ignored when
                // not positive, so 1000 becomes 1000000.
                int timeStamp = (int)packet.SPU.lastTimeReboot.time.get();
                if (timeStamp>0) {
                    lastTimeReboot = timeStamp *1000L;
                }
                break;
            case 1240:
                // The body must match the statistics struct size. The statistics are then kept and
                // acknowledged with 1241, and OnStatisticsDone fires when that acknowledgement
                // succeeds.
                if (size != packet.SPU.Statistics.size())
                {
                    Logger.crit("Protocol error " + size + " != " + packet.SPU.Statistics.size());
                }
                else
                {
                    AckStatistics(packet.SPU.Statistics);
                }
                break;
            case 1261:
                SpinnerTypes.t_spinner_calib spinerCalib;
                spinerCalib = packet.SPU.SpinnerCalib;
                List<Integer> frequencies=new ArrayList<Integer>();
                // Each sensor adjust value becomes one frequency, and the calibration time field
                // is passed as the type. The response goes to the callback registered by
                // getCalibrationFactor.
                for(Struct.Unsigned32 sensor:spinerCalib.SensorAdjust){
                    frequencies.add((int) sensor.get());
                }
                int type = (int) spinerCalib.time.get();
                String boardId = GetInfo().GetSpinnerID();
                DealerCalibrationFactorResponse response =
                        new DealerCalibrationFactorResponse(boardId, type,
                                frequencies, 1, true, true);
                callback.success(response);

                break;
            case 1241:
                StatisticsDone();
                break;
            case 1243:
                Logger.info("Setting distribution done");
                m_EventCallback.distributionHasSet();
                break;
            // Replies with nothing more to do. They still clear their queue entry and success
            // callback.
            case 1233:
            case 1235:
            case 1268:
            case 1272:
            case 1273:
            case 1274:
            case 1275:
            case 1276:
            case 1280:
            case 1281:
            case 1305:
            case 1309:
            case 1324:
                break;
            case 1267:
                Logger.info("Eject command done");
                break;
            case 1303:
                // The body must match the log packet struct; a mismatch also ends the download.
                if (size != packet.SPU.LogPacket.size())
                {
                    Logger.crit("Protocol error " + size + " != " + packet.SPU.LogPacket.size());
                    m_DownloadSpinnerLog = false;
                } else
                {
                    // Get remaining bytes of Logger
                    long remaining = packet.SPU.LogPacket.Remain.get()  - packet.SPU.LogPacket.ByteRead.get();
                    Logger.dev("Remaining Logger bytes: " + packet.SPU.LogPacket.Remain.get() + " ("+remaining+")");

                    // Data present. Nothing is erased unless the chunk is saved, because
                    // mBytesToErase is zeroed first and only the save callback sets it to
                    // ByteRead. LogPeak then both acknowledges those bytes and asks for the next
                    // chunk.
                    if (packet.SPU.LogPacket.ByteRead.get()>0){
                        mBytesToErase=0;
                        NewLogData(packet.SPU.LogPacket, ()->{
                            // Runs only after the chunk is written; it records what the device may
                            // now drop and how much it still holds.
                            mBytesToErase = packet.SPU.LogPacket.ByteRead.get();
                            Info.m_Status.LogAvailable.set(packet.SPU.LogPacket.Remain.get());
                            if (packet.SPU.LogPacket.techUpdated.get()) {
                                DealerProtocol.t_TechInfo ti = new DealerProtocol.t_TechInfo();
                                int ofs = (int) packet.SPU.LogPacket.ByteRead.get();
                                // tech block after the log data: dealerId, tabletId, clubName, boardId, maxLevel
                                for (int i = ofs; i < packet.SPU.LogPacket.payload.length; i++) {
                                    byte b = (byte) packet.SPU.LogPacket.payload[i].get();
                                    int j = i - ofs;
                                    // Tech block bytes counted from ByteRead: offsets 0-10 go to
                                    // dealerId, 11-35 to tabletId, 36-60 to clubName, 61-85 to
                                    // boardId and 86 to maxLevel. Offset 40, for example, lands in
                                    // clubName[4].
                                    if (j < 11) {
                                        ti.dealerId[j].set(b);
                                    } else if (j < 36) {
                                        ti.tabletId[j - 11].set(b);
                                    } else if (j < 61) {
                                        ti.clubName[j - 36].set(b);
                                    } else if (j < 86) {
                                        ti.boardId[j - 61].set(b);
                                    } else if (j < 87) {
                                        ti.maxLevel.set((short) b);
                                    }
                                }
                                logTechString = techToString(ti);
                            }
                        });
                        LogPeak(mBytesToErase);
                    }

                    else {if (remaining > 0) {
                        mBytesToErase=-1;
                        m_bFromResponse=true;
                    GetLogTechInfo();
                    }}
                    // Logger download is complete if remaining is tiny
                    if (m_DownloadSpinnerLog && remaining <= 500 )
                    {
                        m_bFromResponse=false;
                        m_DownloadSpinnerLog = false;
                        Logger.info("Log download done, erasing...");
                    }

                }
                break;
            case 1271:
                if (size != packet.SPU.DeviceStat.size())
                {
                    Logger.crit("Protocol error " + size + " != " + packet.SPU.DeviceStat.size());
                }
                else
                {
                    MachineStatDone(packet.SPU.DeviceStat);
                }
                break;

            case 1265:
                DealReceiptDone((int)packet.SPU.DealID.get());
                break;
            case 1234:
                // The controller's pending entry for the status command is dropped before the
                // status is processed.
                DealerTargetController m_TargetCtrl= this.m_TargetCtrl;
                if (m_TargetCtrl != null) {
                    m_TargetCtrl.remove(spinCmd);
                }
                NewStatus(packet.SPU.Status);
                break;
            default:
                Logger.dev("Unhandled command reply: " + cmdID);
                break;
        }

        // Removing the entry makes each success callback serve one reply.
        LongSparseArray<SuccessCallback> callbacks = this.successCallbacks;
        if (callbacks != null) {
            callbacks.remove((long) spinCmd);
        }

        switch (GetConnectionState())
        {
            // The first successful reply after connecting completes verification: the link becomes
            // CONNECTED, a log download is armed and the listener is told.
            case VERIFYING_CONNECTION:
                SetConnectionState(SpinnerInfo.ConnectionState.CONNECTED);
                startLogDownload();
                StartConnectionDone(true, "OK");
                mBytesToErase=0;
                break;
            // Any reply while out of range means the link is back, and the attempt counter is
            // cleared.
            case OUT_OF_RANGE:
                Logger.info("Connection restored, "+m_ConnectionLost);
                m_ConnectionLost = 0;
                SetConnectionState(SpinnerInfo.ConnectionState.CONNECTED);
                break;
            case FWUPDATE_BOOTWAIT:
                Logger.info("FW update - connection restored");
                SetConnectionState(SpinnerInfo.ConnectionState.CONNECTED);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a key with priority 0, which CommandKQueue matches by command id alone.
     */
    private void removeCommandFromQueue(int spinCmd) {
         if (!commandsQueue.isEmpty())
        {
            Map<CommandKey, Command> listName[] = new Map[]{commandsQueue};
            CommandKey key = new CommandKey(spinCmd);
            listName[0].remove(key);
        }
    }

    /**
     * Handles a failed reply. Timeouts drop the link. Other failures are charged to the command at
     * the head of the queue, which stays queued while Retry is above 0 and is otherwise removed
     * with its error callback fired. A failed status poll that is not a protocol error also drops
     * the link.
     */
    void CommandFailed(DealerTargetController.packetstatus status, int cmdId) {

        // Once the link is closed or out of range, the queue is simply discarded.
        if (Info.IsConnectionClosed() || Info.IsOutOfRange()) {
            commandsQueue.clear();
            return;
        }
        boolean timeout = (status == DealerTargetController.packetstatus.TIMEOUT);

        // With no queued command there is nothing to retry, except on a timeout, which still drops
        // the link.
        if (commandsQueue.isEmpty() && !(timeout)) {
            Logger.warn("Command queue is empty");
            return;
        }

        // Timeout: the controller is released, status polling is unlocked and the link is treated
        // as lost.
        if (timeout) {
            if (m_TargetCtrl != null) {
                m_TargetCtrl.free();
            }
            m_lockCommands.put(1234L, Boolean.FALSE);
            removeCommandFromQueue(cmdId);
            LostConnection();
            return;
        }
        // The head of the queue is taken as the failing command because ProcessCommandQueue sends
        // only the head; cmdId is used only for removal.
        Command cmd = commandsQueue.entrySet().iterator().next().getValue();
        if (cmd != null) {
            statCollector.log((int) cmd.Packet.SpinCmd.get(), false);
            Logger.warn("(GP) Command " + cmd.Packet.SpinCmd.get() + " failed: " + status.toString());

            // Never retry on protocol errors
            if (status == DealerTargetController.packetstatus.PROTOERR) {
                if (cmd.Retry > 0) {
                    cmd.Retry=0;
                    Logger.info("Canceled command retry!");
                }
            }


            // No retries while verifying a new connection.
            if (GetConnectionState()==SpinnerInfo.ConnectionState.VERIFYING_CONNECTION) {
                cmd.Retry = 0;
            }
            // With retries left, the command stays queued and one retry is used up. Starting from
            // 3, the command is removed on the fourth failure.
            if (cmd.Retry > 0) {
                Logger.info("(GP) Command retry cmdN " + cmd.Packet.SpinCmd.get() + " ammount " + cmd.Retry);
                cmd.Retry--;
                if ((GetConnectionState()!=SpinnerInfo.ConnectionState.VERIFYING_CONNECTION ||
                        status !=DealerTargetController.packetstatus.LINEERROR  )){
                    return;
                }
            } else {
                removeCommandFromQueue(cmdId);

            }
            Logger.crit("--- COMMAND " + cmd.Packet.SpinCmd.get() + " FAILED: " + status.toString() + " ---");

            switch ((int) cmd.Packet.SpinCmd.get()) {
                case 1267:
                    Logger.crit("Eject command failed");
                    break;
                case 1243:
                    Logger.crit("Failed to set distribution");
                    break;
            }
            // Error callbacks fire once and are then removed.
            ErrorCallback errorCallback = errorCallbacks.get(cmd.Packet.SpinCmd.get());

            if (errorCallback != null) {
                errorCallback.error(new Throwable("An error has been occurred"));
                errorCallbacks.remove(cmd.Packet.SpinCmd.get());
            }
        }

        // For failures other than protocol errors, the entry is removed by id, and a failed status
        // poll on a connection that is not closed is handled as a lost link.
        if (status == DealerTargetController.packetstatus.PROTOERR)
        {
            Logger.crit("PROTOERR");
        }
        else
        {
            boolean connectionClosed = GetConnectionState()==SpinnerInfo.ConnectionState.CONNECTION_CLOSED;
            removeCommandFromQueue(cmdId) ;
            if (!connectionClosed && cmdId == 1234) {
                m_TargetCtrl.free();
                LostConnection();
            }
        }
    }

    public void useCoreBoot() {
        mNeedCoreBoot = true;
    }

    private boolean mNeedCoreBoot = false;


    /**
     * Runs when the controller is ready. In FWUPDATE_START it starts the image transfer; in
     * FWUPDATE_ENTERBOOT it asks the device to enter its bootloader; in other states it does
     * nothing.
     */
    void OnTargetControllerReady() {
        if (GetConnectionState() == SpinnerInfo.ConnectionState.FWUPDATE_START) {
            StartFirmwareUpdate();
        } else if (GetConnectionState() == SpinnerInfo.ConnectionState.FWUPDATE_ENTERBOOT) {
            Logger.info("Enter bootloader...");
            // The core-boot request from useCoreBoot applies to one bootloader entry and is
            // cleared here.
            boolean useCoreB = mNeedCoreBoot;
            mNeedCoreBoot = false;
            if (m_TargetCtrl.enterBootLoader(m_ProtocolTimeout, useCoreB)!=DealerTargetController.packetstatus.OK) {
                Logger.warn("EnterBootLoader failed");
                // Zeroed so that the guard at the top of LostConnection lets the call through.
                m_counterCheckConnection = 0;
                LostConnection();
            }
            else {
                // After m_SpinnerBootWait (20 s) the link is treated as lost, so the BOOTWAIT path
                // of LostConnection reconnects; 8 s later a reboot command is queued.
                SetConnectionState(SpinnerInfo.ConnectionState.FWUPDATE_BOOTWAIT);

                m_Handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        m_Handler.removeCallbacks(this);
                        Logger.info("FW update - Wait for connection...");
                        m_ConnectionLost = 0;
                        m_counterCheckConnection = 0;
                        LostConnection();
                        Runnable rReboot = ()->reboot();
                        m_Handler.postDelayed(rReboot,8*1000);
                    }
                }, m_SpinnerBootWait);
            }
        }
    }



    /**
     * Sends at most one command per run: the head of the queue. While commands remain it reposts
     * itself every 500 ms. A head still marked running is dropped after five such runs (about 2.5
     * s), and a 1303 head dropped this way re-arms the log download.
     */
    protected void ProcessCommandQueue() {
        // Cancels a pending run so that direct calls from scheduleDealerCommand and the timer do
        // not stack up.
        m_Handler.removeCallbacks(mRProcessCommandQueue);
        // During a firmware update, queued commands are dropped instead of sent.
        if (GetConnectionState() == SpinnerInfo.ConnectionState.FWUPDATE_UPDATING) {
            commandsQueue.clear();
            return;
        }
        if (!communicateWithDealer)
        {
            return;
        }
        if (commandsQueue.isEmpty()) {
            return;
        }
        // A broken or closed transport discards the queue and starts the lost-connection handling.
        if (m_TargetCom.isError() || m_TargetCom.isClosed())
        {
            commandsQueue.clear();
            m_counterCheckConnection = 0;
            LostConnection();
            return;
        }

        // Reposted before the readiness checks, so an unready transport or a busy controller is
        // simply tried again in 500 ms.
        m_Handler.postDelayed(mRProcessCommandQueue, 500);
        if (!m_TargetCom.isReady()) {
            return;
        }
        if (m_TargetCtrl.isBusy()) {
            return;
        }

        try {
            Map<CommandKey, Command> listName[] = new Map[]{commandsQueue};
            Command cmd = listName[0].entrySet().iterator().next().getValue();
            Command finalCmd= cmd;
            CommandKey keyCmd = listName[0].entrySet().iterator().next().getKey();
            if (cmd == null) {
                return;
            }
            // m_timeoutProcess++ compares the old value, so removal happens when that value is 4,
            // on the fifth run.
            if (keyCmd.isCommandRunning())
            {
                if( m_timeoutProcess++ >= 4){
                    m_timeoutProcess = 0;
                    listName[0].remove(keyCmd);
                    if (keyCmd.command == 1303){
                        startLogDownload();
                    }
                }
                return;
            }
            if ((cmd.Packet == null) || (cmd.Size == 0))
            {
                listName[0].remove(keyCmd);
                Logger.warn("No packet!");
                return;
            }

            // The time payload is filled at send time rather than when SetTime queued it, so the
            // device gets the current clock.
            if ((cmd.Packet).SpinCmd.get() == 1245) {
                prepareSetTimeCommand(cmd);
            }

            // 10000 ms normally and 30000 ms while verifying or in boot wait; a status poll with
            // uiTimeout set doubles these to 20000 or 60000.
            int timeout = m_ProtocolTimeout;
            if (GetConnectionState() == SpinnerInfo.ConnectionState.VERIFYING_CONNECTION ||
                    GetConnectionState() == SpinnerInfo.ConnectionState.FWUPDATE_BOOTWAIT) {
                timeout = m_ProtocolTimeout * 3;
            }
            if ((cmd.Packet).SpinCmd.get() == 1234 &&
                    Info.m_Status.uiTimeout.get() != 0) {
                timeout *= 2;
            }
            // The key object already in the map is flagged in place, and the put keeps its
            // position.
            keyCmd.setCommandRunning(true);
            commandsQueue.put(keyCmd, finalCmd);
            DealerTargetController.packetstatus result = m_TargetCtrl.sendCommandToDealer(cmd.Packet.getBytes(cmd.Size), keyCmd.command, timeout);
            // AGAIN means the controller could not take the command yet. The queue is reduced to
            // this command alone, marked not running, so the next run sends it again; other queued
            // commands are discarded.
            if (result == DealerTargetController.packetstatus.AGAIN) {
                keyCmd.setCommandRunning(false);
                commandsQueue.clear();
                listName[0].put(keyCmd, finalCmd);
                m_timeoutProcess=0;
                return;
            }
            // A send that could not start is fed back as a reply with an empty payload, so
            // CommandFailed handles it like any other failure.
            if (result != DealerTargetController.packetstatus.OK )
            {
                Logger.warn("Failed to start sendCommandToDealer");
                m_TCtrlResult.onTargetCommandDone(new DealerTargetController.TargetCommandReply(result, new byte[0], 0L), keyCmd.command, false);
            }
            Logger.info("Command " + cmd.Packet.SpinCmd.get() + " is sent");
        }
        catch (NoSuchElementException e) {
            Logger.exception(e);
            m_Handler.removeCallbacks(mRProcessCommandQueue);

        }
        catch (Throwable e) {
            Logger.crash(e);
        }
    }

    /**
     * Builds a local-time stamp: the current UTC milliseconds plus the default zone's offset, in
     * whole seconds, so at a +2 h offset 7200 s are added. The zone name goes alongside, and the
     * packet body is overwritten with this Time struct.
     */
    private void prepareSetTimeCommand(Command cmd) {
        long b = System.currentTimeMillis();
        TimeZone tz = TimeZone.getDefault();
        long utc_value = b+tz.getOffset(b);
        long timeShort = TimeUnit.MILLISECONDS.toSeconds(utc_value);
        Logger.dev("OnNeedTime"+" "+timeShort);

        DealerProtocol.Time time = new DealerProtocol.Time();
        time.timeStamp.set(timeShort);
        SpinnerServer.copyStrToSigned8Array(DateUtils.INSTANCE.getCurrentTimeZone(), time.timeZone);
        cmd.Packet.SPU.writeBytes(time.getBytes(time.size()), time.size());
        cmd.Packet.SpinCmd.set(1245);
    }



    /**
     * Adds a command unless its id is already queued, then tries to send at once. While the
     * battery is low, only status polls are accepted; every other command is dropped with a log
     * line.
     */
    protected void scheduleDealerCommand(Command cmd) {
        int spinCmd = (int) cmd.Packet.SpinCmd.get();
        if (Info.isLowBattery() && spinCmd!= 1234) {
            Logger.crit("Dealer low battery");
            return;
        }
        CommandKey key = new CommandKey(spinCmd);
        // The lookup goes by id through CommandKQueue, so a second request for a pending id is
        // ignored and the first payload is kept.
        Command cmdInQueue= commandsQueue.get(key);
        if (cmdInQueue == null) {
            key = new CommandKey (spinCmd);
            // Priority feeds only the key's hashCode; the sending order comes from the
            // LinkedHashMap's insertion order.
            key.setPriority(commandsQueue.size()+1);
            key.setCommandRunning(false);
            commandsQueue.put(key, cmd);
            writeCommandLog(cmd);
            ProcessCommandQueue();
        }

    }

    private void writeCommandLog(Command cmd) {
        long cmdID = cmd.Packet.SpinCmd.get();
        if (cmdID != 1234 && cmdID != 1303 && cmdID != 1302) {
            Logger.info("Dealer cmd " + cmd.Packet.SpinCmd.get()+" added to queue");
        }
    }

    /**
     * Finds a queued command by id, or null when none is queued.
     */
    private Command GetFromCommandQueue(int cmdID)
    {
        CommandKey key = new CommandKey(cmdID);
        Command cmdInQueue= commandsQueue.get(key);
        return cmdInQueue;
    }

    /**
     * Deal id carried by a queued receipt request, or 0 when none is queued.
     */
    private int GetDealReceiptFromCommandQueue()
    {
        Command cmd = GetFromCommandQueue(1265);
        if (cmd != null)
        {
            return (int)cmd.Packet.SPU.DealID.get();
        }
        return 0;
    }

    private boolean FindInCommandQueue(final int cmdID)
    {
        Command cmd = GetFromCommandQueue(cmdID);
        if (cmd  == null) {
            return false;
        }
        return true;
    }


    private  Runnable mOnStartConnection = ()->onStartConnection();

    /**
     * Runs once the link opens. When the transport is ready, it resets the controller and queue,
     * enters VERIFYING_CONNECTION and queues a status poll whose reply completes verification.
     * Otherwise it checks again every 500 ms and gives up into LostConnection on the fourth check,
     * about 1.5 s later.
     */
    final void onStartConnection()
    {
        m_Handler.removeCallbacks(mOnStartConnection);
        if (m_TargetCom.isReady()) {
            m_counterCheckConnection = 0;
            m_TargetCtrl.reset();
            m_lockCommands.put(new Long(1234),  new Boolean(false));
            SetConnectionState(SpinnerInfo.ConnectionState.VERIFYING_CONNECTION);
            commandsQueue.clear();
            m_TargetCtrl.clearPackets();
            GetStatus();
            startLogDownload();
        }

        else {
            // The counter stays nonzero during these checks, so LostConnection ignores calls from
            // elsewhere until it is zeroed, unless a firmware update is running.
            int iIndex = m_counterCheckConnection++;
            if (iIndex < 3) {
                m_Handler.postDelayed(mOnStartConnection, 500);
            } else {
                m_counterCheckConnection = 0;
                LostConnection();
            }
        }
    }

    /**
     * Readiness-check counter for onStartConnection. Any nonzero value makes LostConnection return
     * early unless a firmware update is running.
     */
    private int m_counterCheckConnection=0;

    /**
     * Counts one failed attempt and clears queued work. It then either gives up into
     * CONNECTION_LOST (no reconnect wanted, link already closed, or 18 attempts reached) or marks
     * the link OUT_OF_RANGE and schedules a reconnect 2.5 s later. In FWUPDATE_BOOTWAIT and
     * HARD_REBOOT the state is kept and reconnects continue until the limit.
     */
    public void LostConnection() {

        if (m_counterCheckConnection!=0 && !isUpgrading()) {
            return;
        }
        // doAutoStatus also calls this on every poll tick while out of range, so those ticks count
        // toward m_MaxReconnect as well.
        m_ConnectionLost++;
        if (GetConnectionState()==SpinnerInfo.ConnectionState.FWUPDATE_BOOTWAIT
                ||GetConnectionState()== SpinnerInfo.ConnectionState.HARD_REBOOT
        )
        {
            Logger.info("Boot wait "+m_ConnectionLost);
        } else {
            Logger.warn("Lost connection "+m_ConnectionLost);
        }
        m_lockCommands.clear();
        commandsQueue.clear();
        DealerTargetController m_TargetCtrl= this.m_TargetCtrl;
        if (m_TargetCtrl!=null)
       {
           m_TargetCtrl.clearPackets();
       }

        // Without reconnect, or after an explicit close, the link is given up at once unless a
        // boot or hard-reboot wait is in progress.
        if (!m_Reconnect || GetConnectionState() == SpinnerInfo.ConnectionState.CONNECTION_CLOSED) {
            if (GetConnectionState()!=SpinnerInfo.ConnectionState.FWUPDATE_BOOTWAIT
                && GetConnectionState()!= SpinnerInfo.ConnectionState.HARD_REBOOT)
            {
                SetConnectionState(SpinnerInfo.ConnectionState.CONNECTION_LOST);
                if (m_TargetCtrl!=null) {
                    m_TargetCtrl.close(true);
                }
                m_ConnectionLost = 0;
                m_StatusCRC = 0; // Make sure OnInfoChange is called after reconnect
                mChipID=0;
                return;
            }
        }

        // The 18th consecutive call gives up.
        if (m_ConnectionLost >= m_MaxReconnect)
        {
            SetConnectionState(SpinnerInfo.ConnectionState.CONNECTION_LOST);
            if (m_TargetCtrl!=null) {
                m_TargetCtrl.close(true);
            }
            m_ConnectionLost = 0;
            m_StatusCRC = 0; // Make sure OnInfoChange is called after reconnect
            mChipID=0;
            return;
        }

        if (GetConnectionState()!=SpinnerInfo.ConnectionState.FWUPDATE_BOOTWAIT
        && GetConnectionState()!= SpinnerInfo.ConnectionState.HARD_REBOOT)
        {
            SetConnectionState(SpinnerInfo.ConnectionState.OUT_OF_RANGE);
        }
        if (GetConnectionState() == SpinnerInfo.ConnectionState.OUT_OF_RANGE
                || GetConnectionState()==SpinnerInfo.ConnectionState.FWUPDATE_BOOTWAIT
                || GetConnectionState()== SpinnerInfo.ConnectionState.HARD_REBOOT
        ) {

                if (m_TargetCtrl==null) {
                    return;
                }
                else{
                    m_TargetCtrl.closeForReConnect();
                }

            // Runs 2.5 s later and reconnects only if the state still calls for it, so a close in
            // the meantime cancels the attempt.
            Runnable logAndConnect = () ->{
                Logger.info("Reconnect");
                if (GetConnectionState()==SpinnerInfo.ConnectionState.FWUPDATE_BOOTWAIT
                        || GetConnectionState()==SpinnerInfo.ConnectionState.HARD_REBOOT
                        || GetConnectionState()==SpinnerInfo.ConnectionState.OUT_OF_RANGE) {
                    final StringBuilder ErrorStrBldr = new StringBuilder();
                    this.m_TargetCtrl.start(ErrorStrBldr, new TargetCom.ConnectionCallback() {
                        @Override
                        public void onConnected(Boolean success) {
                            if (success != null && success) {
                                trackTime();
                                onStartConnection();
                            } else {
                                SetConnectionState(SpinnerInfo.ConnectionState.VERIFY_FAILED);
                                StartConnectionDone(false, ErrorStrBldr.toString());
                            }
                        }

                        @Override
                        public void onDataReceived(byte[] data) {
                            Spinner.this.m_TargetCtrl.onDataReceived(data);
                        }
                    });
                }
            };
            m_Handler.postDelayed(logAndConnect, m_ConnectRetryWait);
        }
    }

    /**
     * Logs are pulled only when the app creates dealer logs and either no game is running or fast
     * logging is enabled.
     */
    private boolean isAbleToReceiveLog() {
        return SpinnerApp.get().shouldCreateDealerLogs()
                && (!isPlayingGame || FeatureControllerHolder.INSTANCE.getFeatureConfig().isFastLogEnabled());
    }

    /**
     * Queues 1326 with the answer as a one-byte body.
     */
    public void setAnswerForDeal(AnswerForDeal answer) {
        final int answr = AnswerForDeal.toInt(answer);
            Command cmd;
            cmd = new Command();
            cmd.Packet = new DealerProtocol.t_SpinnerPacket();
            cmd.Size = DealerProtocol.t_SpinnerCmd.size()+1;
            cmd.Packet.SpinCmd.set(1326L);
            cmd.Packet.SPU.answerForDeal.set((short)answr);
            scheduleDealerCommand(cmd);

    }


    /**
     * Applies one status reply. Connection-level checks and game triggers (receipts, statistics,
     * logs, calibration, distribution, eject, card removal) run for every status while CONNECTED,
     * except state 2068. The SpinnerInfo update, listener calls and state-change notices run only
     * when the status bytes differ from the last applied status.
     */
    void NewStatus(DealerProtocol.t_SpinnerStatus dealer) {
        // Deadline consulted by onTargetCommandDone: a failed poll before it passes is ignored.
        m_timeLastStatus = SystemClock.elapsedRealtime() + m_ProtocolTimeout;
        mChipID = dealer.chipID.get();
        sendStatusIfNeeded(dealer);
        short dealProgress = dealer.DealProgress.get();
        short calibType = dealer.calibType.get();
        // State 2058 closes the connection, yet the rest of this status is still processed, now
        // outside CONNECTED.
        if (dealer.SpinnerState.get() == 2058){
            CloseConnection();
        }
        // State 2068 is stored and broadcast without the CRC check, and nothing else runs.
        // UpdateFirmware refuses to start in this state.
        if (dealer.SpinnerState.get()==2068)
        {
            Info.m_Status = dealer;
            OnInfoChange();
            return;
        }
        // The first status outside state 2068 after a low-battery refusal returns the link to
        // CONNECTED.
        if (GetConnectionState()==SpinnerInfo.ConnectionState.FWUPDATE_BATTERY_IS_LOW) {
            Info.m_Status = dealer;
            OnInfoChange();
            SetConnectionState(SpinnerInfo.ConnectionState.CONNECTED);
        }
        if (GetConnectionState() == SpinnerInfo.ConnectionState.CONNECTED)
        {
            // 2067 switches to HARD_REBOOT and skips the rest, so LostConnection later keeps
            // reconnecting in that state.
            if (dealer.SpinnerState.get() == 2067)
            {
                SetConnectionState(SpinnerInfo.ConnectionState.HARD_REBOOT);
                return;
            }
            // A pending receipt id is requested once; a different id reported while one is queued
            // is only logged.
            if (dealer.ReceiptDealID.get() != 0)
            {
                if (GetDealReceiptFromCommandQueue() == 0)
                {
                    GetDealReceipt((int)dealer.ReceiptDealID.get());
                } else if (dealer.ReceiptDealID.get() != GetDealReceiptFromCommandQueue()) {
                    Logger.crit("Double DealReceipt!");
                }
            }
            else {
                // Once the device reports no receipt, the last requested id is reported done.
                // DealReceiptDone then zeroes mLastDealId, so this fires once.
                if (mLastDealId != 0)
                {
                    DealReceiptDone(mLastDealId);
                }
            }

            // Flags bit 0 means statistics are waiting. They are fetched unless a fetch or its
            // acknowledgement is already queued.
            if (((dealer.Flags.get() & 1L)!=0)
                && !IsFetchingStatistics())
            {
                 GetSpinnerStatistics();
            }

             processGettingLogs(dealer);
            // approveCalib fires once per stay in state 273; calibDialogShown resets on any other
            // state.
            if (dealer.SpinnerState.get() == 273){
                if (calibCallback!=null && !calibDialogShown) {
                    calibCallback.approveCalib();
                    calibDialogShown = true;
                }
            }
            else {
                calibDialogShown = false;
            }
            // State 517 with no board loaded asks for a distribution unless one is already queued.
            // Info.m_Status still holds the previous status here, so oldstate is the prior state.
            if (dealer.SpinnerState.get() == 517 &&
                    dealer.CurrentBoardUID.get() == 0) {
                if (IsSetDistributionInQueue() == false)
                {
                    NeedDistribution(Info.m_Status.SpinnerState.get(), dealer.SpinnerState.get());
                }
            }
            else if (isPlayingGame && ((dealer.Flags.get() & 2L)!=0)){
                //  dealer lid is open
                if(issueCallback != null) {
                    issueCallback.issueHappened("Lid is opened");
                }
            }

            // State 516 asks the game side to eject unless an eject is queued, and this repeats on
            // every status until one is.
            if (dealer.SpinnerState.get() == 516 &&
                    IsEjectInQueue() == false)
            {
                WaitingForEject((int) dealer.CurrentBoardUID.get());
            }

            // State 515 with a board reports which of four file flags are set (bits 0x10, 0x20,
            // 0x40, 0x80). Flags 0x30, for example, give A and B true and C and D false.
            if (dealer.SpinnerState.get() == 515 &&
                    dealer.CurrentBoardUID.get() != 0)
            {
                WaitingForRemoveCards(
                        dealer.SpinnerState.get(),
                        (int) dealer.CurrentBoardUID.get(),
                        (dealer.Flags.get() & 0x10L) != 0,
                        (dealer.Flags.get() & 0x20L) != 0,
                        (dealer.Flags.get() & 0x40L) != 0,
                        (dealer.Flags.get() & 0x80L) != 0);
            }
        }
    // Compared with the previous applied status, so a change to 0 hides the deal error. This also
    // runs for duplicate statuses, where the codes are equal.
    if (dealer.Errorcode.get()!=Info.m_Status.Errorcode.get()){
        if (dealer.Errorcode.get()==0 && m_GameCallback != null){
            m_GameCallback.onDealErrorHide();
        }
    }

       // CRC-32 over the whole status struct; an identical status stops here.
       int crc = Crc32.Crc32(dealer.getBytes(dealer.size()), dealer.size());

        if (crc == m_StatusCRC)
        {
            return;
        }
        m_StatusCRC = crc;


        Info.m_Status = dealer;

        OnInfoChange();
        // State changes notify observers with (previous, new). The calibration outcome codes 0x38
        // and 0x39 are checked only on such a change.
        if (Info.m_Status.SpinnerState.get() != m_LastSpinnerState)
        {
            prevSpinnerState = m_LastSpinnerState;
            m_LastSpinnerState = Info.m_Status.SpinnerState.get();
            dealerStateChangeObservable.notify(prevSpinnerState, m_LastSpinnerState);
            if (m_EventCallback != null)
            {
                m_EventCallback.OnSpinnerStateChanged(m_LastSpinnerState);
            }

            if (dealer.Errorcode.get()!=0 && dealer.Errorcode.get() ==0x38) { //CALIB_FAIL

                subscribers.notifyCalibFail();
            }
            else if (dealer.Errorcode.get()!=0 && dealer.Errorcode.get() ==0x39) { //CALIB_OK
                subscribers.notifyCalibOK();
            }
        }
        // State 514 raises the insert-deck event on every changed status while it lasts.
        if (Info.m_Status.SpinnerState.get() == 514)
        {
            if (m_EventCallback != null)
            {
                m_EventCallback.onInsertDeckEvent();
            }
        }

        // Outside a postponement, the receive gate follows isAbleToReceiveLog, and more than 500
        // pending bytes arm a download.
        if (!mPostponeReceivingLog) {
            enableReceivingLog(isAbleToReceiveLog());
            if ((isAbleToReceiveLog())&&(dealer.LogAvailable.get() > 500)&& !m_DownloadSpinnerLog) {
                startLogDownload();
            }
        }

        // Observers get progress only when it changes. previousProgress starts at 0, so an initial
        // 0 is not reported.
        if (previousProgress != dealProgress) {
            Logger.info("New dealing progress: " + dealProgress);
            previousProgress = dealProgress;
            subscribers.notify(dealProgress, calibType);
        }
        if (m_EventCallback!=null) {
            m_EventCallback.onDealerInfoChanged(dealProgress, dealer.Errorcode.get(), dealer.SpinnerState.get());
        }
    }



    private int previousProgress;

    /**
     * Picks the next log step from LogAvailable. While a download is armed, it requests tech info
     * if none is cached or nothing is pending to erase. Otherwise, 500 or more bytes arm a
     * download, and fewer (or none) report the transfer finished.
     */
    protected void processGettingLogs(DealerProtocol.t_SpinnerStatus dealer) {
        if (dealer.LogAvailable.get() != 0) {
            if (m_DownloadSpinnerLog) {
                if (m_EventCallback != null) {
                    m_EventCallback.logReceivingStarted();
                }
                // mBytesToErase -1 with m_bFromResponse false makes the 1317 reply send its 1303
                // with 0 bytes to erase.
                if (logTechString == null || mBytesToErase == 0) {
                mBytesToErase=-1;
                m_bFromResponse=false;
                GetLogTechInfo();
                }
            } else {
                if (dealer.LogAvailable.get() >= 500) {
                    startLogDownload();
                } else {
                    if (m_EventCallback != null) {
                        m_EventCallback.logReceivingFinished();
                    }
                }
            }
            }

            else {
                if (m_EventCallback != null) {
                    m_EventCallback.logReceivingFinished();
                }
            }
        }

    /**
     * Sends the raw status to the control server when any of the compared fields differs from the
     * last status sent; other fields changing alone do not trigger a send.
     */
    protected void sendStatusIfNeeded(DealerProtocol.t_SpinnerStatus dealer){
        if (controlServer==null || !shouldSendDealerState){
            return;
        }
        // The empty statement after the condition lets a changed status fall through; an unchanged
        // status returns in the else.
        if (previousDealerState == null || !previousDealerState.isSameVersion(dealer.VersionStr)||
                previousDealerState.ShortStatus.get()!=dealer.ShortStatus.get()||
                previousDealerState.Flags.get()!=dealer.Flags.get()||
                previousDealerState.PowerInfo.BatteryPromille.get()!=dealer.PowerInfo.BatteryPromille.get()||
                previousDealerState.PowerInfo.ChargerState.get()!=dealer.PowerInfo.ChargerState.get()||
                previousDealerState.SpinnerState.get()!=dealer.SpinnerState.get()||
                previousDealerState.BootID.get()!=dealer.BootID.get()||
                previousDealerState.CurrentBoardUID.get()!=dealer.CurrentBoardUID.get()||
                previousDealerState.ReceiptDealID.get()!=dealer.ReceiptDealID.get()||
                previousDealerState.Errorcode.get()!=dealer.Errorcode.get()||
                previousDealerState.DealProgress.get()!=dealer.DealProgress.get()
                ) ;
        else {
            return;
        }
        previousDealerState = dealer;
        byte[] arr = dealer.getBytes(dealer.size());
        StringBuilder stringBuffer = new StringBuilder();
        // Bytes are written as signed decimals separated by spaces, so 0x01, 0xFE give "1 -2 ".
        for (byte b: arr){
            stringBuffer.append(b);
            stringBuffer.append(" ");
        }
        controlServer.sendDealerState(tableID, stringBuffer.toString(), new SpinnerServer.CommandCallback() {
            @Override
            public void Succeeded(byte[] payload, int size) {
            }

            @Override
            public boolean Failed(String results, String errStr) {
                return false;
            }
        });
    }


    /**
     * Queues a status poll unless the controller has locked the status command. The one-byte body
     * carries the log level requested from the device.
     */
    protected void GetStatus() {
        Command cmd;
        Boolean locked = m_lockCommands.get(new Long(1234));
        if (locked == null || !locked) {
            cmd = new Command();
            cmd.Packet = new DealerProtocol.t_SpinnerPacket();
            cmd.Size = DealerProtocol.t_SpinnerCmd.size()+1;
            cmd.Packet.SpinCmd.set(1234L);
            cmd.Packet.SPU.LogLevel.set((short) logLevel);

            scheduleDealerCommand(cmd);
        }
    }

    public void removeCardsFromPorts  () {
        Command cmd;
        cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        cmd.Size = DealerProtocol.t_SpinnerCmd.size()+1;
        cmd.Packet.SpinCmd.set(1330L);
        scheduleDealerCommand(cmd);
    }

    protected void runProgram(short program) {
        Command cmd;
        cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        cmd.Size = DealerProtocol.t_SpinnerCmd.size()+1;
        cmd.Packet.SpinCmd.set(1329L);
        cmd.Packet.SPU.program.set(program);
        scheduleDealerCommand(cmd);
    }

    private boolean IsFindMeInQueue()
    {
        return FindInCommandQueue(1235);
    }

    private boolean isLogPeakInQueue()
    {
        return FindInCommandQueue(1303);
    }
    private boolean isGetLogTechInQueue()
    {
        return FindInCommandQueue(1317);
    }

    private boolean IsGetStatusInQueue()
    {
        return FindInCommandQueue(1234);
    }
    private boolean IsSetDistributionInQueue()
    {
        return FindInCommandQueue(1243);
    }
    private boolean IsEjectInQueue()
    {
        return FindInCommandQueue(1267);
    }
    private boolean IsGetStatReceiptInQueue()
    {
        return FindInCommandQueue(1241);
    }
    private boolean IsGetStatisticsInQueue()
    {
        return FindInCommandQueue(1240);
    }
    /**
     * True while either the statistics request or its acknowledgement is queued.
     */
    private boolean IsFetchingStatistics()
    {
        return IsGetStatisticsInQueue() || IsGetStatReceiptInQueue();
    }

    /**
     * Reports the connection outcome and closes the controller on failure. When a listener is set,
     * the controller's feature cache is reset to -1, so the next setFeaturesEnable sends its mask.
     */
    private void StartConnectionDone(boolean success, String status) {
        if (success) {
           Logger.info("Spinner connection ok");
        } else {
            Logger.info("Spinner connection failed: " + status);
            if (m_TargetCtrl!=null) {
                m_TargetCtrl.close(true);
            }
        }
        if (m_EventCallback != null) {

            DealerTargetController m_TargetCtrl= this.m_TargetCtrl;
            if (m_TargetCtrl != null){
                m_TargetCtrl.setOldFeatures(-1);
            }

            m_EventCallback.OnStartConnectionDone(success, status);
        }
    }

    /**
     * Listeners receive a fresh SpinnerInfo filled from Info. The game listener is called only
     * when an event listener is also set and no reset is queued.
     */
    private void OnInfoChange()
    {
        if ( m_EventCallback != null)
        {
            SpinnerInfo info = new SpinnerInfo();
            copyInfo(info);
            m_EventCallback.OnInfoChanged(info);
            if (m_GameCallback != null && !IsResetInPorgress()) {
                m_GameCallback.OnInfoChanged(info);
            }
        }
    }

    private void copyInfo(SpinnerInfo info) {
        Info.GetSimpleCopy(info);
    }


    public SpinnerInfo.ConnectionState GetConnectionState()
    {
        return Info.m_ConnectionState;
    }

    /**
     * Does nothing when the state is unchanged; otherwise it clears the status text and notifies
     * both the info and the state listeners.
     */
    protected void SetConnectionState(SpinnerInfo.ConnectionState newState)
    {
        if (Info.m_ConnectionState != newState)
        {
            Logger.info("ConnectionState " + Info.m_ConnectionState.toString() + " -> " + newState.toString());
            Info.m_ConnectionState = newState;
            Info.m_ConnectionStatus = "";
            OnInfoChange();
            if (m_EventCallback != null)
            {
                m_EventCallback.OnConnectionStateChanged(Info.m_ConnectionState);
            }
        }
    }

    /**
     * One poll tick. While connected, or in the low-battery update refusal, it queues a status
     * poll if none is pending. On a transport error, out of range, failed verification or INIT it
     * runs LostConnection. It then reposts itself.
     */
    void doAutoStatus() {
        m_Handler.removeCallbacks(mRStatus);
        if (stopped) return;
        mLastTimeStatus = SystemClock.elapsedRealtime();
        if ((GetConnectionState() == SpinnerInfo.ConnectionState.CONNECTED) || GetConnectionState() == SpinnerInfo.ConnectionState.FWUPDATE_BATTERY_IS_LOW)
        {
            if (!IsGetStatusInQueue())
            {
                GetStatus();
            }
        }
        // The counter is zeroed first so that LostConnection is not skipped by its readiness-check
        // guard.
        if ((m_TargetCom!=null && m_TargetCom.isError()) || Info.IsOutOfRange() || GetConnectionState()==SpinnerInfo.ConnectionState.VERIFY_FAILED
                ||GetConnectionState()==SpinnerInfo.ConnectionState.INIT)

        {
            m_counterCheckConnection = 0;
            LostConnection();
        }

        m_Handler.postDelayed(mRStatus, m_AutoStatusDelay);
    }


    /**
     * Receipt request with a 4-byte deal id body. The id is remembered so that a cleared receipt
     * can be reported done.
     */
    private void GetDealReceipt(int dealID) {
        Logger.dev("GetDealReceipt "+dealID);
        mLastDealId = dealID;
        Command cmd = createCommand(1265);
        cmd.Packet.SPU.DealID.set(dealID);
        cmd.Size = DealerProtocol.t_SpinnerCmd.size() + 4;
        scheduleDealerCommand(cmd);

    }

    private void GetSpinnerStatistics() {
        Logger.dev("GetSpinnerStatistics");
        Command cmd = createCommand(1240);
        cmd.Size = DealerProtocol.t_SpinnerCmd.size();
        scheduleDealerCommand(cmd);
    }

    /**
     * Keeps the statistics until the acknowledgement succeeds; StatisticsDone then forwards them.
     */
    private void AckStatistics(DealerProtocol.t_statistics stat) {
        m_Statistics = stat;
        Logger.dev("AckStatistics "+stat.StatisticsID.get());
        Command cmd = createCommand(1241);
        cmd.Packet.SPU.StatisticsID.set(stat.StatisticsID.get());
        cmd.Size = DealerProtocol.t_SpinnerCmd.size() + 4;
        scheduleDealerCommand(cmd);
    }

    /**
     * Skipped when receiving is disabled or 1239 is already queued.
     */
    private void GetSpinnerLog() {
        if (!mEnabledReceivingLog) {
            return;
        }
        if (FindInCommandQueue(1239)) {
            return;
        }
        m_EventCallback.logReceivingStarted();
        Logger.dev("GetSpinnerLog");
        Command cmd = createCommand(1239);
        cmd.Size = DealerProtocol.t_SpinnerCmd.size();
        scheduleDealerCommand(cmd);
    }

    /**
     * Forwards and clears the kept statistics; a 1241 reply with no kept statistics is only
     * logged.
     */
    private void StatisticsDone() {
        if (m_Statistics==null) {
            Logger.crit("m_Statistics is NULL!");
            return;
        }
        if (m_GameCallback != null && !IsResetInPorgress()) {
            m_GameCallback.OnStatisticsDone(m_Statistics);
        }
        m_Statistics = null;
    }

    /**
     * Clears the remembered id in every case and rejects a 0 id.
     */
    private void DealReceiptDone(int dealID) {
        mLastDealId = 0;
        if (dealID == 0) {
            Logger.crit("DealReceipt is 0");
            return;
        }
        if (m_GameCallback != null && !IsResetInPorgress()) {
            m_GameCallback.OnDealDone(dealID);
        }
    }

    private void NeedDistribution(int oldstate, int newstate) {
        if (m_GameCallback != null && !IsResetInPorgress()) {
            m_GameCallback.OnNeedDistribution(oldstate, newstate);
        }
    }

    private void WaitingForEject(int boardnum) {
        if (m_GameCallback != null && !IsResetInPorgress()) {
            m_GameCallback.OnWaitingForEject(boardnum);
        }
    }

    private void WaitingForRemoveCards(
            int state,
            int boardnum,
            boolean File_A_ok,
            boolean File_B_ok,
            boolean File_C_ok,
            boolean File_D_ok)
    {
        if (m_GameCallback != null && !IsResetInPorgress()) {
            m_GameCallback.OnWaitingForRemoveCards(state, boardnum, File_A_ok, File_B_ok, File_C_ok, File_D_ok);
        }
    }

    interface NewLogDataCallback {
        void onSaved();
    }

    @SuppressLint("DefaultLocale")
    private void NewLogData(DealerProtocol.t_logdumppacket ld, NewLogDataCallback saveCallback) {
        Logger.dev("Got "+ld.ByteRead.get()+" bytes of Logger data, remain: " + ld.Remain.get());
        if (m_EventCallback != null) {
            m_EventCallback.chunkOfLogReceived();
        }
        if (ld.ByteCount.get() == 0)
        {
            // done...
            return;
        }
        // A count larger than the payload is cut to the payload length.
        if (ld.ByteCount.get() > ld.payload.length)
        {
            ld.ByteCount.set(ld.payload.length);
            Logger.warn("Log protocol error");
        }
        if (m_LogFile != null)
        {
            if (m_LogFileOutput == null)
            {
                m_LogFile = null;
            }
            else
            {
                // If the size cannot be read it stays at 10240, which forces a new file.
                long size = 10*1024;
                try
                {
                    size = m_LogFileOutput.getChannel().size();
                }
                catch (IOException ignored)
                {
                }

                // For example, 9800 bytes on disk plus a 500-byte chunk reaches 10300, so the
                // chunk goes to a new file.
                if (size + ld.ByteCount.get() >= 10 * 1024)
                {
                    // issue new file
                    try
                    {
                        m_LogFileOutput.flush();
                        m_LogFileOutput.close();
                    }
                    catch (IOException ignored)
                    {
                    }

                    m_LogFileOutput = null;
                    m_LogFile = null;
                }
            }
        }
        if (m_LogFile == null) {

            if (m_LogFilePath == null) {
                Logger.warn("No LogFilePath");
                return;
            }

            File oldest = null;
            File f;
            long i = 1;

            // take the first free slot, or the oldest file once all slots are used
            do {
                // With dealer_log000001 to 000003 present, the loop stops at 000004, which does
                // not exist. With all 199 present, f ends null and the oldest file by lastModified
                // is reused.
                if (i > MAX_SPINNERLOGFILE_COUNT) {
                    f = null;
                } else {
                    f = new File(m_LogFilePath, String.format("dealer_log%06d.txt", i++));

                    if (f.exists()) {
                        if (oldest == null || f.lastModified() < oldest.lastModified())
                            oldest = f;
                    }
                }
            } while (f != null && f.exists());

            // A free slot wins over the oldest file.
            if (f != null) {
                oldest = f;
            }

            if (oldest == null) {
                Logger.warn("No spinner Logger file");
                return;
            }

            // Only a reused slot exists at this point. It is deleted so that the new stream starts
            // empty even though it opens in append mode.
            if (oldest.exists()) {
                Logger.info("Spinner Logger file wrap");

                if (!oldest.delete())
                    Logger.warn("Failed to delete file: " + oldest.toString());
            }

            m_LogFile = oldest;
            Logger.info("New spinner Logger file: " + m_LogFile.getName());

            try {
                m_LogFileOutput = new FileOutputStream(m_LogFile, true);
            } catch (FileNotFoundException e) {
                Logger.crit("File Not Found ");
                m_LogFileOutput = null;
            }
        }

        if (m_LogFileOutput == null) {
            Logger.warn("m_LogFileOutput is null");
            return;
        }
        try {
            // position of the last line break; moved 100 ahead once the tech info is inserted
            int lineStart = 0;
            int prevLineStart = -1;
            StringBuilder builder  = new StringBuilder();

            // The first byte is copied unchanged; the loop then looks at each following byte
            // together with the one before it.
            char a = (char)ld.payload[0].get();
                builder.append(a);
            for (int i=1; i<ld.ByteCount.get();i++){
                 a = (char)ld.payload[i-1].get();
                char b = (char)ld.payload[i].get();
                if ('\n'==b && lineStart != prevLineStart) {
                    prevLineStart = lineStart;
                    lineStart = i;
                }
                // At a double space, the tech string goes in before the second space, so "ab  c"
                // yields "ab " + tech + " c". Moving lineStart 100 ahead keeps further double
                // spaces within the next 100 bytes from repeating it; a newline moves lineStart to
                // its own position.
                if (a==' ' && b==' ' && lineStart < i) {
                    lineStart += 100;
                    if (logTechString != null) {
                        builder.append(logTechString);
                    }
                }
                  builder.append(b);
            }
            m_LogFileOutput.write(builder.toString().getBytes());
            // Called only after a successful write; the 1303 branch uses it to set the bytes to
            // erase.
            if (saveCallback!=null) {
                saveCallback.onSaved();
            }
        } catch (IOException e) {
            Logger.exception(e);
        }
    }

    /**
     * Replaces the game listener and at once sends the current info, when an event listener is
     * set.
     */
    void SetGameCallBack(GameCallback callback) {
        Logger.dev( "Setting game events listener on spinner");
        m_GameCallback = callback;
        OnInfoChange();
    }

    void SetEventCallBack(EventCallback callback) {
        Logger.dev( "Started listening dealer state");
        m_EventCallback = callback;
        OnInfoChange();
    }


    /**
     * Returns a new SpinnerInfo filled by GetSimpleCopy, not Info itself.
     */
    public SpinnerInfo GetInfo() {
        SpinnerInfo spinnerInfo = new SpinnerInfo();
        copyInfo(spinnerInfo);
        return spinnerInfo;
    }

    boolean BTMACvalid() {
        return Info.IsBTMACvalid();
    }

    private String m_address;
    private int logLevel;
    private boolean isPlayingGame;
    private boolean calibDialogShown;
    private long lastTimeReboot;
    private boolean mIsNewUpdate = false;

    /**
     * Starts connecting to Info.m_BTMAC unless a connection to that address is already up or under
     * way. It resets attempt counters, state tracking and queues, enters VERIFYING_CONNECTION and
     * opens the link. On success onStartConnection continues; on failure VERIFY_FAILED is set and
     * the listener is told.
     */
    void StartConnection(boolean reconnect, int logLevel) {
        // True when connected and in range, or when connecting; && binds tighter than ||.
        boolean isAlreadyConnecting=Info.IsConnected() && !Info.IsOutOfRange()||Info.IsConnecting();
        if ( isAlreadyConnecting&& m_address != null && m_address.equals(Info.m_BTMAC)) {
            return;
        }
        m_address = Info.m_BTMAC;
        this.logLevel = logLevel;
        m_Reconnect = reconnect;
        m_ConnectionLost = 0;
        m_LastSpinnerState = 256;
        // Any existing or out-of-range link is closed first so that the new one starts clean.
        if (isAlreadyConnecting||Info.IsOutOfRange()){
            CloseConnection();
        }
        if (m_TargetCtrl!=null) {
            m_TargetCtrl.clearPackets();
        }
        commandsQueue.clear();
        m_lockCommands.clear();
        SetConnectionState(SpinnerInfo.ConnectionState.VERIFYING_CONNECTION);
        if (m_TargetCom!=null) {
            m_TargetCom.SetAddress(Info.m_BTMAC);
        }

        if (m_TargetCtrl != null) {
            final StringBuilder ErrorStrBldr = new StringBuilder();

            m_TargetCtrl.start(ErrorStrBldr, new TargetCom.ConnectionCallback() {
                @Override
                public void onConnected(Boolean success) {
                    if (success!=null && success) {
                        trackTime();
                        onStartConnection();
                    } else {
                        SetConnectionState(SpinnerInfo.ConnectionState.VERIFY_FAILED);
                        StartConnectionDone(false, ErrorStrBldr.toString());
                    }
                }

                @Override
                public void onDataReceived(byte[] data) {
                    m_TargetCtrl.onDataReceived(data);
                }
            });
        }
    }

    /**
     * Drops queued work and locks, enters CONNECTION_CLOSED and closes the controller. Zeroing
     * m_StatusCRC makes the next status be applied in full.
     */
    void CloseConnection() {
        mChipID=0;
        m_lockCommands.clear();
        commandsQueue.clear();
        Logger.info("CloseConnection "+GetBTMAC());
        if (commandsQueue.size() != 0) {
            Logger.warn("Commands in queue: "+commandsQueue.size());
        }
        SetConnectionState(SpinnerInfo.ConnectionState.CONNECTION_CLOSED);
        if (m_TargetCtrl!=null) {
            m_TargetCtrl.close(true);
            m_TargetCtrl.clearPackets();
        }
        m_StatusCRC = 0;
    }

    /**
     * Queues a 64-byte alias body (at most 63 characters plus a terminating zero), sets the temp
     * name locally and asks for a status.
     */
    void ChangeSpinnerName(String name) {
        Command cmd;
        cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        cmd.Size = DealerProtocol.t_SpinnerCmd.size()+64;
        cmd.Packet.SpinCmd.set(1266L);
        String2Signed8Array(cmd.Packet.SPU.Alias, name);
        scheduleDealerCommand(cmd);
        Info.m_TempName = name;
        GetStatus();

    }

    void SetTempName(String tempName) {
        Info.m_TempName = tempName;
        OnInfoChange();
    }

    void SetBTMAC(String btMAC) {
        Info.m_BTMAC = btMAC;
        OnInfoChange();
    }

    String GetBTMAC() {
        return Info.m_BTMAC;
    }

    private void SetFirmwareUpdateProgress(int progress, int part) {
        Info.m_FirmwareUpdateProgress = progress;
        Info.m_FirmwareUpdatePart = part;
        OnInfoChange();
    }




    /**
     * Sends a fixed test distribution: deal id 0x2A, table "DEALTEST", board 0, and cards numbered
     * 1, 2, 3 and so on in order.
     */
    public void DealTest() {
        Command cmd;
        cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        cmd.Packet.SPU.Distribution.DealID.set(0x2A);
        String2Signed8Array(cmd.Packet.SPU.Distribution.TableUIDstr, "DEALTEST");
        cmd.Packet.SPU.Distribution.BoardNum.set(0x00);
        cmd.Packet.SPU.Distribution.Dealer.set((short)0x00);
        cmd.Packet.SPU.Distribution.Vuln.set((short) 0x00);
        cmd.Packet.SPU.Distribution.flags.set(2L);
        short i = 0;
        for (Struct.Unsigned8 b : cmd.Packet.SPU.Distribution.Deal.Cards) {
            b.set(++i);
        }
        cmd.Size = DealerProtocol.t_SpinnerCmd.size() + cmd.Packet.SPU.Distribution.size();
        cmd.Packet.SpinCmd.set(1243L);
        scheduleDealerCommand(cmd);
    }


    /**
     * Marks calibration as manual in the feature config, then queues 1319 with the type as a
     * one-byte body.
     */
    public void Calib(byte calibType) {
        FeatureControllerHolder.INSTANCE.getFeatureConfig().setManualCalibration(1);
        Command cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        cmd.Size = DealerProtocol.t_SpinnerCmd.size()+1;
        cmd.Packet.SpinCmd.set(1319L);
        cmd.Packet.SPU.typeOfCalibration.set((short) calibType);
        scheduleDealerCommand(cmd);
    }

    /**
     * Returns true in every case; a pending 1235 is not queued twice.
     */
    boolean locate() {
        if (IsFindMeInQueue()) {
            return true;
        }
        Command cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        cmd.Size = DealerProtocol.t_SpinnerCmd.size();
        cmd.Packet.SpinCmd.set(1235L);
        scheduleDealerCommand(cmd);
        return true;
    }

    /**
     * Refuses while a distribution is queued. Otherwise it updates board synchronisation before
     * sending: a deal id already stored while the board has a valid distribution is recorded as a
     * redeal; failing that, a new board number advances the board.
     */
    void SetNewDistribution(String clubUid, String tableUid, DealerProtocol.t_distribution distribution) {

        if (IsSetDistributionInQueue()) {
            Logger.crit("Distribution is send");
            return;
        }
        Logger.crit("Sending dist");
        String boardNum = String.valueOf(distribution.BoardNum.get());
        boolean isNewBoard =
                BoardSyncFactory.getInstance().
                isNewBoard(clubUid, tableUid, boardNum);
        PreferencesHelper prefHelper = PreferencesHelper.get(SpinnerApp.get());
        long newDealId = distribution.DealID.get();
        BoardSynchronizator.BoardStatus boardStatus = BoardSyncFactory.getInstance()
                .getBoardByDealId(clubUid, tableUid);
        boolean hasDistributions = boardStatus != null &&
                boardStatus.getDistribution() != 0 &&
                !boardStatus.hasError();

        if (hasDistributions && prefHelper.containsDistribution(newDealId))
            BoardSyncFactory.getInstance().setRedealBoardNumber(clubUid, tableUid, boardNum);
        else if (isNewBoard)
            BoardSyncFactory.getInstance().dialNextBoard(clubUid, tableUid, boardNum);

        Command cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        // The distribution struct is copied byte for byte into the packet body.
        cmd.Packet.SPU.Distribution.writeBytes(distribution.getBytes(distribution.size()), cmd.Packet.SPU.Distribution.size());
        cmd.Size = DealerProtocol.t_SpinnerCmd.size() + cmd.Packet.SPU.Distribution.size();
        cmd.Packet.SpinCmd.set(1243L);
       scheduleDealerCommand(cmd);
    }


    /**
     * Queues an eject unless one is already queued, and tells the game listener right away, before
     * the device confirms.
     */
    public void Eject() {
        if (IsEjectInQueue()) {
            Logger.crit("Eject is send");
            return;
        }
        Command cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        cmd.Size = DealerProtocol.t_SpinnerCmd.size();
        cmd.Packet.SpinCmd.set(1267L);
        scheduleDealerCommand(cmd);
        if (m_GameCallback != null) {
            m_GameCallback.onCardsEjected();
        }
    }

    boolean SetLEDBrightness(short brightness) {
        Command cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        cmd.Size = DealerProtocol.t_SpinnerCmd.size()+1;
        cmd.Packet.SpinCmd.set(1268L);
        //Range of brightness 1 .. 255

        brightness*=32;
        // Scales the input by 32, subtracts one and clamps the result to 1..255, so 4 gives 127, 8
        // gives 255 and 0 gives 1.
        brightness =  (short) (brightness-1);
        if (brightness < 1)  brightness = 1; // minimum brightness on spinner is 1
        if (brightness > 255) brightness = 255; // maximum brightness on spinner is 255
        cmd.Packet.SPU.LEDBrightness.set(brightness);
        scheduleDealerCommand(cmd);
        return true;
    }

    void MotorTest() {
        Command cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        cmd.Size = DealerProtocol.t_SpinnerCmd.size();
        cmd.Packet.SpinCmd.set(1272L);
        scheduleDealerCommand(cmd);
    }
    void EjectSingleCard() {
        Command cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        cmd.Size = DealerProtocol.t_SpinnerCmd.size();
        cmd.Packet.SpinCmd.set(1273L);
        scheduleDealerCommand(cmd);
    }

    void AllLEDsOn() {
        Command cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        cmd.Size = DealerProtocol.t_SpinnerCmd.size();
        cmd.Packet.SpinCmd.set(1274L);
        scheduleDealerCommand(cmd);
    }

    void reboot() {
        Command cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        cmd.Size = DealerProtocol.t_SpinnerCmd.size();
        cmd.Packet.SpinCmd.set(1275L);
        scheduleDealerCommand(cmd);
    }
    void shutDown2() {
        Command cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        cmd.Size = DealerProtocol.t_SpinnerCmd.size();
        cmd.Packet.SpinCmd.set(1324L);
        scheduleDealerCommand(cmd);
    }
    void randomDeal() {
        Command cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        cmd.Size = DealerProtocol.t_SpinnerCmd.size();
        cmd.Packet.SpinCmd.set(1328L);
        scheduleDealerCommand(cmd);
    }
    void hardReboot() {
        Command cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        cmd.Size = DealerProtocol.t_SpinnerCmd.size();
        cmd.Packet.SpinCmd.set(1323L);
        scheduleDealerCommand(cmd);
    }
    public void Test0(short testCommand)
    {
        Command cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        cmd.Size = DealerProtocol.t_SpinnerCmd.size()+1;
        cmd.Packet.SpinCmd.set(1314L);
        cmd.Packet.SPU.testCommand.set(testCommand);
        scheduleDealerCommand(cmd);
    }

    public void approveAutoCalibration(byte state) {
        Command cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        cmd.Size = DealerProtocol.t_SpinnerCmd.size()+1;
        cmd.Packet.SpinCmd.set(1318L);
        cmd.Packet.SPU.approveAutoCalibration.set((short) state);
        scheduleDealerCommand(cmd);
    }

    public void Test1()
    {
        Command cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        cmd.Size = DealerProtocol.t_SpinnerCmd.size();
        cmd.Packet.SpinCmd.set(1315L);
        scheduleDealerCommand(cmd);
    }
    void turnOff()
    {
        Command cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        cmd.Size = DealerProtocol.t_SpinnerCmd.size();
        cmd.Packet.SpinCmd.set(1276L);
        scheduleDealerCommand(cmd);
    }


    /**
     * 4-byte body. CommandSucceeded re-sends it up to six times to decide between clean and dirty.
     */
    void checkSensors() {
        Command cmd = createCommand(1307);
        cmd.Size = DealerProtocol.t_SpinnerCmd.size() + 4;
        scheduleDealerCommand(cmd);
    }

    /**
     * Display with dealer 5, vulnerability 0, board 0xff and no flags.
     */
    void SetDisplayOff() {
        DealerProtocol.t_DisplayInfo displayInfo = new DealerProtocol.t_DisplayInfo();
        displayInfo.Dealer.set((short) 5);
        displayInfo.Vuln.set((short) 0);
        displayInfo.BoardNumber.set((short) 0xff);
        displayInfo.Flags.set(0L);
        SetDisplay(displayInfo);
    }

    void SetDisplay(DealerProtocol.t_DisplayInfo displayInfo) {
        Logger.dev("SetDisplay: " + (int) displayInfo.BoardNumber.get());
        Command cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        cmd.Packet.SPU.DisplayInfo.writeBytes(displayInfo.getBytes(displayInfo.size()), cmd.Packet.SPU.DisplayInfo.size());
        cmd.Size = DealerProtocol.t_SpinnerCmd.size() + cmd.Packet.SPU.DisplayInfo.size();
        cmd.Packet.SpinCmd.set(1270L);
        scheduleDealerCommand(cmd);
    }

    /**
     * Clears the cached tech string to empty before asking, so log lines written in the meantime
     * get nothing spliced in.
     */
    void GetLogTechInfo() {
        logTechString="";
        Command cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        cmd.Size = DealerProtocol.t_SpinnerCmd.size();
        cmd.Packet.SpinCmd.set(1317L);
        scheduleDealerCommand(cmd);
    }

    /**
     * A queued reset (1269) suppresses game-listener events until its reply removes it.
     */
    boolean IsResetInPorgress() {
        return  FindInCommandQueue(1269);
    }

    public void stopDealMode(short dealMode){
        Command cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        cmd.Size = DealerProtocol.t_SpinnerCmd.size()+cmd.Packet.SPU.mode.size();
        cmd.Packet.SpinCmd.set(1322L);
        cmd.Packet.SPU.mode.version.set((short) 0);
        cmd.Packet.SPU.mode.mode.set(dealMode);
        scheduleDealerCommand(cmd);
    }

    /**
     * Arms a log download, blanks the display, then queues a reset unless one is pending. The
     * display command is queued even when the reset is skipped.
     */
    public void Reset() {
       if (!m_DownloadSpinnerLog) {
            startLogDownload();
        }
        SetDisplayOff();
        if (IsResetInPorgress()) {
            Logger.warn("Reset In Progress");
            return;
        }
        Command cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        cmd.Size = DealerProtocol.t_SpinnerCmd.size();
        cmd.Packet.SpinCmd.set(1269L);
        scheduleDealerCommand(cmd);
    }

    /**
     * Valid only when connected and a status has been applied since the last close or loss.
     */
    boolean IsStatusValid() {
        return !(m_StatusCRC == 0 || !Info.IsConnected());
    }

    int getChipID() {
        return mChipID;
    }

    /**
     * Returns false only when not connected. In state 2068 it switches to FWUPDATE_BATTERY_IS_LOW
     * and sends nothing, and a later status outside 2068 returns to CONNECTED. Otherwise it keeps
     * both images and starts the transfer.
     */
    boolean UpdateFirmware(byte[] loader, byte[] fwBuffer) {
        if (GetConnectionState() != SpinnerInfo.ConnectionState.CONNECTED)
        {
            Logger.warn("Must be in connected state to start firmware update!");
            return false;
        }
        if (Info.m_Status.SpinnerState.get() != 2068) {
            Logger.info("Update firmware start");
            SetConnectionState(SpinnerInfo.ConnectionState.FWUPDATE_START);
            m_FirmwareBuffer = fwBuffer;
            m_FirmwareCoreBuffer = loader;
            StartFirmwareUpdate();
        }
        else {
            SetConnectionState(SpinnerInfo.ConnectionState.FWUPDATE_BATTERY_IS_LOW);
        }
        return true;
    }

    /**
     * Hands both images to the controller, flagging core mode when a loader image is present. On
     * success it shows part 1 at 0 % and waits for onFillStorageFromBufferDone.
     */
    private void StartFirmwareUpdate() {
        if (m_FirmwareBuffer == null && m_FirmwareCoreBuffer==null)
        {
            Logger.warn("No FW buffer");
            return;
        }
        Logger.info("Updating firmware");
        if (m_FirmwareBuffer != null || m_FirmwareCoreBuffer!=null) {
            DealerTargetController m_TargetCtrl= this.m_TargetCtrl;
           DealerTargetController.packetstatus result =
                    m_TargetCtrl.fillStorageFromBuffer(m_FirmwareBuffer,
                            m_FirmwareCoreBuffer, 0, m_ProtocolTimeout, m_FirmwareCoreBuffer!=null, false);
            if (result != DealerTargetController.packetstatus.OK) {
                Logger.warn("Failed to start FillStorageFromBuffer");
                m_FirmwareBuffer = null;
                LostConnection();
                return;
            }
        }
        SetConnectionState(SpinnerInfo.ConnectionState.FWUPDATE_UPDATING);
        SetFirmwareUpdateProgress(0,1);
    }



    /**
     * Closes any open file, so the next chunk picks a slot in the new directory.
     */
    void SetLogFilePath(File path) {
        Logger.dev("SetLogFilePath: "+ path);
        if (m_LogFileOutput != null)
        {

            // close previous file (if open)
            try
            {
                m_LogFileOutput.flush();
                m_LogFileOutput.close();
            }
            catch (IOException ignore)
            {
            }
        }
        m_LogFileOutput = null;

        m_LogFile = null;

        m_LogFilePath = path;
    }

    /**
     * True when the file now being written is the given one.
     */
    boolean LogFileCompare(File path) {
        return (m_LogFile!= null && m_LogFile.compareTo(path) == 0);
    }

    /**
     * Closes the current file so that the next chunk starts a new slot.
     */
    void ForceNewLogFile() {
        Logger.info("Force new spinner Logger file");

        if (m_LogFileOutput != null)
        {
            // close previous file (if open)
            try {
                m_LogFileOutput.flush();
                m_LogFileOutput.close();
            } catch (IOException ignore) {
            }
        }
        m_LogFileOutput = null;
        m_LogFile = null;
    }

    /**
     * Dumps the last applied status and the queue state to the dev log; exceptions are only
     * logged.
     */
    void LogDump() {
        try {
            Logger.dev( "--- SPINNER LOG DUMP ---");
            Logger.dev( "ID: " + String.format("%08X", Info.m_Status.SpinnerID.get()));
            Logger.dev( "Battery: " + Info.m_Status.PowerInfo.BatteryPromille.get());
            Logger.dev( "Battery mV: " + Info.m_Status.PowerInfo.BatteryVoltage.get());
            Logger.dev( "Charger: " + SpinnerTypes.ChargeStateName((byte) Info.m_Status.PowerInfo.ChargerState.get()));
            Logger.dev( "State: " + SpinnerTypes.SpinnerStateName((short) Info.m_Status.SpinnerState.get()));
            Logger.dev( "ShortStatus: " + String.format("%08X", Info.m_Status.ShortStatus.get()));
            Logger.dev( "DealProgress: " + (int) Info.m_Status.DealProgress.get());
            Logger.dev( "Error: " + (int) Info.m_Status.Errorcode.get());
            Logger.dev( "Flags: " + String.format("%08X", Info.m_Status.Flags.get()));
            Logger.dev( "LogAvailable: " + Info.m_Status.LogAvailable.get());
            Logger.dev( "BootID: " + Info.m_Status.BootID.get());
            Logger.dev( "CurrentBoardUID: " + Info.m_Status.CurrentBoardUID.get());
            Logger.dev( "ReceiptDealID: " + Info.m_Status.ReceiptDealID.get());
            Logger.dev( "Connection: " + Info.GetConnectionStatus());
            Logger.dev( "m_NewDistributionSend: " + IsSetDistributionInQueue());
            Logger.dev( "m_NewEjectSend: " + IsEjectInQueue());
            Logger.dev( "CommandQueue: " + commandsQueue.size());
        } catch (Exception e) {
            Logger.crit(e.toString());
        }
    }

    /**
     * Skipped while a request is queued; the reply goes to OnMachineStat.
     */
    void GetMachineStat() {
        if (FindInCommandQueue(1271)) {
            Logger.info("Skipping GetMachineStat");
            return;
        }
        Logger.info("(GP) GetMachineStat");
        Command cmd = createCommand(1271);
        cmd.Size = DealerProtocol.t_SpinnerCmd.size();
        scheduleDealerCommand(cmd);
    }

    private void MachineStatDone(final SpinnerTypes.t_DeviceStats deviceStat)  {
        Logger.info("(GP) MachineStatDone: " + deviceStat.DealOKCounter.get() + ", " + deviceStat.DealFailCounter.get());
        if (m_EventCallback != null) {
            m_EventCallback.OnMachineStat(deviceStat);
        }
    }

    private void ejectPowerDone(short ejectPower) {
        Logger.info("doneEjectPower: " + ejectPower);

        Info.setEjectPower(ejectPower);
        OnInfoChange();
    }


    /**
     * Queues 1245 with a placeholder timestamp of 0; ProcessCommandQueue fills in the real time
     * just before sending.
     */
    void SetTime() {
        if (FindInCommandQueue(1245)) {
            Logger.info("Skipping SetTime");
            return;
        }
        Logger.info("SetTime");
        Command cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        cmd.Packet.SPU.Time.timeStamp.set(0L);
        cmd.Size = DealerProtocol.t_SpinnerCmd.size() + cmd.Packet.SPU.Time.size();
        cmd.Packet.SpinCmd.set(1245L);
        scheduleDealerCommand(cmd);
    }

    /**
     * Arms a download and clears the erase count and the tech cache. The next status with pending
     * log bytes then requests tech info through processGettingLogs.
     */
    public void startLogDownload() {
            Logger.dev("StartLogDownload");
            m_DownloadSpinnerLog = true;
            mBytesToErase = 0;
            logTechString = null;
    }

    /**
     * Clamps to 0..255 for the one-byte body.
     */
    void SetEjectPower(short percent) {
        Logger.info("SetEjectPower " + percent);
        Command cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        cmd.Size = DealerProtocol.t_SpinnerCmd.size()+1;
        cmd.Packet.SpinCmd.set(1291L);
        if (percent < 0) {
            percent = 0;
        }
        if (percent > 255) {
            percent = (short) 255;
        }
        cmd.Packet.SPU.EjectPower.set(percent);
        scheduleDealerCommand(cmd);
    }

    void SetNeedCalibration(byte state) {
        Logger.info("SetNeedCalibration "+state);
        Command cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        cmd.Size = DealerProtocol.t_SpinnerCmd.size()+1;
        cmd.Packet.SpinCmd.set(1311L);
        cmd.Packet.SPU.NeedCalibration.set((short) state);
        scheduleDealerCommand(cmd);
    }

    void GetEjectPower(){
        Command cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        cmd.Size = DealerProtocol.t_SpinnerCmd.size();
        cmd.Packet.SpinCmd.set(1292L);
        scheduleDealerCommand(cmd);
    }

    public boolean GetTime() {
        Command cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        cmd.Size = DealerProtocol.t_SpinnerCmd.size();
        cmd.Packet.SpinCmd.set(1246L);
        scheduleDealerCommand(cmd);
        return true;
    }

    void SetTestMode(boolean enable) {
        Logger.info("SetTestMode " + enable);
        // 1280 enables test mode and 1281 disables it.
        Command cmd = createCommand(enable ? 1280 : 1281);
        cmd.Size = DealerProtocol.t_SpinnerCmd.size();
        scheduleDealerCommand(cmd);
    }

    /**
     * Packet with only the command id set; callers must set Size.
     */
    @NonNull
    private Command createCommand(int id) {
        Command cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        cmd.Packet.SpinCmd.set(id);
        return cmd;
    }

    /**
     * 4-byte body, 1 to suspend and 0 to resume; the reply calls the listener's logSuspend.
     */
    void SuspendLog (boolean bSuspend)
    {
        Logger.info("SuspendLog "+bSuspend);

        Command cmd = createCommand(1304);
        cmd.Packet.SPU.Suspendlog.set(bSuspend ? 1L : 0L);
        cmd.Size = DealerProtocol.t_SpinnerCmd.size() + 4;
        scheduleDealerCommand(cmd);
}

     /**
      * Requests the next log chunk and tells the device how many bytes it may drop; -1 becomes 0.
      * Does nothing when isAbleToReceiveLog is false.
      */
     private void LogPeak (long bytesToErase) {
        if (!isAbleToReceiveLog()) {
            return;
        }
        if (bytesToErase <= -1) {
            bytesToErase = 0;
        }
        Logger.info("LogErase " + bytesToErase);
        Command cmd = createCommand(1303);
        cmd.Packet.SPU.logDownloader.BytesToErase.set(bytesToErase);
        cmd.Packet.SPU.logDownloader.bStop.set((false));
        cmd.Size = DealerProtocol.t_SpinnerCmd.size() + cmd.Packet.SPU.logDownloader.size();
        scheduleDealerCommand(cmd);
    }

    void LogEraseAll() {
        Logger.info("LogEraseAll");
        Command cmd = createCommand(1301);
        cmd.Size = DealerProtocol.t_SpinnerCmd.size();
        scheduleDealerCommand(cmd);
    }

    private void enableReceivingLog(boolean enable) {
        mEnabledReceivingLog = enable;
    }

    /**
     * Disables receiving and blocks NewStatus from re-enabling it for 60 s. The timer runs on a
     * new Handler of the calling thread and is not cancelled by stop.
     */
    private void postponeReceivingLog() {
        mEnabledReceivingLog = false;
        mPostponeReceivingLog = true;
        Handler handler = new Handler();
        handler.postDelayed(() -> mPostponeReceivingLog = false,
                60000);
    }

    int getPrevSpinnerState() {
        return prevSpinnerState;
    }

    /**
     * Registers null callbacks, so the reply resolves to the no-op in CommandSucceeded and a
     * failure calls nothing.
     */
    public void resetCalibration() {
        Command cmd = createCommand(1313);
        cmd.Size = DealerProtocol.t_SpinnerCmd.size()+ cmd.Packet.SPU.SpinnerCalib.size();
        successCallbacks.put(cmd.Packet.SpinCmd.get(), null);
        errorCallbacks.put(cmd.Packet.SpinCmd.get(), null);
        scheduleDealerCommand(cmd);
    }

    /**
     * Callbacks are keyed by 1261 and are replaced if another request is made before the reply.
     */
    public void getCalibrationFactor(SuccessCallback<DealerCalibrationFactorResponse> successCallback, ErrorCallback errorCallback) {
          Command cmd = createCommand(1261);
         cmd.Size = DealerProtocol.t_SpinnerCmd.size() + 4;
         successCallbacks.put(cmd.Packet.SpinCmd.get(), successCallback);
         errorCallbacks.put(cmd.Packet.SpinCmd.get(), errorCallback);
         scheduleDealerCommand(cmd);
    }

    /**
     * The reply stores the reboot time for getLastTimeReboot; the 1327 branch does not call the
     * success callback.
     */
    public void GetLastTimeReboot(SuccessCallback<DealerCalibrationFactorResponse> successCallback, ErrorCallback errorCallback) {
          Command cmd = createCommand(1327);
         cmd.Size = DealerProtocol.t_SpinnerCmd.size() + 4;
         successCallbacks.put(cmd.Packet.SpinCmd.get(), successCallback);
         errorCallbacks.put(cmd.Packet.SpinCmd.get(), errorCallback);
         scheduleDealerCommand(cmd);
    }

    /**
     * Each text is cut to 22 characters and wrapped as "|club| ", "&Aboard&" and "|tablet|", so
     * club "Oak" becomes "|Oak| ".
     */
    void setGameInfo(String tabletInfo, String clubInfo, String boardInfo) {
        Command cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        DealerProtocol.GameInfo gameInfo = new DealerProtocol.GameInfo();
        SpinnerServer.copyStrToSigned8Array("|"+cropTo22(clubInfo)+"| ", gameInfo.clubName);
        SpinnerServer.copyStrToSigned8Array("&A"+cropTo22(boardInfo)+"&", gameInfo.boardId);
        SpinnerServer.copyStrToSigned8Array("|"+cropTo22(tabletInfo)+"|", gameInfo.tabletId);
        cmd.Packet.SPU.writeBytes(gameInfo.getBytes(gameInfo.size()), gameInfo.size());
        cmd.Size = DealerProtocol.t_SpinnerCmd.size() + cmd.Packet.SPU.gameInfo.size();
        cmd.Packet.SpinCmd.set(1309L);
        scheduleDealerCommand(cmd);

    }

    /**
     * A 30-character string keeps its first 22 characters.
     */
    private String cropTo22(String s){
        if (s .length()>22 ) {
            return s.substring(0,22) ;
        }
        return s;
    }

    /**
     * Callbacks are keyed by 1310. CommandSucceeded has no 1310 branch, so on success only the
     * callback removal runs.
     */
    void setEngineInfo(int speed, int maxSpeed, SuccessCallback<Boolean> successCallback, ErrorCallback errorCallback) {
        Command cmd = new Command();
        cmd.Packet = new DealerProtocol.t_SpinnerPacket();
        DealerProtocol.XEngines engines = new DealerProtocol.XEngines();
        engines.speed.set(speed);
        engines.maxSpeed.set(maxSpeed);
        cmd.Packet.SPU.writeBytes(engines.getBytes(engines.size()), engines.size());
        cmd.Size = DealerProtocol.t_SpinnerCmd.size() + cmd.Packet.SPU.engine.size();
        cmd.Packet.SpinCmd.set(1310L);
        successCallbacks.put(cmd.Packet.SpinCmd.get(), successCallback);
        errorCallbacks.put(cmd.Packet.SpinCmd.get(), errorCallback);
        scheduleDealerCommand(cmd);


    }

    /**
     * Sends the dealer feature mask only when it differs from the value cached in the controller,
     * updating the cache first.
     */
    void setFeaturesEnable(FeatureControllerHolder featureControllerHolder) {
        Command cmd = createCommand(1233);
        int newFeatures = featureControllerHolder.getFeatureConfig().getFeatureOfDealer();
        if (m_TargetCtrl!=null
                && newFeatures == m_TargetCtrl.getOldFeatures() ) {
            return;
        }
        if (m_TargetCtrl!=null) {
            m_TargetCtrl.setOldFeatures(newFeatures);
        }
        cmd.Packet.SPU.features.set(newFeatures);
        cmd.Size = DealerProtocol.t_SpinnerCmd.size() + 4;
        scheduleDealerCommand(cmd);
    }

    public boolean isLostConnection() {
        return GetConnectionState() == SpinnerInfo.ConnectionState.CONNECTION_CLOSED
                || GetConnectionState() == SpinnerInfo.ConnectionState.CONNECTION_LOST
                || GetConnectionState() == SpinnerInfo.ConnectionState.OUT_OF_RANGE;
    }

    public boolean isConnected() {
        return GetConnectionState() == SpinnerInfo.ConnectionState.CONNECTED;
    }

    public boolean isBTReady() {
        return m_TargetCom.isReady();
    }


    public void subscribeOnDealingProgressChanges(DealingObserver dealingObserver) {
        subscribers.subscribe(dealingObserver);
    }

    public  void unsubscribeFromDealingProgressChanges(DealingObserver observer) {
        subscribers.unsubscribe(observer);
    }

    void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel.val();
    }

    void setCommunicateWithDealer(boolean communicateWithDealer) {
        this.communicateWithDealer = communicateWithDealer;
    }

    void setPlayingGame(boolean isPlayingGame) {
        this.isPlayingGame = isPlayingGame;
    }

    public void observeDealerState(DealerStateObserver dealerStateObserver) {
        dealerStateChangeObservable.subscribe(dealerStateObserver);
    }

    public void unObserveDealerState(DealerStateObserver dealerStateObserver) {
        dealerStateChangeObservable.unsubscribe(dealerStateObserver);
    }

    public long getLastTimeReboot() {
        return lastTimeReboot;
    }

    public GameController.CalibCallback getCalibCallback() {
        return calibCallback;
    }

    public void setCalibCallback (GameController.CalibCallback callback) {
        calibCallback = callback;
    }

    public void setIssueCallback (GameController.IssueCallback callback) {
        issueCallback = callback;
    }

    private long getTimeDiff() {
        return TIME_DIFFERENCE;
    }


    /**
     * Flags 3 count as main firmware and flags 2 as core firmware.
     */
    public static boolean isCoreFw(long flags){
        return (flags&MainFw)==0;
    }

    public static boolean isMainFw(long flag)  {
        return (flag&MainFw)!=0;

    }

    public void newError() {

    }

    /**
     * Queue map whose keys hash by priority but compare by command id. A lookup key built with
     * priority 0 usually lands in a different hash bucket from the stored key, so get and remove
     * fall back to a linear scan matching on command id.
     */
    public class CommandKQueue extends LinkedHashMap<CommandKey, Command> {

        @Override
        public Command get(Object key) {
            Command cmd = null;
            if (key == null) {
                return cmd;
            }
            if (!(key instanceof CommandKey)) {
                return null;
            }
            CommandKey mKey = (CommandKey) key;
            cmd = super.get(key);
            // Fallback only for priority-0 keys; it returns the value of the first entry with the
            // same command id.
            if (cmd == null && mKey.getPriority() == 0) {
                Iterator<Entry< CommandKey , Command>> iterator = entrySet().iterator();
                while (iterator.hasNext()) {
                    Entry<CommandKey , Command> entry = iterator.next();

                    if (entry.getKey().equals(mKey)) {
                        cmd = entry.getValue(); //back value if match
                        return cmd;
                    }
                }
            }
            return cmd;
        }

        /**
         * Removes the entry with the same command id; on the scan path, the stored key found by
         * equals is the one removed.
         */
        @Override
        public Command remove(Object key)  {
            if (key == null || isEmpty()) {
                return null;
            }
            if (!(key instanceof CommandKey)) {
                return null;
            }
            CommandKey mKey = (CommandKey) key;
            Command cmd = super.get(key);
            if (cmd == null && mKey.getPriority() == 0) {
                Iterator<Entry< CommandKey , Command>> iterator = entrySet().iterator();
                while (iterator.hasNext()) {
                    Entry<CommandKey , Command> entry = iterator.next();
                    if (entry.getKey().equals(mKey)) {
                        super.remove(entry.getKey()); //remove matched
                        return cmd;
                    }
                }
            } else {
                super.remove(key);
            }
            return cmd;
        }
    }

    /**
     * Identifies a queued command by id and carries its running flag, which ProcessCommandQueue
     * sets when sending.
     */
    public class CommandKey {
        private   int command;
        private  int priority = 0;
        private boolean commandRunning;

        CommandKey(int command) {
            this.setCommand(command);
        }

        public boolean isCommandRunning() {
            return commandRunning;
        }

        public void setCommandRunning(boolean commandRunning) {
            this.commandRunning = commandRunning;
        }

        public int getCommand() {
            return command;
        }

        public void setCommand(int command) {
            this.command = command;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        /**
         * Equality ignores priority and the running flag.
         */
        @Override
        public boolean equals(Object object) {
            if (object == null) {
                return false;
            }
            if(object == this){
                return true;
            }
            if (!(object instanceof CommandKey)) {
                return false;
            }
                CommandKey key = (CommandKey) object;
                return getCommand() == key.getCommand();

        }
        /**
         * The hash follows priority, which scheduleDealerCommand sets to the queue size plus one
         * at insertion; a key added to a two-entry queue gets 3.
         */
        @Override
        public int hashCode(){
            return getPriority();
        }
    }
}
