/*
 * Finds the cameras that report a flash unit and switches the torch of one of them. The private
 * constructor walks CameraManager's camera ids, keeps each one whose FLASH_INFO_AVAILABLE is true
 * and labels it by lens facing. getFlashLightInstance builds that list once from the application
 * context, and setFlashLight picks an id from it and calls setTorchMode. Below API 23, or with no
 * camera service, the list stays empty and setFlashLight returns at once.
 */
package com.gallatra.gentlewakeup.HardwareManager.Flashlight;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import com.gallatra.gentlewakeup.Tools.Tools;

import java.util.ArrayList;
import java.util.List;

/** The torch of the cameras that have a flash unit, switched through CameraManager (API 23+). */
public class FlashLight {

    private static FlashLight instance;

    public List<FlashLightInfo> flashSupportingCameras = new ArrayList<>();

    private FlashLight(Context context) {
        if (Build.VERSION.SDK_INT < 23) return;
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) return;
        try {
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                Boolean hasFlash = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                // A null FLASH_INFO_AVAILABLE counts as no flash, so such cameras never enter the
                // list.
                if (hasFlash == null || !hasFlash) continue;
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                String name;
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) name = "front";
                else if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) name = "back";
                else name = "camera";
                // The label joins the facing and the id, e.g. a back camera with id "0" shows as
                // "back (0)".
                flashSupportingCameras.add(new FlashLightInfo(id, name + " (" + id + ")"));
            }
        } catch (CameraAccessException | RuntimeException e) {
            // Cameras added before a failing lookup stay in the list; only the rest of the scan is
            // lost.
            Tools.debugLogger.addException(e);
        }
    }

    /** The cameras are looked up once per process. */
    public static FlashLight getFlashLightInstance(Context context) {
        if (instance == null) instance = new FlashLight(context.getApplicationContext());
        return instance;
    }

    /** A null or unknown camera id falls back to the first camera with a flash. */
    public void setFlashLight(Context context, String cameraId, boolean on) {
        if (Build.VERSION.SDK_INT < 23 || flashSupportingCameras.isEmpty()) return;
        // The first camera is the default, and the loop replaces it only on an exact id match, so
        // a null or stale cameraId still lights the first flash.
        String id = flashSupportingCameras.get(0).cameraId;
        for (FlashLightInfo info : flashSupportingCameras) {
            if (info.cameraId.equals(cameraId)) id = cameraId;
        }
        try {
            ((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).setTorchMode(id, on);
        } catch (CameraAccessException | RuntimeException e) {
            Tools.debugLogger.addException(e);
        }
    }
}
