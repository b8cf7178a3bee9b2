/*
 * Implements the TargetCom byte link over a Bluetooth LE GATT connection, using one private
 * service whose data characteristic is written for sending and sends indications for receiving.
 * Init opens or reuses a GATT connection and sets state CONNECTINING; the GATT callbacks then run
 * service discovery, characteristic setup and the indication descriptor write, and after two timed
 * delays switch to READY and report onConnected(true). Outgoing bytes are queued in a TX ring
 * buffer and sent one characteristic write of at most 20 bytes at a time: StartWrite enters BUSY,
 * and each write completion returns to READY, which sends the next chunk. m_State is the shared
 * state for both paths, and m_Handler schedules the deferred writes, retries, delays and the busy
 * timeout. Any failure goes through OnError, which tears the connection down and keeps the status
 * for Read and WriteBulk to report.
 */
package com.caltalor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import com.caltalor.logging.Logger;

import java.util.UUID;

public class TargetComBluetoothLE implements TargetCom
{
	/**
	 * Lifecycle of the link: CLOSED at start and after Close, CONNECTINING from a started connect
	 * until setup completes, READY when idle, BUSY while one characteristic write is outstanding,
	 * and ERROR after OnError until the next Init.
	 */
	private enum State
	{
		CLOSED,
		BUSY,
		READY,
		ERROR,
		CONNECTINING
	}

	private static final UUID MLDP_PRIVATE_SERVICE = UUID.fromString("00035b03-58e6-07dd-021a-08123a000300");
	private static final UUID MLDP_DATA_PRIVATE_CHARACTERISTIC = UUID.fromString("00035b03-58e6-07dd-021a-08123a000301");
	/**
	 * Standard Client Characteristic Configuration descriptor, written in StartCharacteristicSetup
	 * to switch indications on.
	 */
	private static final UUID CHARACTERISTIC_NOTIFICATION_CONFIG =  UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private String m_BTMAC = new String();
	private BluetoothAdapter m_BTAdapter = null;
	private BluetoothDevice m_BTDevice = null;
	private BluetoothGatt m_BluetoothGatt = null;
	private BluetoothGattCharacteristic m_MDLP_Characteristic = null;
	private BluetoothGattDescriptor m_NotificationDescriptor = null;
	private Context m_Context = null;

	/**
	 * Milliseconds a write may stay BUSY before BusyTimeoutAction turns the link into ERROR.
	 */
	private int m_BusyTimeout = 25000;
	/**
	 * Start time of the current phase; it is reset at each step so the log lines can report how
	 * long that step took.
	 */
	private long m_Time = 0;
	private long m_GattThreadId = 0;
	/**
	 * Consecutive failed writeCharacteristic calls; StartWrite retries while the post-incremented
	 * count is below 4, so the fifth failure in a row ends in OnError.
	 */
	private int m_cntRetryWrite = 0;
	/**
	 * Chunk held back after a failed write; StartWrite sends it before taking new bytes from the
	 * TX buffer.
	 */
	private byte[] m_RetryData = null;

	/**
	 * Toggled on status 133 and used as the autoConnect argument only in the fallback connectGatt
	 * call.
	 */
	private boolean mbAutoConnect = true;

	/**
	 * A Handler made with no arguments runs its posts on the looper of the thread that built this
	 * object, so every delayed StartWrite and timeout runs there.
	 */
	Handler m_Handler = new Handler();

	private SimpleFIFO m_RxBuffer = new SimpleFIFO(10240);
	private SimpleFIFO m_TxBuffer = new SimpleFIFO(10240);
	private State m_State = State.CLOSED;
	private comstatus m_ErrorComStatus = comstatus.OK;

	/**
	 * Ring buffer shared between callers and the Handler thread, with each method locking on the
	 * buffer itself; equal read and write positions mean empty, so at most size-1 bytes are held.
	 */
	private class SimpleFIFO
	{
		private byte[] m_Buffer = null;
		private int m_ReadPos = 0;
		private int m_WritePos = 0;

		SimpleFIFO(int sz)
		{
			synchronized (this)
			{
				m_Buffer = new byte[sz];
				m_ReadPos = 0;
				m_WritePos = 0;
			}
		}

