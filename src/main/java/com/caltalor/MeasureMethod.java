/*
 * Times one run of a callback with Android's TimingLogger and logs the elapsed split; a null
 * callback is ignored.
 */
package com.caltalor;

import android.util.TimingLogger;

public class MeasureMethod {

	public interface Method {
	    void run();
	}

	public static void measure(Method method) {
		if (method == null) return;
		
		TimingLogger timings = new TimingLogger("com.bridgeplusmore", method.getClass().toString());
		method.run();
		timings.addSplit("run");
		timings.dumpToLog();
	}
}
