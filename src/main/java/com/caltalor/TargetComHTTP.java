/*
 * Carries one request/response exchange with an HTTP server per Read. WriteBulk stages the
 * outgoing bytes, and Read checks the device network, sends those bytes as the request body and
 * returns the whole response body. No connection is kept between calls: each exchange opens and
 * disconnects its own HttpURLConnection, so the state queries return constants. A flag taken from
 * response statuses lets Read tell a line error from a server that is down.
 */
package com.caltalor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.webkit.URLUtil;

import com.caltalor.logging.Logger;
import com.caltalor.utilities.ConnectivityHelper;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class TargetComHTTP implements TargetCom {

    private String m_URL = new String();
    private Context m_Context = null;
    /**
     * Both timeouts are in milliseconds (20 s to connect, 30 s per read by default) and are
     * applied to each new connection in Execute.
     */
    private int m_ConnectionTimeout = 20000;
    private int m_ReadTimeout = 30000;
    /**
     * Starts false, becomes true on a 200 response, and becomes false again only on a 500. Other
     * error statuses and exceptions leave it as it was, so Read's choice of error depends on
     * earlier exchanges.
     */
    private boolean mIsServerOk = false;

    /**
     * Request body staged by WriteBulk. It must be set before Read, since Execute reads its length
     * while configuring the connection.
     */
    private byte[] m_Data_out;
    private ByteArrayOutputStream m_Data_in_buffer;
    /**
     * Duration in milliseconds of the last Execute, measured on the elapsed-realtime clock so
     * wall-clock changes do not affect it.
     */
    private long m_LastPacketTime;

    public TargetComHTTP(Context context,String url)
    {
        m_Data_in_buffer = null;
        m_Data_out = null;
        m_LastPacketTime = 0;
        m_Context = context;
        m_URL = url;
    }

    public void SetConnectTimeout(int millisec)
    {
        m_ConnectionTimeout = millisec;
    }

    public void SetBlockingReadTimeout(int millisec)
    {
        m_ReadTimeout = millisec;
    }

    public void SetAddress(String address)
    {
        m_URL = address;
    }

    public String GetAddress()
    {
        return m_URL;
    }

    /**
     * A failed exchange gives TARGET_DOWN while the flag is false (including the first exchange)
     * and LINEERROR once a 200 has been seen. No network gives MISSINGLINEERROR, and an empty 200
     * body also gives LINEERROR.
     */
    public comstatus Read(DataHolder Data)
    {
        if(!ConnectionAvailable())
            return comstatus.MISSINGLINEERROR;

        if(!Execute())
        {
            if(isServerOk() == true)
                return comstatus.LINEERROR;
            else
                return comstatus.TARGET_DOWN;
        }

        if(m_Data_in_buffer == null)
            return comstatus.LINEERROR;
        if(m_Data_in_buffer.size() == 0 )
            return comstatus.LINEERROR;

        Data.Data = m_Data_in_buffer.toByteArray();

        return comstatus.OK;
    }

    /**
     * Only stages data; nothing is sent until Read. If size equals the array length, the caller's
     * array is kept by reference. Otherwise the first size bytes are copied: a 100-byte array with
     * size 40 gives a 40-byte body, and a size beyond the array makes arraycopy throw.
     */
    public TargetCom.comstatus WriteBulk(byte [] bytes, int size)
    {
        if(!ConnectionAvailable())
            return comstatus.MISSINGLINEERROR;

        if( bytes.length == size )
            m_Data_out = bytes;
        else
        {
            m_Data_out = new byte[size];
            System.arraycopy(bytes, 0, m_Data_out, 0, size);
        }
        return comstatus.OK;
    }


    public comstatus Init(StringBuilder ConnectString, ConnectionCallback callback)
    {
        if(URLUtil.isHttpUrl(m_URL) == false)
        {
            Logger.warn("Server address invalid");
            ConnectString.append("Server address invalid");
            return comstatus.ADDRESSERROR;
        }
        return comstatus.OK;
    }

    /**
     * close()
     * Clears the buffers
     *
     * @return comstatus.OK
     */
    public comstatus Close(boolean force)
    {
        m_Data_in_buffer = null;
        m_Data_out = null;
        return comstatus.OK;
    }

    /**
     * A null array throws inside the try, and the exception is logged and turned into an empty
     * string.
     */
    public static String ByteArray2String(byte [] buf)
    {
        try
        {
            String str = new String( buf, 0, buf.length, Charset.forName("UTF-8") );
            return str;
        }
        catch(Exception e)
        {
            Logger.crit("Exception: " + e.toString());
            return "";
        }
    }

    /**
     * A null string likewise ends in the catch and yields an empty array.
     */
    public static byte[] String2ByteArray(String str)
    {
        try
        {
            byte[] barr = str.getBytes(Charset.forName("UTF-8"));
            return barr;
        }
        catch(Exception e)
        {
            Logger.crit("Exception: " + e.toString());
            return new byte[0];
        }
    }

    private boolean isServerOk()
    {
        return mIsServerOk;
    }


    /**
     * Returns true only when a 200 arrives and its body is read to the end into a new input
     * buffer. A non-200 status leaves the previous input buffer untouched.
     */
    private boolean Execute()
    {
        boolean Errorstate = false;
        HttpURLConnection connection = null;
        long startTime = SystemClock.elapsedRealtime();
        try
        {
            connection = (HttpURLConnection)new URL(m_URL).openConnection();
            // Redirects are not followed, so a 3xx answer reaches the status check and counts as a
            // failure.
            connection.setInstanceFollowRedirects( false );
            // Fixed-length streaming sends the body without buffering it in the connection, and
            // exactly this many bytes must then be written.
            connection.setFixedLengthStreamingMode(m_Data_out.length);
            connection.setConnectTimeout(m_ConnectionTimeout);
            connection.setReadTimeout(m_ReadTimeout);

            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("Content-Length", Integer.toString(m_Data_out.length));
            // Identity encoding asks for an uncompressed body, so the stored bytes are the raw
            // payload.
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setUseCaches(false);
            connection.setDoInput( true );
            connection.setDoOutput(true);

            if(m_Data_out != null)
            {
                connection.getOutputStream().write(m_Data_out, 0, m_Data_out.length);
            }

            int statuscode = connection.getResponseCode();
            if (statuscode != HttpURLConnection.HTTP_OK) {
                Logger.warn("HTTP STATUS: " + statuscode );
                if( statuscode == HttpURLConnection.HTTP_INTERNAL_ERROR)
                {
                    mIsServerOk = false;
                }
                Errorstate = true;
            }
            else
            {
                mIsServerOk = true;
                m_Data_in_buffer = new ByteArrayOutputStream();
                // The buffer for storing some of the data
                final byte[] buffer = new byte[1024];
                // read returns -1 at end of stream, and a chunk may be shorter than 1024 bytes, so
                // only n bytes are copied each time.
                for ( int n;(n=connection.getInputStream().read(buffer,0,buffer.length)) != -1; )
                {
                    m_Data_in_buffer.write(buffer,0,n);
                }

                m_Data_in_buffer.flush();
            }
        }
        catch(Exception e)
        {
            Logger.warn("HTTP failed: " + e.toString());
            Errorstate = true;
        }

        // Runs on success and failure alike because the catch block does not return.
        if(connection != null) {
            connection.disconnect();
        }
        m_LastPacketTime = SystemClock.elapsedRealtime() - startTime;

        return !Errorstate;
    }



    public boolean isNetworkConnected() {
        return ConnectivityHelper.isConnected(m_Context);
    }


    /**
     * Returns false when there is no context or the helper throws; otherwise it returns the
     * helper's answer.
     */
    public boolean ConnectionAvailable()
    {
        boolean bAvailable = false;
        try
        {
            if(m_Context == null)
            {
                Logger.warn("No context");
                return false;
            }
            bAvailable = isNetworkConnected();
        }
        catch (Exception e)
        {
            Logger.warn("ConnectionAvailable failed: " + e.toString());
        }

        return bAvailable;
    }

    /**
     * Constant answers, since no connection is held between exchanges.
     */
    public boolean isClosed()
    {
        return false;
    }
    public boolean isConnected()
    {
        return true;
    }
    public boolean isReady()
    {
        return true;
    }
    public boolean isError()
    {
        return false;
    }

    /**
     * Returns NO_CONNECTION when no network is connected. On Wi-Fi it returns a comma-separated
     * line of SSID, frequency, RSSI, link speed and MAC; for other network types it returns the
     * NetworkInfo text. ERROR-A means a missing context and ERROR-B any exception.
     */
    public String GetConnectionInfo()
    {
        String sInfo = "";
        try
        {
            if(m_Context == null)
            {
                Logger.warn("No context");
                return "ERROR-A";
            }

            ConnectivityManager cm = (ConnectivityManager) m_Context.getSystemService( Context.CONNECTIVITY_SERVICE );

            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected())
            {
                sInfo = "NO_CONNECTION";
            }
            else
            {
                if (info.getType() == ConnectivityManager.TYPE_WIFI)
                {
                    WifiManager wm = (WifiManager) m_Context.getSystemService( Context.WIFI_SERVICE );
                    WifiInfo winfo = wm.getConnectionInfo();

                    sInfo += "WIFI,";
                    sInfo += winfo.getSSID() + ",";
                    sInfo += getFrequencySafely(winfo) + ",";
                    sInfo += winfo.getRssi() + ",";
                    sInfo += winfo.getLinkSpeed() + ",";
                    sInfo += winfo.getMacAddress();
                }
                else
                {
                    sInfo = info.toString();
                }
            }
        }
        catch (Exception e)
        {
            Logger.warn("ConnectionAvailable failed: " + e.toString());
            return "ERROR-B";
        }

        return sInfo;
    }

    /**
     * Frequency needs API 21 (Lollipop). Older devices, or any throwable, give -1.
     */
    private int getFrequencySafely(WifiInfo winfo)
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                return winfo.getFrequency();
            }
        }
        catch(Throwable e)
        {
            // frequency is not available, fall through to -1
        }
        return -1;
    }
}
