/*
 * Measures round-trip latency by running a shell ping against a fixed host inside a background
 * coroutine. It reads the ping output line by line, parses the average from the summary line and
 * sends the result to the callback on the main dispatcher; any exception is reported to the
 * callback as an error instead.
 */
package com.caltalor.connectiontest

import java.io.BufferedReader
import java.io.InputStreamReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class GoogleLatencyMeasurer : LatencyMeasurer {

    override fun measure(callback: LatencyMeasurer.Callback) {
        GlobalScope.launch {
            var rt: Process? = null
            try {
                rt = Runtime.getRuntime().exec(COMMAND)
                val `is` = rt.inputStream
                val reader = BufferedReader(InputStreamReader(`is`))
                lateinit var line: String
                // Read until the ping summary line; end of output counts as failure
                while (true) {
                    line = reader.readLine() ?: throw Exception()
                    if (line.contains("rtt")) break
                }
                // For "rtt min/avg/max/mdev = 10.1/12.7/15.0/1.2 ms", the text after "=" is "
                // 10.1/12.7/15.0/1.2 ms", its second slash field is "12.7", and toInt truncates
                // that to 12.
                val str = line.split("=")[1].split("/")[1]
                val latencyDouble = str.toDouble()
                val latencyInt = latencyDouble.toInt()
                reader.close()
                rt.destroy()
                GlobalScope.launch(Dispatchers.Main) { callback.onMeasured(latencyInt, HOST) }
            } catch (e: Exception) {
                rt?.destroy()
                GlobalScope.launch(
                    Dispatchers.Main
                ) { callback.onError("An error has occurred") }
            }
        }
    }

    override fun stop() {}

    companion object {
        var HOST = "www.google.com"
        /**
         * COMMAND takes HOST's value once, when the companion is initialised, so changing HOST
         * later leaves COMMAND unchanged.
         */
        var COMMAND = "ping -c 3 $HOST"
    }
}
