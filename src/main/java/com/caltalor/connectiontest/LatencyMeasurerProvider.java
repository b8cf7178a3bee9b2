/*
 * Static factory that returns a new LatencyMeasurer on each call, either a GoogleLatencyMeasurer
 * or the stub.
 */
package com.caltalor.connectiontest;

public class LatencyMeasurerProvider {
    public static LatencyMeasurer getGoogleMeasurer() {
        return new GoogleLatencyMeasurer();
    }

    public static LatencyMeasurer getStub() {
        return new LatencyMeasurerStub();
    }
}
