/*
 * No-op LatencyMeasurer: measure reports latency -1 under the name "stub" straight away, and stop
 * does nothing.
 */
package com.caltalor.connectiontest;

class LatencyMeasurerStub implements LatencyMeasurer {
    @Override
    public void measure(Callback callback) {
        callback.onMeasured(-1, "stub");
    }

    @Override
    public void stop() {

    }
}
