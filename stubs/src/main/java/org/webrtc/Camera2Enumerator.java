// Stands in for WebRTC's Java API class org.webrtc.Camera2Enumerator.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * Only isSupported: whether every camera offers more than LEGACY Camera2 support.
 */
public class Camera2Enumerator {

    public static boolean isSupported(Context context) {
        final CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            return false;
        }
        try {
            for (String id : cameraManager.getCameraIdList()) {
                final CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                final Integer level = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    return false;
                }
            }
        } catch (Exception e) {
            Logging.e("Camera2Enumerator", "Camera access exception", e);
            return false;
        }
        return true;
    }
}
