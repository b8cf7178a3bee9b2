/*
 * Contract for a latency probe that reports a result or an error through its nested Callback and
 * can be stopped.
 */
package com.caltalor.connectiontest;

public interface LatencyMeasurer {
    void measure(Callback callback);
    void stop();

    interface Callback{
        void onMeasured(int latency, String name);
        void onError(String info);
    }
}
