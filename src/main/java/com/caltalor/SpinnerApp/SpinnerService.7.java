package com.caltalor.SpinnerApp;
import android.app.FragmentManager;
import android.app.Service;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.google.gson.Gson;
import com.caltalor.Crc32;
import com.caltalor.DealerTargetController;
import com.caltalor.SpinnerApp.batch.OfflineGameServer;
import com.caltalor.SpinnerApp.batch.Synchronization;
import com.caltalor.SpinnerApp.batch.WifiController;
import com.caltalor.SpinnerApp.cache.CacheCodes;
import com.caltalor.SpinnerApp.cache.CacheController;
import com.caltalor.SpinnerApp.dealer_settings.SpinnerInfoSimplified;
import com.caltalor.SpinnerApp.dialog.VCallback;
import com.caltalor.SpinnerApp.entities.AppConfig;
import com.caltalor.SpinnerApp.entities.Board;
import com.caltalor.SpinnerApp.feature_controller.FeatureControllerHolder;
import com.caltalor.SpinnerApp.game_screen.Event;
import com.caltalor.common_callbacks.SuccessCallback;
import com.caltalor.core.ActivePassive;
import com.caltalor.core.GameType;
import com.caltalor.core.Single;
import com.caltalor.logging.Logger;
import com.caltalor.playerregistration.PlayerRegistrationInfo;
import com.caltalor.utilities.PreferencesHelper;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import kotlin.collections.ArrayDeque;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class SpinnerService extends Service implements Runnable
{
    private PreferencesHelper prefs;

    Handler m_Handler = new Handler();

    public Spinner m_Spinner = new Spinner(GetNewTargetCom(""));
    private boolean m_ApplyTableSelectionInProgress = false;
    private SpinnerInfoSimplified lastDealer;


    private int[] m_FWImageCrc = new int[2];
    private boolean mFwCrcReady = false;


    private ControlServer m_ControlServer = new MasterControlServer(this,"");
    private GameServer m_GameServer = new MasterGameServer(this,"");
    private GameController m_GameController = new GameController(m_Spinner,m_GameServer,this);



    private File m_LogFilePath = null;



    @NonNull
    private SpinnerServer.CommandCallback getTableLinkCallback(boolean isMaster, boolean isMasterSlave,
                                                               GameController.Callback callback)
    {
        return new SpinnerServer.CommandCallback()
        {
            @Override
            public void Succeeded(byte[] result, int appUidCRC)
            {
                Logger.dev("LinkTabletToTable succeeded " + result.length);
                SpinnerService.this.isMasterSlave = isMasterSlave;
                if (isMasterSlave) {
                    gameType = new ActivePassive(isMaster);
                } else {
                    gameType = new Single();
                }
                // must be checked before the server gets changed
                boolean wasOfflineServer = m_GameServer instanceof OfflineGameServer;
                changeServer(isMaster);
                if (!gameType.shouldSendDealerState()) {
                    m_Spinner.disableSendingDealerState();
                }
                if (isBatchModeEnabled() && wasOfflineServer) {
                    setBatchModeActivated(true);
                }
                isLinkedAsMaster = isMaster;
                SetServerUrl();
                m_Spinner.setControlServer(m_ControlServer);
                m_GameController.setGameServer(m_GameServer);
                m_ApplyTableSelectionInProgress = false;
                SendEvent(Event.TABLE_LINK_SUCCEDED);
                RefreshSessionsList(new SpinnerServer.CommandCallback()
                {
                    @Override
                    public void Succeeded(byte[] sessionsResult, int sessionsAppUidCRC)
                    {
                        if (callback != null) {
                            callback.success(null);
                        }
                    }

                    @Override
                    public boolean Failed(String strRequest, String strReponse)
                    {
                        return false;
                    }
                });
            }

            @Override
            public boolean Failed(String strRequest, String strReponse)
            {
                Logger.warn("LinkTabletToTable failed: " + strReponse);
                m_ApplyTableSelectionInProgress = false;
                SendEvent(Event.TABLE_LINK_FAILED);
                InfoToUser("Failed to link table!");
                return false;
            }
        };
    }

    public boolean IsApplyTableSelectionInProgress()
    {
        return m_ApplyTableSelectionInProgress;
    }


    private GameType gameType = new Single();

    public void StoreTableSetup()
    {
        SetApplicationSettings();

    }

    public void reinitTableSetup()
    {
        GetApplicationSettings();
    }





    private String m_LastPlayerRegisterError = null;

    public boolean RegisterPlayer(PlayerRegistrationInfo playerRegInfo, VCallback callBack)
    {
        JSONObject playerRegJSonObject = new JSONObject();
        try
        {

            String jsonString = new Gson().toJson(playerRegInfo);

            playerRegJSonObject = new JSONObject(jsonString);
        }
        catch(JSONException e){
            e.printStackTrace();
        }
        m_LastPlayerRegisterError = null;
        m_GameServer.RegisterPlayer(playerRegJSonObject, new SpinnerServer.CommandCallback()
                {
                    @Override
                    public void Succeeded(byte[] result, int appUidCRC)
                    {
                        boolean success = false;
                        String errorStr = "";
                        int length = result.length;
                        if (length > 0)
                        {
                            String strResponse = SpinnerServer.ByteArray2String(result);
                            try
                            {
                                JSONObject reponseJObj = new JSONObject(strResponse);
                                success     = reponseJObj.optBoolean("Succes", false);
                                errorStr    = reponseJObj.optString("ErrorStr", "");

                                if (callBack != null) {
                                    callBack.valuePassed("");
                                }

                            } catch (JSONException e) {
                                Logger.crit("JSONException: " + e.toString());
                            }
                        }
                        if (success)
                        {
                            m_GameController.forceBoardSync();
                            m_LastPlayerRegisterError = null;
                        } else
                            m_LastPlayerRegisterError = errorStr;

                        SendEvent(Event.REGISTER_PLAYER_DONE);

                    }

                    @Override
                    public boolean Failed(String strRequest, String strReponse)
                    {
                        Logger.dev("RegisterPlayer failed: " + strReponse);
                        m_LastPlayerRegisterError = "Connection problem";
                        SendEvent(Event.REGISTER_PLAYER_DONE);
                        return false;
                    }
                }

        );
        return true;
    }

    public String GetLastPlayerRegisterResultString()
    {
        return m_LastPlayerRegisterError;
    }


    public boolean GetLastPlayerRegisterResult()
    {
        if (m_LastPlayerRegisterError == null)
            return true;
        return false;
    }




    private boolean mWaitDesc;





    private void ReadSpinnerFwImageCRC()
    {
        int fwImageCrcHead;
        Arrays.fill(m_FWImageCrc, 0);

        byte[] fwImage = GetSpinnerFwImage();
        if (fwImage == null) {
            Logger.warn("No FW image");
            return;
        }
        // Check CRC
        int fwImageCrcCalc = Crc32.Crc32WithOffset(fwImage, fwImage.length - 4, 4);
        try {
            ByteBuffer buffer = ByteBuffer.wrap(fwImage, 0, 4);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            fwImageCrcHead = buffer.getInt();
        } catch (Exception ex) {
            Logger.crit(ex.toString());
            return;
        }
        Logger.info( "ImageCrcHead: " + Integer.toHexString(fwImageCrcHead) +
                ", ImageCrcCalc: " + Integer.toHexString(fwImageCrcCalc));
        if (fwImageCrcCalc != fwImageCrcHead) {
            Logger.warn( "Invalid FW image");
            for (int i = 0; i < m_FWImageCrc.length; ++i)
                m_FWImageCrc[i] = 0;
        } else {
            Spinner.FwDesc[] fwDescArr = readFWDesc(fwImage);
            for (Spinner.FwDesc fwDesc : fwDescArr) {
                if ((0x01 & (int)fwDesc.flag.get()) != 0 && fwDesc.chipID.get() < m_FWImageCrc.length)
                    m_FWImageCrc[(int) fwDesc.chipID.get()] = (int) fwDesc.crc.get();
            }
            mFwCrcReady = true;
        }
    }

    @NotNull
    private Spinner.FwDesc[] readFWDesc(byte[] fwImage) {

        byte[] intbuff = Arrays.copyOfRange(fwImage, 4, 8);
        ByteBuffer nrPart = ByteBuffer.wrap(intbuff);
        nrPart.order(ByteOrder.LITTLE_ENDIAN);
        int nrParts = nrPart.getInt();
        Spinner.FwDesc[] fwDescArr = new Spinner.FwDesc[nrParts];
        int curPos = 8;
        for (int i = 0; i < fwDescArr.length; ++i) {
            fwDescArr[i] = new Spinner.FwDesc();
            fwDescArr[i].writeBytes(Arrays.copyOfRange(fwImage, curPos, curPos + fwDescArr[i].size()),
                    fwDescArr[i].size());
            curPos += fwDescArr[i].size();
        }
        return fwDescArr;
    }

    private byte[] GetSpinnerFwImage()
    {
        byte[] fw = null;
        AssetManager am = getAssets();
        try
        {
            File file = new File(Environment.getExternalStorageDirectory() + "/FW/" + "dealer.fw");
            InputStream fwStream;
            if (file.exists()) {
                fwStream = new FileInputStream(file);
            } else {
                fwStream = am.open("dealer.fw");
            }
            int fwSize = fwStream.available();
            Logger.info("Dealer fw size: " + fwSize);
            fw = new byte[fwSize];
            fwStream.read(fw);
            fwStream.close();
        } catch (IOException ex) {
            Logger.crit( ex.toString());
            fw = null;
        }
        return fw;
    }

    private void OnSpinnerConnected() {
        OnSpinnerConnected_Keep(false);
    }

    private void OnSpinnerConnected_Keep(boolean waitedDouble){
        initDealerLogPath();
        try {
            if (!mFwCrcReady) {
                if (mWaitDesc && !waitedDouble){
                    return;
                }else {
                    mWaitDesc = true;
                    m_Handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            OnSpinnerConnected_Keep(true);
                            m_Handler.removeCallbacks(this);
                        }
                    }, 500);
                }
                return;
            }

            int spinnerFWCrc = (int) m_Spinner.GetInfo().m_Status.FWCrc.get();
            boolean needCoreUpdate = m_Spinner.GetInfo().m_Status.needCoreFw.get() == 0x1;

            if (m_Spinner.GetInfo().isDebugVersion() && !needCoreUpdate) {
                Logger.dev("This firmware is debug. Skipping upgrading");
                return;
            }
            if (Build.VERSION.SDK_INT >= 18) {
                try {
                    startRSSIListener();
                } catch (IllegalArgumentException ex) {
                    Logger.dev("Can't listen to rssi, because virtual dealer is in action");
                }
            }

            if (spinnerFWCrc == 0) {
                Logger.warn("SpinnerFWCrc is 0");
                return;
            }
            int chipID = m_Spinner.getChipID();
            boolean mustUpdateFw = spinnerFWCrc != m_FWImageCrc[chipID];
            if (!mustUpdateFw && !needCoreUpdate) {
                Logger.info("Spinner FW is up to date, " + Integer.toHexString(spinnerFWCrc));
            } else {
                Logger.info("FW CRC diff - Target: " + Integer.toHexString(spinnerFWCrc) +
                        " vs. Image: " + Integer.toHexString(m_FWImageCrc[chipID]));
                byte[] fwImage = GetSpinnerFwImage();
                if (fwImage == null) {
                    Logger.warn("Error reading FW image");
                    return;
                }

                Spinner.FwDesc[] fwDescArr = readFWDesc(fwImage);
                byte[] iapFwImage = null;
                if (mustUpdateFw) {
                    int offset = fwDescArr.length * (new Spinner.FwDesc()).size() + 8;
                    for (Spinner.FwDesc fwDesc : fwDescArr) {
                        if (fwDesc.chipID.get() == chipID && Spinner.isMainFw(fwDesc.flag.get())) {
                            iapFwImage = Arrays.copyOfRange(
                                    fwImage,
                                    (int) fwDesc.addr.get() + offset,
                                    (int) (fwDesc.addr.get() + fwDesc.sizeFw.get()) + offset);
                            break;
                        }
                    }
                }
                ByteBuffer spinnerCoreFWImageB = null;
                if (needCoreUpdate || m_Spinner.isNewUpdate()) {
                    int spinnerCoreFWSize = 0;
                    for (Spinner.FwDesc fwDesc : fwDescArr) {
                        if (Spinner.isCoreFw(fwDesc.flag.get()))
                            spinnerCoreFWSize += (fwDesc.size() + fwDesc.sizeFw.get());
                    }
                    // pad the core image up to a whole number of blocks
                    int blockSize = DealerTargetController.Companion.getBlockSize();
                    int paddedCoreFWSize = spinnerCoreFWSize;
                    if (spinnerCoreFWSize % blockSize != 0)
                        paddedCoreFWSize = spinnerCoreFWSize - (spinnerCoreFWSize % blockSize)
                                + blockSize;

                    spinnerCoreFWImageB = ByteBuffer.allocate(paddedCoreFWSize);
                    int offset = fwDescArr.length * (new Spinner.FwDesc()).size() + 8;
                    for (Spinner.FwDesc fwDesc : fwDescArr) {
                        if (Spinner.isCoreFw(fwDesc.flag.get())) {
                            spinnerCoreFWImageB.put(fwDesc.getBytes(fwDesc.size()));
                        }
                    }
                    for (Spinner.FwDesc fwDesc : fwDescArr) {
                        if (Spinner.isCoreFw(fwDesc.flag.get())) {
                            spinnerCoreFWImageB.put(Arrays.copyOfRange(fwImage, offset,
                                    offset + (int) fwDesc.sizeFw.get()));
                            offset += (int) fwDesc.sizeFw.get();
                        }
                    }

                    for (int i = 0; i < paddedCoreFWSize - spinnerCoreFWSize; ++i)
                        spinnerCoreFWImageB.put((byte) 0xFF);
                }

                if (!m_Spinner.UpdateFirmware(
                        spinnerCoreFWImageB != null ? spinnerCoreFWImageB.array() : null, iapFwImage)) {
                    Logger.warn("Failed to start FW update");
                    return;
                }
            }
        } finally {
            loadGameInfoIntoLoggers();
            m_Spinner.setFeaturesEnable(FeatureControllerHolder.INSTANCE);
        }
        if(getPreferredSpinnerInfo().equals(new SpinnerInfoSimplified(GetCurrentSpinnerInfo()))){
            Logger.info("Connected dealer is preferred");
        }
    }

    public void loadGameInfoIntoLoggers() {
        String spinnerId = m_Spinner.GetInfo().GetSpinnerID();
        String boardId = GetGameController().getCurrentGame().GetCurrentBoard().GetBoardID();
        setGameInfoOnLoggers(getAppStatus().GetAppUidStr(), spinnerId, boardId);
    }

    private void setGameInfoOnLoggers(String appId, String spinnerId, String boardId) {
        Logger.setGameInfo(
                appId,
                spinnerId,
                GetClub(),
                boardId);
        m_Spinner.setGameInfo(appId, GetClub(), boardId);
    }

    public void notifyAboutConnectionIssues(){
        SendEvent(Event.GAME_CON_PROBLEM);
    }

    public void clearGameInfoOnLoggers(){
        setGameInfoOnLoggers(getAppStatus().GetAppUidStr(),
                m_Spinner.GetInfo().GetSpinnerID(),
                "");
    }

    public void InfoToUser(String txt)
    {
        Context context = getApplicationContext();
        CharSequence text = txt;
        int duration = Toast.LENGTH_LONG;

        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }



    static private final long APP_LOG_FILESIZE_MAX = 20*1024;
    static private final long APP_LOG_FILECOUNT_MAX = 200;


    private void ForceNewLogFile() {
        Logger.info("Force new app Logger file");
        Logger.closeOutputFiles();
        HandleLogFile();
    }

    private void HandleLogFile()
    {
        // do we have a log file and if it's big enough for a new one
        if (Logger.isOutputInitialized() && Logger.getOutputFileSize() < APP_LOG_FILESIZE_MAX)
            return;

        if (m_LogFilePath == null) {
            Logger.warn("No LogFilePath");
            return;
        }

        File newLogFile = null;
        File oldestLogFile = null;
        for (long l = 1; l <= APP_LOG_FILECOUNT_MAX - 1; l++) {
            newLogFile = new File(m_LogFilePath, String.format("log%06d.txt",l));
            if (newLogFile.exists()) {
                if (oldestLogFile == null || newLogFile.lastModified() < oldestLogFile.lastModified()) {
                    oldestLogFile = newLogFile;
                }
            } else {
                break;
            }
        }

        if (newLogFile == null || newLogFile.exists()) {
            // we have used too many files
            newLogFile = oldestLogFile;
        }

        if (newLogFile == null) {
            Logger.warn("No Logfile");
            return;
        }

        if (newLogFile.exists()) {
            Logger.info("App Logger file wrap");
            if (!newLogFile.delete())
                Logger.warn("Failed to delete file: " + newLogFile.toString());
        }

        Logger.setOutputFile(newLogFile);
        Logger.info("New log file: " + newLogFile.getName());
    }

    public void newError() {
        m_Spinner.newError();
    }

    public void connectToLastSpinner(){
        if(lastDealer!=null) {
            NewSpinnerConnection(lastDealer.mac, lastDealer.name);
        }
    }


    private boolean mWiFiDisabled = false;

    private boolean isLinkedAsMaster = true;
    private boolean isMasterSlave = false;

    private boolean mNotNeededOfflineMode;
    private boolean mIsPlayingGame;


    public void clearWasBoardsSync(){
        mWasBoardsSync = false;
    }

    boolean mWasBoardsSync = false;

    public boolean wasBoardsSync() {
        boolean wasSync = mWasBoardsSync;
        mWasBoardsSync = true;
        return wasSync;
    }

    public void setBatchModeActivatedOnlyPrefes(boolean enable){
        prefs.setUseBatch(enable);
    }

    public void setBatchModeActivatedPrefes(boolean enable){
        prefs.setUseBatch(enable);
        setBatchModeActivated(enable);
    }

    public boolean isTrialMode(){
        return prefs.useTrialMode();
    }

    public void clearGameCache() {
        CacheController.INSTANCE.removeAll();
    }

    public void setUseQuiet(boolean useQuiet){
        prefs.setUseQuiet(useQuiet);
    }

    public boolean useQuiet(){
        return prefs.useQuiet();
    }

    private void checkBoardCache() {
        m_Handler.removeCallbacks(mCheckBoardCache);
        if(mNotNeededOfflineMode){
            return;
        }
        if (m_GameServer instanceof OfflineGameServer && !mWiFiDisabled) {
            if(mIsPlayingGame){
                final OfflineGameServer gameServer = ((OfflineGameServer) m_GameServer);
                if(gameServer.isSyncProcess()){
                    m_Handler.postDelayed(mCheckBoardCache, 20000);
                    return;
                }
                if (gameServer.hasBoards()) {
                    WifiController.INSTANCE.setWifiEnabled(this, true, gameServer, isOn-> {
                        Synchronization.INSTANCE.synchronizeBoards(null, this, callBackSync -> {
                            if (!gameServer.hasBoards()) {
                                SendEvent(Event.BOARDS_SYNCED);
                                if (m_GameController.getUIState() == GameController.UIState.UI_START) {
                                    stopOfflineModeByTime(true);
                                }
                            }
                            startCheckSync();

                        }, false,false);
                    });
                } else {
                    startCheckSync();
                }

            }

        }
    }

    Runnable mCheckBoardCache = () -> {
        m_Handler.removeCallbacks(this);
        checkBoardCache();
    };

    public void startCheckSync(){
        m_Handler.removeCallbacks(mCheckBoardCache);
        m_Handler.postDelayed(mCheckBoardCache, 30000);
    }

    public void stopDealerCommunication(){
        m_Spinner.stop();
    }

    public void syncAllNow(ArrayDeque<JSONObject> boardsDevices, FragmentManager fragmentManager, SuccessCallback<String> resultCallback){
        if(boardsDevices.isEmpty()){
            if(resultCallback!=null) {
                resultCallback.success("All boards are synchronised");
            }
            return;
        }
        GameController gameController = getGameController();
        JSONObject current = boardsDevices.removeFirst();
        current.optString("Game");
        JSONObject gameObj = CacheController.INSTANCE.get(current.optString("Game"), CacheCodes.Game).get();
        gameController.getCurrentGame().SetGame(gameObj.toString(), AppConfig.Companion.isDealerVersion());
        Board previousBoard = new Board();
        previousBoard.FromJSON(gameObj.optJSONObject("PB"), false, false);
        gameController.getCurrentGame().setPreviousBoardStruct(previousBoard);
        gameController.getCurrentGame().SetGame(gameObj.toString(), AppConfig.Companion.isDealerVersion());
        if(!(getGameServer() instanceof OfflineGameServer)){
            setBatchModeActivated(true);
        }
        ((OfflineGameServer)getGameServer()).setGame(gameController.getCurrentGame().toJson(4));
        String sessionID = gameController.getCurrentGame().GetSessionID();
        String tableID = gameController.getCurrentGame().GetTableID();
        WifiController.INSTANCE.setWifiEnabled(this, true, getGameServer(), (isOn)->{
            if(isOn){
                Synchronization.INSTANCE.synchronizeBoardsWithProgress(fragmentManager, this, sessionID, tableID, callBackSync -> {
                    if(callBackSync!=null && callBackSync){
                        syncAllNow(boardsDevices, fragmentManager, resultCallback);
                    }
                    else if(resultCallback !=null) {
                        resultCallback.success("Failed to synchronise boards. Please try later");
                    }
                    if(!isBatchModeEnabled()){
                        setBatchModeActivated(false);
                    }
                }, true,true, (v)->{});
            }
            else if(resultCallback !=null) {
                resultCallback.success("Failed to turn on WiFi");
            }
        });

    }




}