		boolean Write(byte[] data)
		{
			return Write(data, data.length);
		}

		/**
		 * Copies at most data.length bytes; when the write position catches up with the read
		 * position, the oldest byte is dropped and false is returned. Example with size 4 holding
		 * 3 bytes (read 0, write 3): writing one more wraps write to 0, read moves to 1, and Count
		 * stays 3.
		 */
		boolean Write(byte[] data, int len)
		{
			boolean error = false;

			if(len > data.length) len = data.length;

			synchronized (this)
			{
				for (int i = 0; i < len; i++)
				{
					m_Buffer[m_WritePos++] = data[i];
					if(m_WritePos >= m_Buffer.length) m_WritePos = 0;
					if(m_WritePos == m_ReadPos)
					{
						m_ReadPos++;
						if(m_ReadPos >= m_Buffer.length) m_ReadPos = 0;
						error = true;
					}
				}
			}

			if(error)
			{
				Logger.dev("Buffer wrap");
			}

			return (!error);
		}

		public boolean Empty()
		{
			synchronized (this)
			{
				return (m_WritePos == m_ReadPos);
			}
		}

		/**
		 * Returns -1 when empty, otherwise the next byte as an unsigned value from 0 to 255.
		 */
		public int Read()
		{
			byte data;

			synchronized (this)
			{
				if (m_WritePos == m_ReadPos)
				{
					return -1;
				}
				data = m_Buffer[m_ReadPos++];
				if (m_ReadPos >= m_Buffer.length) m_ReadPos = 0;
			}
			return (int)data & 0xff;
		}

		/**
		 * Clamps the request to Count, so an empty buffer yields a zero-length array; calling
		 * Count inside the lock works because Java monitors are reentrant.
		 */
		public byte[] Read(int sz)
		{
			synchronized (this)
			{
				int count = Count();
				if(sz > count) sz = count;

				byte[] data = new byte[sz];

				for(int i=0;i<sz;i++)
				{
					data[i] = m_Buffer[m_ReadPos++];
					if (m_ReadPos >= m_Buffer.length) m_ReadPos = 0;
				}
				return data;
			}
		}

		/**
		 * When the data wraps past the end, the free gap is subtracted from the size; for example
		 * size 10240, read 10000 and write 100 give 10240 - 9900 = 340 bytes.
		 */
		public int Count()
		{
			synchronized (this)
			{
				if (m_ReadPos <= m_WritePos)
				{
					return m_WritePos - m_ReadPos;
				} else
				{
					return m_Buffer.length - (m_ReadPos - m_WritePos);
				}
			}
		}

		/**
		 * Discards all held bytes by resetting both positions.
		 */
		public void Flush()
		{
			synchronized (this)
			{
				m_ReadPos = 0;
				m_WritePos = 0;
			}
		}
	}

	/**
	 * Larger than the RX buffer, so one Read call returns everything that is buffered.
	 */
	private final int m_MaxReadSize = 16384;

	/*
		TargetCom Interface
	 */

	TargetCom.ConnectionCallback mCallback;

	/**
	 * Only stores the context and address; no Bluetooth work happens until Init.
	 */
	public TargetComBluetoothLE(Context context, String BluetoothMac)
	{
		m_Context = context;
		m_BTMAC = BluetoothMac;
	}

	@Override
	public void SetAddress(String address)
	{
		m_BTMAC = address;
	}

	@Override
	public String GetAddress()
	{
		return m_BTMAC;
	}

	/**
	 * Waits in 5 ms steps while a write is in flight, then returns the stored error status in
	 * ERROR, LINEERROR in CLOSED or CONNECTINING, EMPTY when nothing is buffered, or all buffered
	 * bytes in target.Data.
	 */
	@Override
	public comstatus Read(DataHolder target)
	{
		State state = getState();

		while(state == State.BUSY)
		{
			try { Thread.sleep(5); } catch (InterruptedException e){ Logger.warn("InterruptedException"); }
			state = getState();
		}

		if(state == State.ERROR) return m_ErrorComStatus;
		if(state != State.READY) return comstatus.LINEERROR;

		if(m_RxBuffer.Empty()) return comstatus.EMPTY;

		target.Data = m_RxBuffer.Read(m_MaxReadSize);

		return comstatus.OK;
    }

