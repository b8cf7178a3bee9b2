/*
 * Binds the app to SpinnerService and passes connection changes on to listeners. BindService asks
 * the application context to bind with this object as the connection, and the system later calls
 * onServiceConnected. That method unwraps the binder, registers the stored event callback and
 * notifies the change callback and each connected callback with true. onServiceDisconnected clears
 * the service and notifies the same listeners with false. mIsBound tracks the bind request and
 * mBoundService the live link; IsServiceConnected needs both.
 */
package com.caltalor.SpinnerApp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.caltalor.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class SpinnerServiceConnection implements ServiceConnection {
	public SpinnerService mBoundService = null;
	private SpinnerService.EventCallback m_EventCallback = null;

	private ChangeCallback m_ChangeCallback = null;

	private boolean mIsBound = false;

	private List<ConnectedCallback> connectedCallbacks = new ArrayList<>();

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		Logger.dev("onServiceConnected");
		// The cast assumes the binder is a SpinnerService.LocalBinder; any other binder type
		// throws ClassCastException here.
		mBoundService = ((SpinnerService.LocalBinder) service).getService();
		if (m_EventCallback != null) {
			// This covers an event callback stored before the connection existed, since
			// SetEventCallBack registers directly only when already connected.
			mBoundService.RegisterEventCallback(m_EventCallback);
		}
		if (m_ChangeCallback != null) {
			m_ChangeCallback.OnConnectionChange();
		}
		// A copy, because a callback may remove itself while being called.
		for(ConnectedCallback callback : new ArrayList<>(connectedCallbacks) ){
			callback.connected(true);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		Logger.crit("onServiceDisconnected");
		mBoundService = null;
		if (m_ChangeCallback != null) {
			m_ChangeCallback.OnConnectionChange();
		}
		// A copy, because a callback may remove itself while being called.
		for(ConnectedCallback callback : new ArrayList<>(connectedCallbacks) ){
			callback.connected(false);
		}
	}

	public boolean BindService(Context ctx) {
		Logger.dev("BindService");
		if (ctx instanceof Activity) {
			SpinnerApp.get().activity = (Activity) ctx;
		}
		// Binding goes through the application context, so the same context must be used by
		// UnbindService, which also calls getApplicationContext.
		if (ctx.getApplicationContext().bindService(new Intent(ctx, SpinnerService.class), this, Context.BIND_ABOVE_CLIENT)) {
			mIsBound = true;
		} else {
			mIsBound = false;
			Logger.warn("bindService failed");
		}
		return mIsBound;
	}

	public void UnbindService(Context ctx) {
		Logger.dev("UnbindService");
		// m_EventCallback stays stored, so a later bind registers it again in onServiceConnected.
		if (mBoundService != null && m_EventCallback != null) {
			mBoundService.UnregisterEventCallback(m_EventCallback);
		}
		if (mIsBound) {
			ctx.getApplicationContext().unbindService(this);
			mIsBound = false;
		}
	}

	/**
	 * Returns a direct link to the service, Note that this should only be
	 * called AFTER the onServiceConnected is called!
	 *
	 * @return The bound service or null if the service hasn't been bound/started
	 */
	public SpinnerService GetService() {
		if (!IsServiceConnected()) {
			// Logs one frame of the current stack to locate the call site; the method still
			// returns, possibly null.
			Logger.warn("Service not connected!" + "{" + Thread.currentThread().getStackTrace()[4] + "}");
		}
		return mBoundService;
	}

	/**
	 * True when the service is bound and its connection has been established.
	 */
	public boolean IsServiceConnected() {
		if (!mIsBound) {
			return false;
		}
		return mBoundService != null;
	}

	public void SetEventCallBack(SpinnerService.EventCallback eventCallback) {
		// Registers only when no callback was stored before; replacing one while connected just
		// stores it until the next connection.
		if (m_EventCallback == null && IsServiceConnected()) {
			Logger.dev("NOW");
			mBoundService.RegisterEventCallback(eventCallback);
		}
		m_EventCallback = eventCallback;
	}
	public void setConnectedCallback(ConnectedCallback connectedCallback){
		// Duplicates are kept, so adding the same callback twice calls it twice, and remove drops
		// one occurrence.
		connectedCallbacks.add(connectedCallback);
	}
	public void removeConnectedCallback(ConnectedCallback connectedCallback){
		connectedCallbacks.remove(connectedCallback);
	}
	public void SetChangeCallBack(ChangeCallback changeCallback) {
		Logger.dev("SetChangeCallBack " + changeCallback);
		m_ChangeCallback = changeCallback;
	}

	public interface ConnectedCallback{
		 void connected(boolean isConnected);
	}
	public interface ChangeCallback {
		void OnConnectionChange();
	}
}
