/*
 * Keeps up to six previously used dealers as SpinnerInfoSimplified entries, newest first. The list
 * can be restored from JSON with the public type token.
 */
package com.caltalor.SpinnerApp.dealer_settings;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caltalor.SpinnerApp.SpinnerInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DealerManager {
    public static final Type type = new TypeToken<List<SpinnerInfoSimplified>>() {
    }.getType();
    private static final int CAPACITY = 6;

    private List<SpinnerInfoSimplified> prevDealers = new ArrayList<>(CAPACITY);

    public void putPrevDealer(SpinnerInfo spinnerInfo) {
        SpinnerInfoSimplified spinnerInfoSimplified = new SpinnerInfoSimplified(spinnerInfo);
        // Matches by MAC through SpinnerInfoSimplified.equals. A known dealer only has its details
        // refreshed and keeps its position.
        if (prevDealers.contains(spinnerInfoSimplified)) {
            prevDealers.get(prevDealers.indexOf(spinnerInfoSimplified)).details = spinnerInfoSimplified.details;
        } else if (!spinnerInfoSimplified.name.equals("VIRTUAL DEALER")){
            // When the list is full, the oldest entry at the end is dropped before the new one is
            // inserted at the front.
            if (prevDealers.size() == CAPACITY) {
                prevDealers.remove(CAPACITY - 1);
            }
            prevDealers.add(0, spinnerInfoSimplified);
        }
    }

    public List<SpinnerInfoSimplified> previousDealers() {
        return prevDealers;
    }

    public void loadPrevious(String json) {
        if (json != null) {
            try {
                // A parse error leaves the previous list unchanged, because the exception is
                // caught before the assignment happens.
                prevDealers = new Gson().fromJson(json, type);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void emptyRecent() {
        this.prevDealers.clear();
    }
}
