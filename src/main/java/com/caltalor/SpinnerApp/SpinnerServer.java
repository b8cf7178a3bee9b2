/*
 * Keeps a first-in, first-out list of server commands and sends them one at a time through a
 * ServerTargetControllerAsync built over a TargetComHTTP. The head command stays in m_CommandQueue
 * while it is in flight. The m_TCtrlResult callback routes its reply either to CommandSucceeded,
 * which removes it and passes the reply payload on, or to CommandFailed, which keeps it for a
 * retry or removes it and reports the error. ProcessCommandQueue is entered from
 * addToCommandQueue, from the controller's ready() callback and from delayed Handler posts. It
 * sends nothing while the controller is busy or before m_NextCommandTime. The static fields are
 * shared by every instance.
 */
package com.caltalor.SpinnerApp;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.caltalor.ServerTargetController;
import com.caltalor.ServerTargetControllerAsync;
import com.caltalor.TargetComHTTP;
import com.caltalor.logging.Logger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

import javolution.io.Struct;

public class SpinnerServer
{
    protected static String mServerName;
    protected static boolean isOnline = true;
    protected static boolean isGameFromCache;
    /**
     * Created without a Looper argument, so it posts to the Looper of the thread that constructs
     * this server.
     */
    public Handler m_Handler = new Handler();
    TargetComHTTP m_TargetCom = null;
    private ServerTargetControllerAsync m_TargetCtrl = null;
    private String m_ServerUrl = null;


    public SpinnerServer(Context context, String server_url)
    {
        if (!TextUtils.isEmpty(server_url)) {
            Logger.info("New SpinnerServer " + server_url);
        }
        m_ServerUrl = server_url;
        m_TargetCom = new TargetComHTTP(context, m_ServerUrl);
        // m_TCtrlResult is set by a field initializer, so it is already assigned when this line
        // runs.
        m_TargetCtrl = new ServerTargetControllerAsync(m_TargetCom, m_TCtrlResult);
    }

    public void setUseOnline(boolean onLine) {
        Logger.info("GO ONLINE: " + onLine);
        isOnline = onLine;
    }

    public void useGameFromCache(boolean cache) {
        isGameFromCache = cache;
    }

    public static String ByteArray2String(byte ba[])
    {
        return TargetComHTTP.ByteArray2String(ba);
    }

    public static byte[] String2ByteArray(String str)
    {
        return TargetComHTTP.String2ByteArray(str);
    }

    public static void copyStrToSigned8Array(String src, Struct.Signed8[] dst) {
        byte[] mVersionBytes = src.getBytes(StandardCharsets.UTF_8);
        // copies at most dst.length bytes; longer strings are truncated
        for (int i = 0; i < mVersionBytes.length && i < dst.length; i++) {
            dst[i].set(mVersionBytes[i]);
        }
    }

    protected class Command
    {
        public ServerProtocol.t_ServerPacket Packet = null;
        /**
         * Milliseconds passed to the controller when the command is sent. A command that is being
         * retried drops to 5000.
         */
        public int TimeOut = 10000;
        public CommandCallback Callback = null;
        /**
         * addToCommandQueue replaces a zero here with m_CommandRetryCount, which is 2.
         */
        public int Retry = 0;
        public String id = UUID.randomUUID().toString();

        Command()
        {
        }

        public Command(ServerProtocol.t_ServerPacket packet)
        {
            Packet = packet;
        }
    }

    public interface CommandCallback
    {
        /**
         * Receives the reply's VarData bytes and the command code, not the Command's id string.
         */
        void Succeeded(byte[] payload, int id);

        boolean Failed(String id, String error_text);
    }

