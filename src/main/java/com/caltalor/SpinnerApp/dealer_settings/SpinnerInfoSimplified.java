/*
 * A compact copy of a SpinnerInfo, holding its MAC, name, static details and ID. Gson can
 * serialize it, and copies are compared by MAC alone.
 */
package com.caltalor.SpinnerApp.dealer_settings;

import com.caltalor.SpinnerApp.SpinnerInfo;

public class SpinnerInfoSimplified {
    public String mac = "";
    public String name = "";
    public String details = "";

    private String id = "";

    public SpinnerInfoSimplified() {
    }

    public SpinnerInfoSimplified(SpinnerInfo spinnerInfo) {
        this.mac = spinnerInfo.m_BTMAC;
        this.name = spinnerInfo.GetName();
        this.details = spinnerInfo.GetStaticDetails();
        this.id = spinnerInfo.GetSpinnerID();
    }

    /**
     * Compares only mac. DealerManager's contains and indexOf depend on this to recognise the same
     * dealer after its details change.
     */
    @Override
    public boolean equals(Object obj) {
        SpinnerInfoSimplified other = (SpinnerInfoSimplified) obj;
        return mac.equals(other.mac);
    }

    public String getId() {
        return id;
    }
}
