package com.caltalor.SpinnerApp.batch

import android.content.Context
import android.net.wifi.WifiManager
import com.caltalor.SpinnerApp.GameServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// Class for controlling wifi state
object WifiController {

    interface Callback {
        fun onChanged(enabled: Boolean)
    }

    fun setWifiEnabled(context: Context?, enabled: Boolean, gameServer: GameServer?, callback: Callback?) {
        // Only change wifi state if using offline mode
        if(gameServer is OfflineGameServer) {
            // Wifi is toggled off the caller's thread, and the callback is posted to Main. A null
            // context means no toggle and no callback.
            GlobalScope.launch {
                context?.let {
                    // Get wifi manager
                    val wifiManager: WifiManager =
                        context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    // Set wifi state
                    wifiManager.setWifiEnabled(enabled)
                    // Invoke callback on the main thread
                    GlobalScope.launch(Dispatchers.Main) {
                        // Invoke callback
                        callback?.onChanged(enabled)
                    }
                }
            }

        }
        // If we are not using offline mode, then just callback
        else {
            // The callback runs synchronously on the caller's thread, and wifi is left unchanged.
            callback?.onChanged(enabled)
        }
    }

}