    protected void CommandSucceeded(ServerTargetController.TargetCommandReply result, long ExecutionTime)
    {
        if (m_CommandQueue.isEmpty())
        {
            Logger.crit("Command queue is empty!!");
            return;
        }

        // Replies are matched to commands only by position, so the head of the queue is taken as
        // the command that was sent.
        Command cmd = m_CommandQueue.get(0);
        m_CommandQueue.remove(0);
        int org_ServerCmd = cmd.Packet.ServerCmd;
        // Loads the reply bytes into the same packet. If ServerCmd then differs from the value
        // saved before, the reply is treated as a mismatch and reported through Failed.
        cmd.Packet.write(result.payload_rx);
        if (cmd.Packet.ServerCmd != org_ServerCmd)
        {
            Logger.warn("ServerCmd mismatch " + cmd.Packet.ServerCmd + " vs. " + org_ServerCmd);
            if (cmd.Callback != null)
                cmd.Callback.Failed(cmd.id, "ServerCmd mismatch");
        } else
        {
            if (cmd.Callback != null)
                cmd.Callback.Succeeded(cmd.Packet.VarData.array(), cmd.Packet.ServerCmd);
        }
    }

    private void CommandFailed(ServerTargetController.packetstatus errorcode, long ExecutionTime, int ServerCmd, boolean ServerIsDown)
    {
        Logger.warn("Error when executing cmd " + ServerCmd + "(" + errorcode + ")");
        if (m_CommandQueue.isEmpty())
        {
            Logger.crit("Command queue is empty!!");
            return;
        }
        // A MISSINGLINEERROR, or a failure within 3000 ms, holds off the next send for 3 seconds.
        // sendRequest passes ExecutionTime 0, so a failed start always gets this delay.
        if (errorcode == ServerTargetController.packetstatus.MISSINGLINEERROR || ExecutionTime < 3000)
            SetNextCommandDelay(3000);

        Command cmd = m_CommandQueue.get(0);
        // A retry leaves the command at the head, so the next ProcessCommandQueue sends it again.
        // TARGET_DOWN is never retried. With Retry 2, two failures are retried and the third
        // reaches the callback.
        if (cmd.Retry > 0  && errorcode != ServerTargetController.packetstatus.TARGET_DOWN)
        {
            Logger.info("Cmd " + cmd.Packet.ServerCmd + ", retry: " + cmd.Retry);
            cmd.Retry--;
            cmd.TimeOut = 5000;
        } else
        {
            // When the server is reported down, the command is dropped without calling Failed.
            if (cmd.Callback != null && !ServerIsDown)
                cmd.Callback.Failed(cmd.id, errorcode.toString());
            m_CommandQueue.remove(0);
        }
    }

    private ArrayList<Command> m_CommandQueue = new ArrayList<Command>();
    /**
     * Zero means no delay is pending; any other value is an elapsedRealtime() deadline.
     */
    private long m_NextCommandTime = 0;
    private void SetNextCommandDelay(int delay)
    {
        m_NextCommandTime = SystemClock.elapsedRealtime() + delay;
    }

    private void ProcessCommandQueue()
    {
        if (m_TargetCtrl.isBusy())
        {
            return;
        }
        if (m_CommandQueue.isEmpty())
        {
            return;
        }
        if (m_NextCommandTime != 0 && m_NextCommandTime > SystemClock.elapsedRealtime())
        {
            // Rechecks 100 ms after the deadline, so 2500 ms remaining gives a post after 2600 ms.
            ProcessCommandQueueDelayed((int) ((m_NextCommandTime - SystemClock.elapsedRealtime()) + 100));
            return;
        }
        m_NextCommandTime = 0;


        Command sc = m_CommandQueue.get(0);
        if (sc.Packet == null)
        {
            // A command without a packet cannot be sent, so it is dropped and the rest of the
            // queue is tried 100 ms later.
            m_CommandQueue.remove(0);
            Logger.warn("No packet!");
            ProcessCommandQueueDelayed(100);
            return;
        } else
        {
            m_NextCommandTime = 0;
            sendRequest(sc);
        }
    }

