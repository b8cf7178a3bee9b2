/*
 * Implements TargetCom over a Bluetooth RFCOMM socket. Init resolves the adapter, validates the
 * stored MAC address and creates an insecure socket to the device, but does not connect it.
 * SocketReady makes the connection lazily on the first Read, WriteBulk, isConnected or isReady
 * call. Read polls the available byte count instead of blocking: it sleeps briefly and returns
 * EMPTY when nothing is waiting, and returns at most 16 KiB per call. Close closes the socket
 * whether or not a reconnect follows.
 */
package com.caltalor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;

import com.caltalor.logging.Logger;

import java.io.IOException;
import java.util.UUID;

public class TargetComBluetooth implements TargetCom {
    BluetoothAdapter m_BTAdapter = null;
    String m_BTMAC = new String();
    private BluetoothDevice m_BTDevice = null;
    private BluetoothSocket m_Socket = null;
    private final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private Context m_Context = null;

    /**
     * Upper bound on one Read chunk; a larger backlog is returned over several calls.
     */
    private final int m_MaxReadSize = 16 * 1024 * 1; //Max 16 kbyte receive buffer

    /**
     * The context is needed by Init to reach the Bluetooth system service, and BTMAC is validated
     * only in Init.
     */
    public TargetComBluetooth(Context i_context, String BTMAC) {
        m_Context = i_context;
        m_BTMAC = BTMAC;
    }

    @Override
    public void SetAddress(String _Address) {
        m_BTMAC = _Address;
    }

    @Override
    public String GetAddress() {
        return m_BTMAC;
    }

    @Override
    public boolean isConnected() {
        return SocketReady();
    }

    @Override
    public boolean isReady() {
        return SocketReady();
    }

    /**
     * Has no effect here: Read never blocks, so the caller's own deadline loop bounds the waiting.
     */
    @Override
    public void SetBlockingReadTimeout(int timeout_ms) {
        return;
    }

    /**
     * Returns false until Init has created both the device and the socket. If the socket is not
     * connected, it attempts a blocking connect; on failure it closes the socket and returns
     * false. Because isConnected and isReady both call this, querying either may itself start a
     * connection.
     */
    private boolean SocketReady() {
        if (m_BTDevice == null || m_Socket == null)
            return false;

        if (!m_Socket.isConnected()) {
            if (BluetoothAdapter.getDefaultAdapter().isDiscovering())
                Logger.crit("isDiscovering !");
            if (BluetoothAdapter.getDefaultAdapter().isDiscovering())
                Logger.crit("isDiscovering !");
            try {
                Logger.dev("Socket connect - start");
                m_Socket.connect();
                Logger.dev("Socket connect - succeeded");
            } catch (IOException connectException) {
                Logger.warn("Socket connect - failed: " + connectException.toString());
                try {
                    m_Socket.close();
                } catch (IOException closeException) {
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public comstatus Read(DataHolder i_currdata) {

        if (!SocketReady())
            return comstatus.LINEERROR;

        try {
            // available() lets Read return without blocking; when nothing is waiting it sleeps 5
            // ms so the caller's polling loop does not spin.
            int bytesavailable = m_Socket.getInputStream().available();
            if (bytesavailable == 0) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Logger.warn("InterruptedException");
                }
                return comstatus.EMPTY;
            }
            // Example: 20000 bytes available gives a 16384-byte chunk and leaves the rest for the
            // next call.
            int BufSize = bytesavailable > m_MaxReadSize ? m_MaxReadSize : bytesavailable;
            i_currdata.Data = new byte[BufSize];
            int recv_size = m_Socket.getInputStream().read(i_currdata.Data);
            // End of stream is reported as EMPTY, so the caller keeps polling until its deadline.
            if (recv_size == -1)
                return comstatus.EMPTY;
            // A short read is trimmed so that Data.length equals the bytes received, which the
            // caller uses to tell where the chunk ends.
            if (recv_size < i_currdata.Data.length) {
                Logger.warn("BUG! " + recv_size + " < " + i_currdata.Data.length);
                byte[] newarray = new byte[recv_size];
                System.arraycopy(i_currdata.Data, 0, newarray, 0, newarray.length);
                i_currdata.Data = newarray;
            }
        } catch (Exception e) {
            Logger.warn("Read failed: " + e.toString());
            return comstatus.LINEERROR;
        }
        return comstatus.OK;
    }


    @Override
    public comstatus WriteBulk(byte[] i_WriteBuffer, int len) {
        // Writes the first len bytes in one call; a failed lazy connect or an IOException gives
        // LINEERROR.
        if (!SocketReady())
            return comstatus.LINEERROR;
        try {
            m_Socket.getOutputStream().write(i_WriteBuffer, 0, len);
        } catch (IOException e) {
            Logger.warn("Write failed: " + e.toString());
            return comstatus.LINEERROR;
        }
        return comstatus.OK;
    }


    @Override
    public comstatus Init(StringBuilder ErrorMsg, TargetCom.ConnectionCallback connectionCallback) {

        // The adapter is looked up once and cached. API 18 and above go through BluetoothManager,
        // and older versions use the default adapter.
        if (m_BTAdapter == null) {
            if (m_Context == null) {
                Logger.crit("No Context");
                ErrorMsg.append("No Context");
                return comstatus.LINEERROR;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Initializes Bluetooth adapter.
                final BluetoothManager BTManager = (BluetoothManager) m_Context.getSystemService(Context.BLUETOOTH_SERVICE);
                if (BTManager != null) {
                    m_BTAdapter = BTManager.getAdapter();
                }
            } else {
                m_BTAdapter = BluetoothAdapter.getDefaultAdapter();
            }
        }
        if (m_BTAdapter == null) {
            Logger.crit("No BT");
            ErrorMsg.append("No Bluetooth adapter");
            return comstatus.LINEERROR;
        }
        if (!m_BTAdapter.isEnabled()) {
            Logger.warn("BT is disabled");
            ErrorMsg.append("Bluetooth disabled");
            return comstatus.LINEERROR;
        }
        // Rejects malformed addresses before getRemoteDevice, which throws
        // IllegalArgumentException for them; both paths append the same message.
        if (!BluetoothAdapter.checkBluetoothAddress(m_BTMAC)) {
            Logger.warn("BT MAC failed: " + m_BTMAC);
            ErrorMsg.append("Bluetooth address error");
            return comstatus.LINEERROR;
        }

        try {
            m_BTDevice = m_BTAdapter.getRemoteDevice(m_BTMAC);
        } catch (IllegalArgumentException Iae) {
            Logger.warn("IllegalArgumentException");
            m_BTDevice = null;
            ErrorMsg.append("Bluetooth address error");
            return comstatus.LINEERROR;
        }

        try {
            // Creating the socket opens no connection; SocketReady connects on first use.
            m_Socket = m_BTDevice.createInsecureRfcommSocketToServiceRecord(MY_UUID);
        } catch (Exception e) {
            Logger.exception(e);
            m_Socket = null;
            ErrorMsg.append("Bluetooth socket error");
            return comstatus.LINEERROR;
        }

        return comstatus.OK;
    }

    @Override
    public comstatus Close(boolean i_IsForReconnect) {
        // Closing with no socket, for example before Init, counts as success; i_IsForReconnect
        // does not change what happens here.
        if (m_Socket == null)
            return comstatus.OK;
        try {
            m_Socket.close();
        } catch (IOException e) {
            Logger.warn("Socket close failed: " + e.toString());
            return comstatus.LINEERROR;
        }
        return comstatus.OK;
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public boolean isError() {
        return false;
    }
}
