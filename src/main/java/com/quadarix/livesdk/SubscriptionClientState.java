/*
 * Transport connection states; compared with LiveDataManagerState it adds FAILED.
 */
package com.quadarix.livesdk;

public enum SubscriptionClientState { CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED, FAILED }