    protected void sendRequest(Command sc) {
        // A non-OK status here means the send never started, so it is handled as a failure of the
        // head command.
        ServerTargetController.TargetCommandReply reply = m_TargetCtrl.sendCommand(sc.Packet.read(null), sc.Packet.VarData.array(), sc.TimeOut, sc.Packet.ServerCmd);
        ServerTargetController.packetstatus status = reply.result;
        if (status != ServerTargetController.packetstatus.OK)
        {
            Logger.warn("Failed to start sendCommandToDealer");
            CommandFailed(status, 0, sc.Packet.ServerCmd, false);
        }
    }

    private void ProcessCommandQueueDelayed(int delay)
    {
        m_Handler.postDelayed(new Runnable()
        {
            public void run()
            {
                m_Handler.removeCallbacks(this);
                ProcessCommandQueue();
            }
        }, delay);
    }

    void addToCommandQueue(Command cmd)
    {
        Logger.info("Server command " + cmd.Packet.ServerCmd + " added to queue");
        // A Retry count set before queueing is kept; only zero is replaced by the default.
        if (cmd.Retry == 0)
            cmd.Retry = m_CommandRetryCount;
        m_CommandQueue.add(cmd);
        // While the controller is busy, the command just waits for a later ProcessCommandQueue
        // call, such as the one from ready().
        if (!m_TargetCtrl.isBusy())
        {
            ProcessCommandQueue();
        }
    }

    private int m_CommandRetryCount = 2;
    private long m_LastExecutionTime = 0;
    private ServerTargetControllerAsync.ResultCallback m_TCtrlResult = new ServerTargetControllerAsync.ResultCallback()
    {
        @Override
        public void ready()
        {
            ProcessCommandQueue();
        }

        @Override
        public void onReceiveReply(ServerTargetController.TargetCommandReply result, int extra, boolean ServerIsDown)
        {
            m_LastExecutionTime = result.executiontime;
            if (result.result != ServerTargetController.packetstatus.OK)
                CommandFailed(ServerIsDown ? ServerTargetController.packetstatus.TARGET_DOWN : result.result, result.executiontime, extra, ServerIsDown);
            else
                CommandSucceeded(result, result.executiontime);
        }
    };

    protected boolean FindInCommandQueue(int ServerCmdtype)
    {
        for (Command c : m_CommandQueue)
            if (c.Packet.ServerCmd == ServerCmdtype)
                return true;
        return false;
    }

    protected int CountInCommandQueue(int ServerCmdtype)
    {
        int ret = 0;
        for (Command c : m_CommandQueue)
            if (c.Packet.ServerCmd == ServerCmdtype)
                ret++;
        return ret;
    }

    /**
     * Matching commands stay queued and are still sent, but their callbacks are cleared so their
     * results are discarded. Returns how many commands matched.
     */
    protected int CancelAllPending(int ServerCmdtype)
    {
        int ret = 0;
        for (Command c : m_CommandQueue)
            if (c.Packet.ServerCmd == ServerCmdtype)
            {
                ret++;
                c.Callback = null;
            }
        return ret;
    }

    public int CommandsInQueue()
    {
        return m_CommandQueue.size();
    }

    public void SetURL(String ep)
    {
        m_ServerUrl = ep;
        if (m_TargetCom != null)
        {
            m_TargetCom.SetAddress(m_ServerUrl);
        }
    }

    public ArrayList<Command> takeCopyCommands() {
        // Returns the queue list itself, so changes made by the caller alter what is sent next.
        return m_CommandQueue;
    }

    public String getServerUrl() {
        return m_ServerUrl;
    }

    public void setName(String serverName) {
        mServerName = serverName;
    }

    public String getName() {
        return mServerName;
    }

    public long GetLastExecutionTime()
    {
        return m_LastExecutionTime;
    }

    public String GetConnectionInfo()
    {
        return m_TargetCom.GetConnectionInfo();
    }

    /**
     * Gives the same value as CommandsInQueue, widened to long.
     */
    public long getServerCommandCount() {
        return m_CommandQueue.size();
    }

    public boolean isOnline() {
        return isOnline;
    }
}