	@Override
	public void SetBlockingReadTimeout(int msec)
	{

	}

	/**
	 * Accepts data in CONNECTINING, READY and BUSY, and returns OK even if queuing overwrote older
	 * bytes. Sending is left to a StartWrite posted 100 ms later; while CONNECTINING that call
	 * returns at once, and the queue is drained by OnReady when setup reaches READY.
	 */
	@Override
	public comstatus WriteBulk(byte[] writedata, int len)
	{
		State state = getState();
		if(state == State.CLOSED) return comstatus.LINEERROR;
		if(state == State.ERROR) return m_ErrorComStatus;

		// The queued bytes are later sent in 20-byte chunks; for example 45 bytes go out as 20, 20
		// and 5, each chunk waiting for the previous write to complete.
		m_TxBuffer.Write(writedata, len);

		m_Handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				StartWrite();
			}
		}, 100);

        return comstatus.OK;
	}

	/**
	 * OK means a connection attempt was started or was already running; the final result comes
	 * later through the callback. Every failure path appends a reason to errortext, calls
	 * onConnected(false) and returns LINEERROR.
	 */
	@Override
	public comstatus Init(StringBuilder errortext, TargetCom.ConnectionCallback callback)
	{
		mCallback = callback;

		if(mCallback == null)
		{
			Logger.crit("CALLBACK NULL");
			// No-op callback, so the later onConnected and onDataReceived calls need no null
			// checks.
			mCallback = new ConnectionCallback() {
				@Override
				public void onConnected(Boolean connected) {

				}

				@Override
				public void onDataReceived(byte[] data) {

				}
			};
		}

		if(getState() == State.CONNECTINING)
		{
			Logger.warn("CONNECTINING");
			// A connect is already in progress; null tells the caller the result will follow
			// through that earlier attempt.
			mCallback.onConnected(null);
			return comstatus.OK;
		}

		if(getState() != State.CLOSED)
		{
			Close(true);
		}

		// ReConnect reuses a held GATT object for the same address and, if it starts connecting,
		// skips the whole adapter and device lookup below.
		if(ReConnect())
		{
			Logger.warn("ReConnected");
			mCallback.onConnected(true);
			return comstatus.OK;
		}

        if (m_Context == null)
        {
            Logger.crit("No Context");
            errortext.append("No Context");
            mCallback.onConnected(false);
            return comstatus.LINEERROR;
        }

		int apilevel = Build.VERSION.SDK_INT;
		if (apilevel < 18)
			m_BTAdapter = BluetoothAdapter.getDefaultAdapter();
		else
		{
			BluetoothManager btManager = (BluetoothManager) m_Context.getSystemService(Context.BLUETOOTH_SERVICE);
			if (btManager != null)
				m_BTAdapter = btManager.getAdapter();
		}
		if (m_BTAdapter == null)
		{
			Logger.crit("No BT adapter");
			errortext.append("No Bluetooth adapter");
			mCallback.onConnected(false);
			return comstatus.LINEERROR;
		}

		if (!m_BTAdapter.isEnabled())
		{
			Logger.warn("BT is disabled");
			errortext.append("Bluetooth disabled");
			mCallback.onConnected(false);
			// Asks the system to turn Bluetooth on but still returns an error, so the caller has
			// to call Init again once the adapter is up.
			m_BTAdapter.enable();
			return comstatus.LINEERROR;
		}

		if (! BluetoothAdapter.checkBluetoothAddress(m_BTMAC))
		{
			Logger.warn("BT MAC failed: " + m_BTMAC);
			errortext.append("Bluetooth address error");
			mCallback.onConnected(false);
			return comstatus.LINEERROR;
		}

		try
		{
            m_BTDevice = m_BTAdapter.getRemoteDevice(m_BTMAC);
        }
        catch (java.lang.IllegalArgumentException iae)
        {
            Logger.warn("IllegalArgumentException");
            m_BTDevice = null;
        }
        // Adapter and device are cleared right after use; from here on only the GATT object is
        // kept.
        m_BTAdapter = null;
        if (m_BTDevice == null)
        {
            errortext.append("Bluetooth address error");
            mCallback.onConnected(false);
            return comstatus.LINEERROR;
        }

        try
        {
            Thread.sleep(1000);

            // The TRANSPORT_LE overload forces an LE link; if that method is missing, the
            // NoSuchMethodError handler falls back to the older overload.
            m_BluetoothGatt = m_BTDevice.connectGatt(m_Context, false, m_GattCallback, BluetoothDevice.TRANSPORT_LE);
        }
        catch (java.lang.IllegalArgumentException e)
        {
            Logger.warn( "connectGatt failed");
            m_BluetoothGatt = null;
        } catch (InterruptedException e)
        {
            e.printStackTrace();
        } catch ( java.lang.NoSuchMethodError nsme)
        {
            // Older platforms without the transport parameter
            m_BluetoothGatt = m_BTDevice.connectGatt(m_Context, mbAutoConnect, m_GattCallback);
        } catch (java.lang.NullPointerException npe)
        {
            errortext.append("FATAL ERROR");
            mCallback.onConnected(false);
            return comstatus.LINEERROR;
        }
        if(m_BluetoothGatt != null &&  Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
			m_BluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

        m_BTDevice = null;

	    if (m_BluetoothGatt == null)
	    {
	        errortext.append("Bluetooth Gatt connect error");
	        mCallback.onConnected(false);
		    return comstatus.LINEERROR;
	    }

		// Bytes left over from an earlier connection are dropped before the new link is used.
		m_RxBuffer.Flush();
		m_TxBuffer.Flush();

		m_Time = SystemClock.elapsedRealtime();
		setState(State.CONNECTINING);

	    return comstatus.OK;
	}

	@Override
	public boolean isConnected() 
	{  
		// True only in READY and BUSY.
		return (m_State != State.CLOSED && m_State != State.CONNECTINING && m_State != State.ERROR);
	}

	@Override
	public boolean isClosed() 
	{  
		return (m_State == State.CLOSED);
	}

	@Override
	public boolean isReady() 
	{  
		return (m_State == State.READY);
	}

	@Override
	public boolean isError() 
	{  
		return (m_State == State.ERROR);
	}

	/**
	 * Switching to CLOSED and clearing the queues and retry chunk first means any StartWrite
	 * already posted to the Handler finds nothing to send and returns.
	 */
	@Override
	public comstatus Close(boolean force)
	{
		setState(State.CLOSED);
		m_RxBuffer.Flush();
		m_TxBuffer.Flush();
		m_RetryData = null;

        try
        {
            if(m_BluetoothGatt != null) m_BluetoothGatt.disconnect();
            if(m_BluetoothGatt != null) m_BluetoothGatt.close();
            m_BluetoothGatt = null;
            m_MDLP_Characteristic = null;
            m_NotificationDescriptor = null;
        }
        catch (Exception e)
        {
            Logger.exception(e);
        }
		
	    return comstatus.OK;
	}

	/*
		BLE
	 */
	private boolean ReConnect()
	{
		try
		{
			if(m_BluetoothGatt == null) return false;

			if (!m_BluetoothGatt.getDevice().getAddress().equals(m_BTMAC))
			{
				Logger.warn("New device");
				m_BluetoothGatt.disconnect();
				m_BluetoothGatt.close();
				m_BluetoothGatt = null;
				return false;
			}

			Logger.info("Reconnect " + m_BluetoothGatt.getDevice().getAddress());

			m_RxBuffer.Flush();
			m_TxBuffer.Flush();

			if (!m_BluetoothGatt.connect())
			{
				Logger.warn("Gatt reconnect failed");
				m_BluetoothGatt.disconnect();
				m_BluetoothGatt.close();
				m_BluetoothGatt = null;
				return false;
			}

			m_Time = SystemClock.elapsedRealtime();
			setState(State.CONNECTINING);

			return true;
		}
		catch(Exception e)
		{
			Logger.exception(e);
			return false;
		}
	}


	/**
	 * Reads the state under the instance lock so threads see the latest value.
	 */
	private State getState()
	{
		synchronized(this)
		{
			synchronized (this)
			{
				return m_State;
			}
		}
	}

	/**
	 * Runs on each switch into READY, both after a write completes and when setup finishes, so
	 * queued data starts moving without another WriteBulk.
	 */
	private void OnReady()
	{
		m_Handler.removeCallbacks(BusyTimeoutAction);
		if(!m_TxBuffer.Empty()) StartWrite();
	}

	/**
	 * Acts only if the state is still BUSY when it fires; if the state has since changed, the
	 * stale post does nothing.
	 */
	final private Runnable BusyTimeoutAction = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				if(getState() == State.BUSY)
				{
					Logger.dev("Busy Timeout");
					OnError();
				}
			}
			catch (Exception e)
			{
				Logger.exception(e);
			}
		}
	};

	private void OnBusy()
	{
		m_Handler.postDelayed(BusyTimeoutAction, m_BusyTimeout);
	}

	/**
	 * Sends the next chunk and is posted again in 10 ms steps while a write is outstanding, so
	 * only one characteristic write is ever in flight. The method is synchronized on the instance,
	 * the same lock getState and setState use.
	 */
	private synchronized void StartWrite()
	{
		if(getState() == State.BUSY)
		{
			m_Handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					StartWrite();
				}
			}, 10);

			return;
		}

		if(getState() == State.CONNECTINING) return;

		if(m_TxBuffer.Empty() && m_RetryData == null) return;

		if(m_BluetoothGatt == null || m_MDLP_Characteristic == null)
		{
			Logger.warn("Err");
			OnError();
			return;
		}

		// Either the held retry chunk or up to 20 new bytes; a read from an empty TX buffer with
		// no retry chunk cannot happen because of the earlier check.
		byte[] data = (m_RetryData != null) ? m_RetryData : m_TxBuffer.Read(20);
		m_RetryData = null;
		m_MDLP_Characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		if(!m_MDLP_Characteristic.setValue(data))
		{
			Logger.warn("setValue failed");
			OnError();
			return;
		}

		// BUSY is set before the write, so the completion callback finds BUSY and moves back to
		// READY.
		setState(State.BUSY);

        m_Time = SystemClock.elapsedRealtime();
		boolean res = m_BluetoothGatt.writeCharacteristic(m_MDLP_Characteristic);

		if(!res)
		{
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                m_BluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

            if(m_cntRetryWrite++ < 4)
			{
				Logger.warn("writeCharacteristic failed: retry -> " + m_cntRetryWrite);
				m_RetryData = data;
				m_Handler.removeCallbacks(BusyTimeoutAction);
				// Assigns the state directly rather than through setState, because entering READY
				// that way would call OnReady and retry at once instead of after 100 ms.
				m_State = State.READY;
                m_Handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        StartWrite();
                    }
                }, 100);
                return;
			}


            m_cntRetryWrite = 0;
			Logger.warn("writeCharacteristic failed");
			OnError();
			return;
		}

		// A successful write clears the failure count, so the retry limit applies only to failures
		// in a row.
		m_cntRetryWrite = 0;
	}

	private void OnError()
	{
		OnError(comstatus.LINEERROR);
	}

	/**
	 * Stores the status that Read and WriteBulk return while in ERROR, then closes the GATT object
	 * and discards all pending data.
	 */
	private void OnError(comstatus error)
	{
		m_ErrorComStatus = error;
		setState(State.ERROR);
		if(m_BluetoothGatt != null)
		{
			m_BluetoothGatt.disconnect();
			m_BluetoothGatt.close();
			m_BluetoothGatt = null;
		}
		m_RxBuffer.Flush();
		m_TxBuffer.Flush();
		m_RetryData = null;
	}

	/**
	 * Does nothing when the state is unchanged, so OnReady and OnBusy fire only on real
	 * transitions; they run after the lock is released, on the caller's thread.
	 */
	private void setState(State newState)
	{
		if(newState == m_State) return;

		synchronized(this)
		{
            m_State = newState;
		}

        if(m_State == State.READY) OnReady();
        else if(m_State == State.BUSY) OnBusy();
	}

	/**
	 * Incoming bytes go straight to the callback; if the characteristic has already been cleared,
	 * the link is put into ERROR instead.
	 */
	private void OnDataReceived(byte[] indata)
	{
		if(m_MDLP_Characteristic == null)
		{
			OnError();
			return;
		}

		if(mCallback != null)
			mCallback.onDataReceived(indata);
	}

	/**
	 * Each callback compares the GATT object and characteristic by identity, so events from an
	 * older connection are ignored.
	 */
	private final BluetoothGattCallback m_GattCallback = new BluetoothGattCallback()
	{
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
		{
			byte[] indata = characteristic.getValue();

			if(gatt != m_BluetoothGatt)
			{
				Logger.warn( "Wrong gatt!");
				return;
			}

			if(characteristic != m_MDLP_Characteristic)
			{
				Logger.warn( "Wrong characteristic!");
				return;
			}

			OnDataReceived(indata);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			Logger.dev("onCharacteristicRead");
		}

		// Any status except GATT_SUCCESS is logged, but only 0x85 (133) is treated as failure. In
		// BUSY it goes to the else branch and calls OnError; a completion outside BUSY is also an
		// error, unless it arrives during CONNECTINING.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
		{
			if(status != BluetoothGatt.GATT_SUCCESS)
			{
				Logger.warn( "BluetoothGattCharacteristic: " + status);
			}

			if(gatt != m_BluetoothGatt)
			{
				Logger.warn( "Wrong gatt!");
				return;
			}

			if(characteristic != m_MDLP_Characteristic)
			{
				Logger.warn( "Wrong characteristic!");
				return;
			}

			if (getState() == State.BUSY && status != 0x85)
			{
				setState(State.READY);
			} else if (getState() != State.CONNECTINING)
			{
				Logger.warn( "Write done, not busy!  " + getState().toString());
				OnError();
			}
		}

		// A GATT mismatch is only logged and processing continues. Status 133 also flips
		// mbAutoConnect so the fallback connect path tries the other mode next time.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
		{
			Logger.dev("onConnectionStateChange");

			if(gatt != m_BluetoothGatt && m_BluetoothGatt != null)
			{
				Logger.warn("Wrong gatt!");
			}

			if(status != BluetoothGatt.GATT_SUCCESS)
			{
				Logger.warn( "Connect/disconnect failed: " + status + " (state: " + newState + ")");
				if(status == 133)
				{
					mbAutoConnect = !mbAutoConnect;
					OnError(comstatus.CRITLINEERROR);
				}
				else
				{
					OnError(comstatus.LINEERROR);
				}
				return;
			}

			if (newState == BluetoothProfile.STATE_CONNECTED)
			{
				Logger.dev("(GP) Gatt connected (" + (SystemClock.elapsedRealtime() - m_Time) + "ms), start service discover...");
				m_Time = SystemClock.elapsedRealtime();
				if(m_BluetoothGatt != null)
				{
					if(!m_BluetoothGatt.discoverServices())
					{
						Logger.warn("discoverServices failed");
						OnError();
					}
				}
			}
			else if(newState == BluetoothProfile.STATE_DISCONNECTED)
			{
				Logger.dev( "(GP) Gatt disconnected - " + (gatt != null?gatt.getDevice().getAddress():""));

				// After OnError has already dropped the GATT object, the GATT object handed to the
				// callback is disconnected here as well.
				if(m_BluetoothGatt == null)
				{
					gatt.disconnect();
					Close(false);
				}
				else Close(true);
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			Logger.dev("onDescriptorRead");
		}

		// Last setup step. After 500 ms a high connection priority is requested, and 400 ms later
		// the link becomes READY and onConnected(true) is sent, about 900 ms after this callback.
		// If the state left CONNECTINING in between, nothing is reported.
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
		{
			if(gatt != m_BluetoothGatt || descriptor != m_NotificationDescriptor)
			{
				Logger.warn("Err!");
				return;
			}

			Logger.dev("Descriptor write done in " + (SystemClock.elapsedRealtime() - m_Time) + "ms");
			if(status != BluetoothGatt.GATT_SUCCESS)
			{
				Logger.warn( "Descriptor write failed: " + status);
				if(status == 133)
				{
					mbAutoConnect = !mbAutoConnect;
					OnError(comstatus.CRITLINEERROR);
				}
				else
				{
					OnError(comstatus.LINEERROR);
				}
				return;
			}

            m_Handler.postDelayed( new Runnable()
            {
                @Override
                public void run()
                {
                    Logger.info( "------ READY ------");

	                if(m_BluetoothGatt != null &&  Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
	                {
		                try
		                {
			                m_BluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
		                }
		                catch (Exception e)
		                {
			                Logger.exception(e);
		                }
	                }

                    m_Handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(getState() != State.CONNECTINING) return;
                            setState(State.READY);
                            if(mCallback != null) mCallback.onConnected(true);
                        }
                    }, 400);
                }
            }, 500);

		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
		{
			Logger.dev("onReadRemoteRssi");
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status)
		{
			Logger.dev("onReliableWriteCompleted");
		}

		// A successful discovery leads straight to the characteristic setup.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status)
		{
			Logger.dev("onServicesDiscovered");
			if(gatt != m_BluetoothGatt)
			{
				Logger.warn( "(GP) Wrong gatt!");
				return;
			}

			if(status == BluetoothGatt.GATT_SUCCESS)
			{
				Logger.dev("(GP) Services discover done (" + (SystemClock.elapsedRealtime()-m_Time) + "ms), start characteristic setup");
				m_Time = SystemClock.elapsedRealtime();
				StartCharacteristicSetup();
			}
			else
			{
				Logger.warn( "(GP) Services discover failed: " + status);
				OnError();
				return;
			}
		}
	};

	/**
	 * Looks up the private service and data characteristic, requires both write and indicate
	 * properties, enables local notification and writes the indication value to the configuration
	 * descriptor; onDescriptorWrite continues the chain. Any missing piece or failed call ends in
	 * OnError with LINEERROR.
	 */
	private void StartCharacteristicSetup()
	{
		if(m_BluetoothGatt == null)
		{
			Logger.warn( "No Bt Gatt");
			OnError();
			return;
		}

		BluetoothGattService MLDP_private_service = m_BluetoothGatt.getService(MLDP_PRIVATE_SERVICE);

		if(MLDP_private_service == null)
		{
			Logger.warn( "No MLDP Service");
			OnError();
			return;
		}

		m_MDLP_Characteristic = MLDP_private_service.getCharacteristic(MLDP_DATA_PRIVATE_CHARACTERISTIC);

		if(m_MDLP_Characteristic == null)
		{
			Logger.warn( "No MLDP Data Characteristic");
			OnError();
			return;
		}

		int props = m_MDLP_Characteristic.getProperties();

		// Check if write property is supported
		int required = BluetoothGattCharacteristic.PROPERTY_WRITE;
		if ((props & required) > 0 )
		{
			m_MDLP_Characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
		}
		else
		{
			Logger.warn( "No PROPERTY_WRITE");
			OnError();
			return;
		}

		// Check if indicate property is supported
		required = BluetoothGattCharacteristic.PROPERTY_INDICATE;
		if ((props & required) == 0)
		{
			Logger.warn( "No PROPERTY_INDICATE");
			OnError();
			return;
		}

		// Enable notification for property
		if (! m_BluetoothGatt.setCharacteristicNotification(m_MDLP_Characteristic, true))
		{
			Logger.warn( "setCharacteristicNotification failed");
			OnError();
			return;
		}

		// Find notification descriptor on property
		m_NotificationDescriptor = m_MDLP_Characteristic.getDescriptor(CHARACTERISTIC_NOTIFICATION_CONFIG);
		if(m_NotificationDescriptor == null)
		{
			Logger.warn( "No notification descriptor");
			OnError();
			return;
		}

		if(!m_NotificationDescriptor.setValue( BluetoothGattDescriptor.ENABLE_INDICATION_VALUE))
		{
			Logger.warn( "Setting descriptor value failed");
			OnError();
			return;
		}

		if(!m_BluetoothGatt.writeDescriptor(m_NotificationDescriptor))
		{
			Logger.warn( "writeDescriptor failed");
			OnError();
			return;
		}
	}

}
