package com.gallatra.gentlewakeup.Tools.PermissionProxyPackage.PermissionRequesterPackage;

/**
 * A screen that asks runtime permissions on behalf of the parts it hosts (pages, providers) and
 * hands the answer back to them.
 */
public interface PermissionRequester {

    /**
     * Asks for the permissions that are not granted yet. The listener gets true once all of them
     * are granted (at once when they already are), false otherwise.
     */
    void askPermissions(String[] permissions, PermissionListener listener);

    interface PermissionListener {
        void onPermissionResult(boolean granted);
    }
}
