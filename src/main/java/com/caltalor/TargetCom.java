/*
 * Byte-stream link used by ServerTargetController: Read hands back one chunk per call through a
 * DataHolder, WriteBulk sends a whole frame, and each reports a comstatus.
 */
package com.caltalor;

public interface TargetCom {
	interface ConnectionCallback {
        void onConnected(Boolean connected);
        void onDataReceived(byte[] in_data);
    }

    class DataHolder {
        /**
         * Filled by Read; null means no chunk is held.
         */
        byte Data[] = null;
    }

    enum comstatus {
		EMPTY,
		OK,
		LINEERROR,
		MISSINGLINEERROR,
		ADDRESSERROR,
		TIMEOUT,
		CRITLINEERROR, TARGET_DOWN
	}

	void SetAddress(String _Address);

	String GetAddress();

	comstatus Init(StringBuilder ErrBuilder, TargetCom.ConnectionCallback connectionCallback);

	comstatus Close(boolean i_IsForReconnect);

	comstatus Read(DataHolder i_currdata);

	comstatus WriteBulk(byte[] WriteBuffer, int len);

	void SetBlockingReadTimeout(int timeout_ms);

    boolean isClosed();

    boolean isError();

    boolean isConnected();

	boolean isReady();
}
