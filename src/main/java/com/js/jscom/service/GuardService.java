package com.js.jscom.service;

/**
 * The other half of the keep-alive pair: the same sticky foreground service, declared in the
 * manifest to run in a process of its own, so one survives when the other's process is killed.
 */
public class GuardService extends MainGuardService {

    @Override
    protected int getNotificationId() {
        // Differs from MainGuardService's id, so the two foreground notifications stay apart.
        return Integer.MAX_VALUE - 2;
    }
}
