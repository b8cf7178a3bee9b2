/*
 * Builds request packets for a remote server and hands them to the inherited command queue. Each
 * public method fills a Command with a numeric command code, a CommandCallback and usually a
 * VarData payload. The payload is JSON text from String2ByteArray, sometimes preceded by a binary
 * block or a little-endian length field. Some methods first ask FindInCommandQueue whether a
 * command with the same code is waiting and skip queuing if so. A few wrap the reply in an adapter
 * that parses it and forwards the result to a SuccessCallback or ErrorCallback. The subclass
 * supplies the status command code through getServerStatusCommand.
 */
package com.caltalor.SpinnerApp;

import android.content.Context;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caltalor.SpinnerApp.entities.DealerErrorInfo;
import com.caltalor.common_callbacks.ErrorCallback;
import com.caltalor.common_callbacks.SuccessCallback;
import com.caltalor.logging.Logger;
import com.caltalor.search.FoundUser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ControlServer extends SpinnerServer {

    protected abstract int getServerStatusCommand();

    public ControlServer(Context context, String activationSequence) {
        super(context, activationSequence);
        // Set once at construction, before this class can queue any command.
        m_TargetCom.SetConnectTimeout(20000);
    }

    /**
     * A JSONException is only logged, and the command is still queued with whatever the object
     * holds.
     */
    public void FakeBoardPlayed(String TableName, CommandCallback Callback) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("TableID", TableName);
        } catch (JSONException e) {
            Logger.crit("JSONException: " + e.toString());
        }


        Command cmd = new Command();
        cmd.Callback = Callback;
        cmd.Packet = new ServerProtocol.t_ServerPacket();
        cmd.Packet.ServerCmd = 9999;
        cmd.Packet.VarData = ByteBuffer.wrap(String2ByteArray(jo.toString()));

        addToCommandQueue(cmd);
    }

    public void SendStatus(DealerProtocol.t_SpinnerStatus status, JSONObject payloadTypeInfo, CommandCallback Callback) {
        Command cmd = new Command();
        cmd.Callback = Callback;
        cmd.Packet = new ServerProtocol.t_ServerPacket();
        cmd.Packet.ServerCmd = getServerStatusCommand();
        byte[] payloadJson = String2ByteArray(payloadTypeInfo.toString());
        // The payload is a fixed 109-byte status block followed directly by the JSON with no
        // length field between them, so 30 JSON bytes give a 139-byte buffer.
        int bufferLength = 109 + payloadJson.length;
        try {
            cmd.Packet.VarData = ByteBuffer.allocate(bufferLength);
            cmd.Packet.VarData.put(status.getBytes(109));
            cmd.Packet.VarData.put(payloadJson);
        } catch (Exception e) {
            Logger.crit("Exception: " + e.toString());
        }

        // The packet is built before this check and is dropped when a status command is already
        // waiting, in which case this Callback is never invoked.
        if (!IsSendStatusInQueue()) {
            addToCommandQueue(cmd);
        }
    }

    public boolean IsSendStatusInQueue(){
        return FindInCommandQueue(getServerStatusCommand());
    }
    public boolean IsAppDownloadInQueue(){
        return FindInCommandQueue(2002);
    }
    public boolean isFileUploadInQueue(){ return FindInCommandQueue(2001); }

    public int CountSendStatusInQueue() {
        return CountInCommandQueue(getServerStatusCommand());
    }

    /**
     * Each failed precondition reports through Callback.Failed with title ERROR and returns
     * without queuing; with a null Callback these failures are silent.
     */
    public void saveCrash(String path, String version, CommandCallback Callback) {
        if (path == null)
        {
            if (Callback != null)
                Callback.Failed("ERROR", "Path is NULL");
            return;
        }
        if (version == null)
        {
            if (Callback != null)
                Callback.Failed("ERROR", "Version is NULL");
            return;
        }

        // path is a name relative to the BridgeCrash folder on external storage.
        File dir = new File(Environment.getExternalStorageDirectory(), "BridgeCrash");
        if (!dir.exists()) {
            if (Callback != null)
                Callback.Failed("ERROR", "Directory is not exists");
            return;
        }

        Command cmd = new Command();
        cmd.Callback = Callback;
        cmd.Packet = new ServerProtocol.t_ServerPacket();
        cmd.Packet.ServerCmd = 7786;

        File file = new File(dir.getAbsolutePath() + "/" + path);

        if (!file.exists()) {
            if (Callback != null)
                Callback.Failed("ERROR", "File is not exists");
            return;
        }

        char []data;
        try
        {
            BufferedReader br = new BufferedReader(new FileReader(file));
            // The file is read as characters but sized by its byte length, so fewer characters may
            // arrive than the array holds; copyOf trims it to the count actually read.
            data = new char[(int)file.length()];
            int count = 0, got;
            while (count < data.length && (got = br.read(data, count, data.length - count)) != -1)
                count += got;
            br.close();
            data = Arrays.copyOf(data, count);
        }
        catch(IOException e) {
            if (Callback != null)
                Callback.Failed("ERROR", "Failed");
            return;
        }
        JSONObject jo = new JSONObject();
        try {
            jo.put("Name", file.getName());
            jo.put("Version", version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        byte []json = String2ByteArray(jo.toString());
        // Layout is a 4-byte little-endian character count, one byte per character holding its low
        // 8 bits, then the JSON with Name and Version; 500 characters and 40 JSON bytes give 544
        // bytes.
        int length = 4 + data.length + json.length;
        cmd.Packet.VarData = ByteBuffer.allocate(length);
        cmd.Packet.VarData.order(ByteOrder.LITTLE_ENDIAN);
        cmd.Packet.VarData.putInt(data.length);
        for (char ch: data)
            cmd.Packet.VarData.put((byte)ch);
        cmd.Packet.VarData.put(json);

        addToCommandQueue(cmd);

    }

    // 1001
    public void GetTournaments(CommandCallback Callback) {
        // This command carries no payload, and VarData is left unset.
        Command cmd = new Command();
        cmd.Callback = Callback;
        cmd.Packet = new ServerProtocol.t_ServerPacket();
        cmd.Packet.ServerCmd = 1001;
        addToCommandQueue(cmd);
    }

    // 1002
    public void GetSessions(String TournamentID, CommandCallback Callback) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("TournamentID", TournamentID);
        } catch (JSONException e) {
            Logger.crit("JSONException: " + e.toString());
        }

        Command cmd = new Command();
        cmd.Callback = Callback;
        cmd.Packet = new ServerProtocol.t_ServerPacket();
        cmd.Packet.ServerCmd = 1002;
        cmd.Packet.VarData = ByteBuffer.wrap(String2ByteArray(jo.toString()));

        addToCommandQueue(cmd);
    }

    // 1003
    public void LinkTabletToTable(String TableID, boolean linkAsMaster, CommandCallback callback) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("TableID", TableID);
            jo.put("linkAsMaster", linkAsMaster);
        } catch (JSONException e) {
            Logger.crit("JSONException: " + e.toString());
        }
        Command cmd = new Command();
        cmd.Callback = callback;
        cmd.Packet = new ServerProtocol.t_ServerPacket();
        cmd.Packet.ServerCmd = 1003;
        cmd.Packet.VarData = ByteBuffer.wrap(String2ByteArray(jo.toString()));
        addToCommandQueue(cmd);
    }

    // 1010
    public void unlinkTabletFromTable(String TableID, CommandCallback callback) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("TableID", TableID);
        } catch (JSONException e) {
            Logger.crit("JSONException: " + e.toString());
        }
        Command cmd = new Command();
        cmd.Callback = callback;
        cmd.Packet = new ServerProtocol.t_ServerPacket();
        cmd.Packet.ServerCmd = 1010;
        cmd.Packet.VarData = ByteBuffer.wrap(String2ByteArray(jo.toString()));
        addToCommandQueue(cmd);
    }

    /**
     * Nothing is queued if any upload is already pending. Otherwise one 2001 command is queued per
     * chunk. A 2500-byte file of 100-byte lines with buffer_size 1000 gives chunks of 1000, 1000
     * and 500 bytes, and only the last is marked as the last batch. A file exactly buffer_size
     * long is sent as one last chunk, and an empty file queues nothing.
     */
    public void UploadFile(File file, SimpleFileInfo info, CommandCallback Callback, long buffer_size) {
        // All chunks are queued within this one loop, so a second call made while any chunk is
        // still waiting queues nothing.
        if (isFileUploadInQueue())
            return;
        long file_size = file.length();
        boolean isSplit = file_size > buffer_size;
        long cnt = 0;
        long offset = 0;
        while (file_size > 0) {
            Command cmd = new Command();
            cmd.Packet = new ServerProtocol.t_ServerPacket();
            cmd.Callback = Callback;
            // 1000*60*2 is 120000, the same TimeOut that AppDownload uses.
            cmd.TimeOut = 1000*60*2;
            cmd.Packet.ServerCmd = 2001;

            if (cnt == 0) {
                Logger.info("(UPLOADING) File upload: " + file.toString() + " (" + file.length() + " bytes)");
            }

            long cur_buffer_size;
            if (isSplit) {
                // The same info object is reused for every chunk, so its JSON is taken right after
                // these setters run for this chunk.
                info.setLastBatch(false);
                cur_buffer_size = buffer_size;
            } else {
                info.setLastBatch(true);
                cur_buffer_size = file_size;
            }

            try {
                int bytesRead = 0;
                byte []data = new byte[(int)cur_buffer_size];
                FileInputStream fis = new FileInputStream(file);
                // Each chunk starts where the one before it ended.
                fis.skip(offset);
                bytesRead = fis.read(data, 0,  data.length);
                fis.close();

                // A short read is only logged, and the array keeps its full length.
                if (bytesRead != data.length) {
                    Logger.warn("Read error! " + bytesRead + " != " + data.length);
                }

                // A chunk that is not the last is cut after its last line break, and the rest goes
                // with the next chunk. With no line break past index 0 it is sent untrimmed.
                if (isSplit && data[data.length - 1] != (byte)0x0A) {
                    // Cut the chunk off at its last line break
                    int lastLineIndex = data.length - 1;
                    while (lastLineIndex > 0 && data[lastLineIndex] != (byte)0x0A) {
                        lastLineIndex--;
                    }

                    if (lastLineIndex != 0) {
                        // With a 1000-byte chunk whose last line break is at index 949, fixData
                        // holds bytes 0 to 949, 950 bytes, and cur_buffer_size becomes 950.
                        byte []fixData = new byte[lastLineIndex + 1];
                        System.arraycopy(data, 0, fixData, 0, lastLineIndex + 1);
                        data = fixData;
                        cur_buffer_size = data.length;
                    }
                }
                // The size in the JSON is the trimmed length, matching the data bytes appended
                // below.
                info.setSize(cur_buffer_size);
                byte []json = String2ByteArray(info.ToJSON().toString());

                // Layout is a 4-byte little-endian JSON length, the JSON, then the raw chunk; 60
                // JSON bytes and 950 data bytes give 1014 bytes.
                int buffer_full_size = 4 + data.length;
                int length = json.length + buffer_full_size;
                cmd.Packet.VarData = ByteBuffer.allocate(length);
                cmd.Packet.VarData.order(ByteOrder.LITTLE_ENDIAN);
                cmd.Packet.VarData.putInt(json.length);
                cmd.Packet.VarData.put(json);
                cmd.Packet.VarData.put(data);

            } catch (Exception e) {
                Logger.crit("Exception: " + e.toString());
            }

            // offset and file_size move only by the bytes actually sent, so the 50 bytes cut from
            // the 950-byte example are read again at the start of the next chunk.
            offset += cur_buffer_size;
            if (!isSplit)
                file_size = 0;
            else
                file_size -= cur_buffer_size;
            cnt++;
            // isSplit is recomputed from what remains: after two 1000-byte chunks, 500 left is not
            // above buffer_size, so the next pass sends it whole as the last batch.
            isSplit = file_size > buffer_size;
            addToCommandQueue(cmd);
        }
    }

    /**
     * Queues command 2002 with no payload; unlike SendStatus it does not consult
     * IsAppDownloadInQueue before queuing.
     */
    public void AppDownload(CommandCallback Callback) {

        Command cmd = new Command();
        cmd.Callback = Callback;
        cmd.TimeOut = 1000*60*2;
        cmd.Packet = new ServerProtocol.t_ServerPacket();
        cmd.Packet.ServerCmd = 2002;
        addToCommandQueue(cmd);
    }

    public void SendSpinnerMachineStat(SpinnerTypes.t_DeviceStats oDeviceStats, String id, CommandCallback Callback) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("ID", id);
            Command cmd = new Command();
            cmd.Callback = Callback;
            cmd.Packet = new ServerProtocol.t_ServerPacket();
            cmd.Packet.ServerCmd = 2003;

            byte []data_json = String2ByteArray(jo.toString());
            // The payload is the device stats block, sized by oDeviceStats.size(), followed by
            // JSON holding the ID; any exception is logged, and in that case nothing is queued.
            int data_len = oDeviceStats.size() + data_json.length;
            cmd.Packet.VarData = ByteBuffer.allocate(data_len);
            cmd.Packet.VarData.put(oDeviceStats.getBytes(oDeviceStats.size()));
            cmd.Packet.VarData.put(data_json);
            addToCommandQueue(cmd);
        } catch (Exception e) {
            Logger.crit("Exception: " + e.toString());
        }
    }

    public boolean SendTestPacket(JSONObject parameters) {
        // Only one test packet is queued at a time; false tells the caller this call was dropped,
        // and no callback is attached to the one that is queued.
        if (FindInCommandQueue(3333)) {
            return false;
        }

        Command cmd = new Command();
        cmd.Callback = null;
        cmd.Packet = new ServerProtocol.t_ServerPacket();
        cmd.Packet.ServerCmd = 3333;
        cmd.Packet.VarData = ByteBuffer.wrap(String2ByteArray(parameters.toString()));
        addToCommandQueue(cmd);

        return true;
    }

    public void sendDealerState(String TableID, String dealerStateJson, CommandCallback callback) {
        // While offline the method returns at once and callback is never called; dealerStateJson
        // goes in as a JSON string value, not as a nested object.
        if (!isOnline) return;
        JSONObject jo = new JSONObject();
        try {
            jo.put("TableID", TableID);
            jo.put("dealerState", dealerStateJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Command cmd = new Command();
        cmd.Callback = callback;
        cmd.Packet = new ServerProtocol.t_ServerPacket();
        cmd.Packet.ServerCmd = 1011;
        cmd.Packet.VarData = ByteBuffer.wrap(String2ByteArray(jo.toString()));
        addToCommandQueue(cmd);
    }

    public void getDealerState(String TableID, CommandCallback callback) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("TableID", TableID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Command cmd = new Command();
        cmd.Callback = callback;
        cmd.Packet = new ServerProtocol.t_ServerPacket();
        // Reading uses command 11011 while sendDealerState writes with 1011, and this call has no
        // online check.
        cmd.Packet.ServerCmd = 11011;
        cmd.Packet.VarData = ByteBuffer.wrap(String2ByteArray(jo.toString()));
        addToCommandQueue(cmd);
    }


    public void sendError(DealerErrorInfo errorInfo, SuccessCallback callbackSuccess, ErrorCallback callbackError) {
        Command cmd = new Command();
        // The adapter turns any failure into a Throwable whose message is title and message joined
        // by a space, and returns true from Failed.
        cmd.Callback = new CommandCallback() {
            @Override
            public void Succeeded(byte[] Data, int Length) {
                // The raw reply bytes reach the success callback without parsing.
                callbackSuccess.success(Data);
            }

            @Override
            public boolean Failed(String title, String message) {
                callbackError.error(new Throwable(title + " " + message));
                return true;
            }
        };
        cmd.Packet = new ServerProtocol.t_ServerPacket();
        cmd.Packet.ServerCmd = 7778;
        // Gson serializes the error object by reflection, so its field names become the JSON keys.
        cmd.Packet.VarData = ByteBuffer.wrap(String2ByteArray(new Gson().toJson(errorInfo)));
        addToCommandQueue(cmd);
    }

    public void searchUser(String partialName, String clubId, int limit, SuccessCallback<List<FoundUser>> successCallback, ErrorCallback callbackError) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("PartialName", partialName);
            jo.put("LimitSearch", limit);
            jo.put("ClubID", clubId);
        } catch (JSONException e) {
            Logger.crit("JSONException: " + e.toString());
        }
        Command cmd = new Command();
        cmd.Callback = new CommandCallback() {
            @Override
            public void Succeeded(byte[] Data, int Length) {
                String jsonString = ByteArray2String(Data);
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    // optJSONArray returns null when Results is missing or not an array, so
                    // toString then throws and the catch reports it.
                    String json = jsonObject.optJSONArray("Results").toString();
                    List<FoundUser> list = new Gson().fromJson(json, new TypeToken<List<FoundUser>>(){}.getType());
                    successCallback.success(list);
                } catch (Throwable t) {
                    t.printStackTrace();
                    // This calls the adapter's own Failed with an empty title, so parse errors
                    // reach callbackError the same way server failures do.
                    Failed("", t.getMessage());
                }
            }

            @Override
            public boolean Failed(String title, String message) {
                callbackError.error(new Throwable(title + " " + message));
                return true;
            }
        };
        cmd.Packet = new ServerProtocol.t_ServerPacket();
        cmd.Packet.ServerCmd = 1012;
        cmd.Packet.VarData = ByteBuffer.wrap(String2ByteArray(jo.toString()));
        addToCommandQueue(cmd);
    }

    public void createTournament(String tournamentName, int gameType, int tables, SuccessCallback<JSONObject> successCallback, ErrorCallback callbackError) {
        JSONObject object = new JSONObject();
        try {
            object.put("Name", tournamentName);
            object.put("GameType", gameType);
            object.put("TablesCount", tables);
        } catch (JSONException e) {
            Logger.crit("JSONException: " + e.toString());
        }
        Command cmd = new Command();
        cmd.Callback = new CommandCallback() {
            @Override
            public void Succeeded(byte[] Data, int Length) {
                String jsonString = ByteArray2String(Data);
                try {
                    // The whole reply is passed on as a JSONObject; a reply that is not a JSON
                    // object goes to callbackError instead.
                    JSONObject jsonObject = new JSONObject(jsonString);
                    successCallback.success(jsonObject);
                } catch (Throwable t) {
                    t.printStackTrace();
                    Failed("", t.getMessage());
                }
            }

            @Override
            public boolean Failed(String title, String message) {
                callbackError.error(new Throwable(title + " " + message));
                return true;
            }
        };
        cmd.Packet = new ServerProtocol.t_ServerPacket();
        cmd.Packet.ServerCmd = 5000;
        cmd.Packet.VarData = ByteBuffer.wrap(String2ByteArray(object.toString()));
        addToCommandQueue(cmd);
    }
}
