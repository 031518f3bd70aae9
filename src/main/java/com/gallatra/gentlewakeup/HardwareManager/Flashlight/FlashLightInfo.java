package com.gallatra.gentlewakeup.HardwareManager.Flashlight;

/** A camera with a flash unit: its CameraManager id and a name to show. */
public class FlashLightInfo {
    public String cameraId;
    public String cameraName;

    public FlashLightInfo(String cameraId, String cameraName) {
        this.cameraId = cameraId;
        this.cameraName = cameraName;
    }
}
