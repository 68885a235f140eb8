package com.google.android.apps.analytics;

/**
 * Stand-in for the tracker of the old Google Analytics SDK for Android, which no registry serves.
 * P2PWrapper only holds a field of this type and calls nothing on it.
 */
public class GoogleAnalyticsTracker {
}
