package com.google.firebase.iid;

/**
 * Stand-in for Firebase Instance ID's result (a cloud service that can't be had here).
 */
public interface InstanceIdResult {
    String getId();

    String getToken();
}
