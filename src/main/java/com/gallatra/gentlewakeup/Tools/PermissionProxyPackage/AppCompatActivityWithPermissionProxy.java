/*
 * Asks only for permissions not granted yet; if none are missing, the listener gets true at once.
 * Otherwise the listener is appended to a list, and its position plus 7000 becomes the request
 * code that routes the answer back. Answered slots are set to null, not removed, so the indices of
 * pending requests stay valid.
 */
package com.gallatra.gentlewakeup.Tools.PermissionProxyPackage;

import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.gallatra.gentlewakeup.Tools.PermissionProxyPackage.PermissionRequesterPackage.PermissionRequester;

import java.util.ArrayList;

/**
 * Activity base that asks runtime permissions for the parts it hosts and passes the answer to the
 * listener that asked.
 */
public class AppCompatActivityWithPermissionProxy extends AppCompatActivity implements PermissionRequester {

    /** Request codes of the pending questions are 7000 + index in this list. */
    private final ArrayList<PermissionListener> permissionListeners = new ArrayList<>();
    static final int PERMISSION_REQUEST_BASE = 7000;

    @Override
    public void askPermissions(String[] permissions, PermissionListener listener) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);

        if (missing.isEmpty()) {
            listener.onPermissionResult(true);
            return;
        }
        permissionListeners.add(listener);
        // For example, the listener at index 2 asks with request code 7002.
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]),
                PERMISSION_REQUEST_BASE + permissionListeners.size() - 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        int index = requestCode - PERMISSION_REQUEST_BASE;
        // Codes from other requests, and slots already answered, are ignored.
        if (index < 0 || index >= permissionListeners.size() || permissionListeners.get(index) == null)
            return;

        // An empty result, as from an interrupted request, counts as denied; otherwise every
        // permission must be granted.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
            granted &= result == PackageManager.PERMISSION_GRANTED;

        PermissionListener listener = permissionListeners.get(index);
        // The slot is cleared before the callback, so a repeated result for this code is ignored.
        permissionListeners.set(index, null);
        listener.onPermissionResult(granted);
    }
}
