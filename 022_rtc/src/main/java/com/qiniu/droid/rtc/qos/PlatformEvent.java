/*
 * Defines the event types and payload objects that the RTC core hands to native QoS reporting.
 * Each event kind is a small holder whose fields are set once, in field initializers or a
 * constructor. Native code then reads the fields through getters annotated @CalledByNative. Device
 * and platform holders read Android and DeviceInfo values when they are created, while the other
 * holders store the arguments they are given. EventNetworkType also turns a WebRTC connection type
 * into a compact integer class plus a name.
 */
package com.qiniu.droid.rtc.qos;

import android.os.Build;

import com.qiniu.droid.rtc.QNAudioScene;
import com.qiniu.droid.rtc.core.RtcCore;
import com.qiniu.droid.rtc.utils.DeviceInfo;

import org.webrtc.CalledByNative;
import org.webrtc.NetworkMonitorAutoDetect;

public class PlatformEvent {

    /**
     * Tags the kind of payload passed with a report. SessionHost pairs NetworkType with an
     * EventNetworkType, and most other constants line up by name with the payload classes below.
     */
    public enum PlatformEventType {
        BaseInfo,
        PlatInfo,
        DeviceChanged,
        NetworkType,
        SDKError,
        APIFired,
        VideoProcessingTime,
        AudioModeChanged
    }

    /**
     * All fields are filled when the instance is created, reading RtcCore.getContext() at that
     * moment. Later changes are not reflected.
     */
    public static class EventBaseInfo {
        String appVersion = DeviceInfo.getAppVersion(RtcCore.getContext());
        String bundleId = DeviceInfo.getBundleId(RtcCore.getContext());
        String deviceId = DeviceInfo.getDeviceId(RtcCore.getContext());
        String deviceModel = DeviceInfo.getDeviceModel();
        /**
         * Fixed literal rather than a DeviceInfo lookup, so it is the same on every device.
         */
        String osPlatform = "Android";
        String osVersion = DeviceInfo.getOsVersion();
        // android sdk version
        String sdkVersion = "5.2.7";
        // componentsVersion 记录各个组件版本号
        String componentsVersion = "WebRTC-4f92889e2e90;QNDroidRTC-4901e36";

        /**
         * Native code reads each field through these annotated getters, so a getter's name and
         * return type must stay as they are for the native lookup to find it.
         */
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
    }

    public static class EventPlatformInfoForConfig {
        String devPlatform = "Android";
        /**
         * Build values do not change while the process runs, so every instance holds the same
         * strings. Note that devModel takes Build.BRAND and devName takes Build.MODEL, so the
         * getter names do not follow the Build field names.
         */
        String devOs = Build.VERSION.RELEASE;
        String devModel = Build.BRAND;
        String devName = Build.MODEL;

        @CalledByNative("EventPlatformInfoForConfig")
        public String getDevPlatform() {
            return devPlatform;
        }

        @CalledByNative("EventPlatformInfoForConfig")
        public String getDevOS() {
            return devOs;
        }

        @CalledByNative("EventPlatformInfoForConfig")
        public String getDevModel() {
            return devModel;
        }

        @CalledByNative("EventPlatformInfoForConfig")
        public String getDevName() {
            return devName;
        }
    }

    public static class EventDeviceChanged {
        /**
         * Intended values for deviceType. The constructor stores whatever int it is given without
         * checking it against these two.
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

        /**
         * Code and message are stored exactly as passed, so a null message reaches native code as
         * null.
         */
        public EventSDKError(int code, String message) {
            errorCode = code;
            errorMsg = message;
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
         * Reduces a WebRTC connection type to a coarse class: Ethernet 3, Wi-Fi 2, 5G or 4G 1, 3G,
         * 2G or unknown cellular 0. A null type and any other type both give -1. For example,
         * CONNECTION_4G gives 1 and CONNECTION_WIFI gives 2.
         */
        static int connectionType2QoS(NetworkMonitorAutoDetect.ConnectionType connectionType) {
            if (connectionType == null) {
                return -1;
            } else if (connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_ETHERNET)) {
                return 3;
            } else if (connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_WIFI)) {
                return 2;
            } else if (connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_5G) ||
                    connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_4G)) {
                return 1;
            } else if (connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_3G) ||
                    connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_2G) ||
                    connectionType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_UNKNOWN_CELLULAR)) {
                return 0;
            } else {
                return -1;
            }
        }

        public EventNetworkType(NetworkMonitorAutoDetect.ConnectionType connectionType) {
            networkType = connectionType2QoS(connectionType);
            // A null type is reported with the name "NONE" and class -1. Otherwise the enum
            // constant name is used, e.g. "CONNECTION_WIFI" with class 2.
            networkName = connectionType != null ? connectionType.name() : "NONE";
        }
    }

    public static class EventAPIFired {
        // API 名称
        String name;
        // API 参数
        String parameters;
        // 是否只上报一次
        boolean reportOnce;

        /**
         * The constant's name() is the string reported as the API name, so renaming a constant
         * changes what native reporting receives.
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
            SetAudioScene,
            SetSpeakerphoneMuted,
            SetLogFileEnabled,
            SetLogFileMaxCount
        }

        @CalledByNative("EventAPIFired")
        String getAPIName() {
            return name;
        }

        @CalledByNative("EventAPIFired")
        String getParameters() {
            return parameters;
        }

        @CalledByNative("EventAPIFired")
        boolean isReportOnce() {
            return reportOnce;
        }

        /**
         * The three shorter constructors all delegate to the four-argument one, with parameters
         * defaulting to null and reportOnce defaulting to false.
         */
        public EventAPIFired(API api) {
            this(api, null);
        }

        public EventAPIFired(API api, String parameters) {
            this(api, parameters, false);
        }

        public EventAPIFired(API api, boolean reportOnce) {
            this(api, null, reportOnce);
        }

        public EventAPIFired(API api, String parameters, boolean reportOnce) {
            // api must not be null, since name() is called on it here. For example, API.SetZoom is
            // stored as "SetZoom".
            this.name = api.name();
            this.parameters = parameters;
            this.reportOnce = reportOnce;
        }
    }

    /**
     * Records an audio scene together with three flags (communication mode, software AEC and
     * software noise suppression), exactly as given to the constructor, for native code to read
     * through the public getters.
     */
    public static class EventAudioModeChanged {
        QNAudioScene audioScene;
        boolean communicationModeOn;
        boolean needSoftAec;
        boolean needSoftNs;

        @CalledByNative("EventAudioModeChanged")
        public QNAudioScene getAudioScene() {
            return audioScene;
        }

        @CalledByNative("EventAudioModeChanged")
        public boolean isCommunicationModeOn() {
            return communicationModeOn;
        }

        @CalledByNative("EventAudioModeChanged")
        public boolean isNeedSoftAec() {
            return needSoftAec;
        }

        @CalledByNative("EventAudioModeChanged")
        public boolean isNeedSoftNs() {
            return needSoftNs;
        }

        public EventAudioModeChanged(QNAudioScene audioScene, boolean communicationModeOn, boolean needSoftAec, boolean needSoftNs) {
            this.audioScene = audioScene;
            this.communicationModeOn = communicationModeOn;
            this.needSoftAec = needSoftAec;
            this.needSoftNs = needSoftNs;
        }
    }
}
