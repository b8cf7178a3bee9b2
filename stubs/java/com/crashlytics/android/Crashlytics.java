// Stand-in for the Crashlytics crash reporter (no registry serves it here): only what the app calls.
// It reports nothing; crashes are still written locally by com.caltalor.SpinnerExceptionHandler.
package com.crashlytics.android;

public class Crashlytics {
}
