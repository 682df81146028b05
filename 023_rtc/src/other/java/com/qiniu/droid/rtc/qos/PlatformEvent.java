/*
 * Data holders for quality-of-service events, read by native code through getters marked
 * @CalledByNative. Each nested class fixes its values in its constructor, so an instance is a
 * snapshot. EventBaseInfo collects app, device, OS and SDK details and keeps a generated device id
 * in private shared preferences. EventNetworkType turns a WebRTC connection type into a numeric
 * level plus a name, and EventAPIFired records which public call was made and with what parameter
 * text.
 */
package com.qiniu.droid.rtc.qos;

import android.content.Context;
import android.content.SharedPreferences;

import com.qiniu.droid.rtc.util.DeviceInfo;
import com.qiniu.droid.rtc.core.QNRTCCore;

import java.util.Random;

import org.webrtc.CalledByNative;
import org.webrtc.NetworkMonitorAutoDetect;

public class PlatformEvent {
    /**
     * The five kinds of event, matching the five holder classes below.
     */
    public enum PlatformEventType {
        BaseInfo,
        DeviceChanged,
        NetworkType,
        SDKError,
        APIFired
    }

    /**
     * Static device and SDK description, built from the current application context each time it
     * is constructed.
     */
    public static class EventBaseInfo {
        String appVersion;
        String bundleId;
        String deviceId;
        String deviceModel;
        String osPlatform;
        String osVersion;
        String sdkVersion;
        String componentsVersion;

        @CalledByNative("EventBaseInfo")
        public String getAppVersion() {
            return appVersion;
        }

        @CalledByNative("EventBaseInfo")
        public String getBundleId() {
            return bundleId;
        }

        @CalledByNative("EventBaseInfo")
        public String getDeviceId() {
            return deviceId;
        }

        @CalledByNative("EventBaseInfo")
        public String getDeviceModel() {
            return deviceModel;
        }

        @CalledByNative("EventBaseInfo")
        public String getOsPlatform() {
            return osPlatform;
        }

        @CalledByNative("EventBaseInfo")
        public String getOsVersion() {
            return osVersion;
        }

        @CalledByNative("EventBaseInfo")
        public String getSdkVersion() {
            return sdkVersion;
        }

        @CalledByNative("EventBaseInfo")
        public String getComponentsVersion() {
            return componentsVersion;
        }

        public EventBaseInfo() {
            appVersion = DeviceInfo.getAppVersion(QNRTCCore.getContext());
            bundleId = DeviceInfo.getBundleId(QNRTCCore.getContext());
            SharedPreferences preferences = QNRTCCore.getContext().getSharedPreferences("rtc_qos", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            String deviceId = null;
            // Generate and persist an id on first use
            if ((deviceId = preferences.getString("SDK_ID", null)) == null) {
                Random random = new Random();
                deviceId = System.currentTimeMillis() + "" + random.nextInt(999);
                editor.putString("SDK_ID", deviceId);
                // apply() writes in the background, but the in-memory preferences already hold the
                // id, so later constructions read the same value.
                editor.apply();
            }
            this.deviceId = deviceId;
            deviceModel = DeviceInfo.getDeviceModel();
            osPlatform = "Android";
            osVersion = DeviceInfo.getOsVersion();
            // Version strings are fixed here rather than read from the package.
            sdkVersion = "5.0.1";
            componentsVersion = "WebRTC-cc969f3e8aab;QNDroidRTC-74f09691";
        }
    }

    public static class EventDeviceChanged {
        /**
         * Device type codes; the constructor stores whatever int it is given without checking it
         * against these.
         */
        public static final int CAMERA = 0;
        public static final int MICROPHONE = 1;

        int deviceType;
        String description;

        @CalledByNative("EventDeviceChanged")
        int getDeviceType() {
            return deviceType;
        }

        @CalledByNative("EventDeviceChanged")
        String getDescription() {
            return description;
        }

        public EventDeviceChanged(int deviceType, String description) {
            this.deviceType = deviceType;
            this.description = description;
        }
    }

    public static class EventNetworkType {
        int networkType;
        String networkName;

        @CalledByNative("EventNetworkType")
        int getNetworkType() {
            return networkType;
        }

        @CalledByNative("EventNetworkType")
        String getNetworkName() {
            return networkName;
        }

        /**
         * Maps a link to a level where higher means a faster kind of link: Ethernet 3, Wi-Fi 2, 4G
         * or 5G 1, 2G, 3G or unknown cellular 0, and null or any other type -1.
         */
        static int connectionType2QoS(NetworkMonitorAutoDetect.ConnectionType connectionType) {
            if (connectionType == null) {
                return -1;
            } else if (connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_ETHERNET)) {
                return 3;
            } else if (connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_WIFI)) {
                return 2;
            } else if (connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_5G)
                    || connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_4G)) {
                return 1;
            } else if (connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_3G)
                    || connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_2G)
                    || connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_UNKNOWN_CELLULAR)) {
                return 0;
            } else {
                return -1;
            }
        }

        public EventNetworkType(NetworkMonitorAutoDetect.ConnectionType connectionType) {
            networkType = connectionType2QoS(connectionType);
            // The name is the enum constant's own name, e.g. "CONNECTION_WIFI", or "NONE" when no
            // type is given.
            networkName = connectionType == null ? "NONE" : connectionType.name();
        }
    }

    /**
     * Error report holding the code and message exactly as passed in.
     */
    public static class EventSDKError {
        int errorCode;
        String errorMsg;

        @CalledByNative("EventSDKError")
        int getErrorCode() {
            return errorCode;
        }

        @CalledByNative("EventSDKError")
        String getErrorMessage() {
            return errorMsg;
        }

        public EventSDKError(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMsg = errorMessage;
        }
    }

    public static class EventAPIFired {
        /**
         * Public calls that can be reported; only each constant's name reaches native code, so
         * renaming one changes the reported text.
         */
        public enum API {
            StopCapture,
            SwitchCamera,
            TurnLightOn,
            TurnLightOff,
            SetManualFocus,
            SetExposureCompensation,
            GetMaxExposureCompensation,
            GetMinExposureCompensation,
            SetZoom,
            GetSupportZooms,
            SetMirror,
            SetPreviewEnabled,
            SetBeauty,
            PushImage,
            SetWaterMark,
            SetCameraEventListener,
            Play,
            SetVideoFrameListener,
            PushVideoFrame,
            RequestPermission,
            IsScreenCaptureSupported,
            CheckActivityResult,
            CreateAudioMixer,
            SetMicrophoneEventListener,
            SetVolume,
            GetVolumeLevel,
            SetAudioFrameListener,
            PushAudioFrame,
            AudioMixerStart,
            AudioMixerStop,
            AudioMixerResume,
            AudioMixerPause,
            AudioMixerGetDuration,
            AudioMixerGetCurrentPosition,
            AudioMixerSeekTo,
            AudioMixerSetMixingVolume,
            AudioMixerSetPlayingVolume,
            SetAudioRouteToSpeakerphone,
            SetSpeakerphoneMuted,
            SetLogFileEnabled,
            SetLogFileMaxCount,
        }

        String name;
        String parameters;

        @CalledByNative("EventAPIFired")
        String getAPIName() {
            return name;
        }

        @CalledByNative("EventAPIFired")
        String getParameters() {
            return parameters;
        }

        /**
         * With this constructor parameters stays null, so getParameters returns null.
         */
        public EventAPIFired(API API) {
            this.name = API.name();
        }

        /**
         * The parameter text is stored as given, with no formatting or null check.
         */
        public EventAPIFired(API API, String parameters) {
            this.name = API.name();
            this.parameters = parameters;
        }
    }

}
