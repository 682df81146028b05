/*
 * Defines the payloads for quality-reporting events; native code reads their fields through
 * getters marked @CalledByNative. EventBaseInfo gathers app, device, OS and SDK identity when it
 * is built. It stores a generated device id in SharedPreferences so later instances reuse that id.
 * The other classes wrap a device change, a network type mapped to a numeric level, an error code
 * with a message, and the name of a called API with optional parameters. Each event class has one
 * matching constant in PlatformEventType.
 */
package com.qiniu.droid.rtc.qos;

import android.content.Context;
import android.content.SharedPreferences;

import com.qiniu.droid.rtc.core.AudioCore;
import com.qiniu.droid.rtc.util.SystemUtils;

import java.util.Random;

import org.webrtc.CalledByNative;
import org.webrtc.NetworkMonitorAutoDetect;

public class PlatformEvent {
    /**
     * Five constants, one for each nested event class below.
     */
    public enum PlatformEventType {
        BaseInfo,
        DeviceChanged,
        NetworkType,
        SDKError,
        APIFired
    }

    public static class EventBaseInfo {
        String sdkVersion;

        String appVersion;

        String componentsVersion;

        String osVersion;

        String deviceId;

        String osPlatform;

        String deviceModel;

        String bundleId;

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

        /**
         * AudioCore.getContext() must return a usable Context, because it supplies the version
         * name, the package name and the preferences.
         */
        public EventBaseInfo() {
            appVersion = SystemUtils.getVersionName(AudioCore.getContext());
            bundleId = SystemUtils.getPackageName(AudioCore.getContext());

            SharedPreferences preferences = AudioCore.getContext().getSharedPreferences("rtc_qos", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // The id is read from the private "rtc_qos" preferences. It is generated only when
            // missing, so deviceId stays the same across launches until the app's data is cleared.
            String sdkId = preferences.getString("SDK_ID", null);
            if (null == sdkId) {
                // generate id
                Random random = new Random();
                // The id is the current milliseconds with a random 0..998 appended and no padding:
                // millis 123456 and 42 give "12345642", so the id length varies.
                sdkId = System.currentTimeMillis() + "" + random.nextInt(999);
                editor.putString("SDK_ID", sdkId);
                // apply() writes to disk asynchronously; the in-memory preferences are updated
                // right away.
                editor.apply();
            }

            deviceId = sdkId;
            deviceModel = SystemUtils.getDeviceName();
            osPlatform = "Android";
            osVersion = SystemUtils.getSystemInfo();
            // These version strings are constants in code and are not read from build metadata.
            sdkVersion = "5.0.0";
            componentsVersion = "WebRTC-cf6d23a353dd;QNDroidRTC-ff54043f";
        }
    }

    public static class EventDeviceChanged {
        /**
         * These are the intended deviceType values, but the constructor accepts any int without
         * checking.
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

        public EventDeviceChanged(int type, String desc) {
            deviceType = type;
            description = desc;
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
         * Maps a connection to a level: 3 Ethernet, 2 Wi-Fi, 1 4G or 5G, 0 2G, 3G or unknown
         * cellular, and -1 for null or any other type.
         */
        static int connectionType2QoS(NetworkMonitorAutoDetect.ConnectionType type) {
            if (null == type) return -1;

            if (type.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_ETHERNET)) {
                return 3;
            } else if (type.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_WIFI)) {
                return 2;
            } else if (type.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_5G) || type.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_4G)) {
                return 1;
            } else if (type.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_3G)
                    || type.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_2G)
                    || type.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_UNKNOWN_CELLULAR)) {
                return 0;
            }

            return -1;
        }

        public EventNetworkType(NetworkMonitorAutoDetect.ConnectionType type) {
            networkType = connectionType2QoS(type);
            // A null type gives networkType -1 and name "NONE"; otherwise the name is the enum
            // constant's name, e.g. "CONNECTION_WIFI".
            networkName = null == type ? "NONE" : type.name();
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

        public EventSDKError(int code, String message) {
            errorCode = code;
            errorMsg = message;
        }
    }

    public static class EventAPIFired {
        String name;
        String parameters;

        /**
         * Each constant's name() is sent as the API name, so renaming a constant changes the
         * reported string.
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

            /**
             * 切换到系统扬声器
             */

            SetAudioRouteToSpeakerphone,

            /**
             * 设置扬声器是否静默
             */
            SetSpeakerphoneMuted,

            /**
             * 设置log file 功能
             */
            SetLogFileEnabled,/*日志输出到文件开关*/
            SetLogFileMaxCount,/*日志文件最大数量*/
        }

        @CalledByNative("EventAPIFired")
        String getAPIName() {
            return name;
        }

        @CalledByNative("EventAPIFired")
        String getParameters() {
            return parameters;
        }

        /**
         * parameters stays null with this constructor.
         */
        public EventAPIFired(API APIName) {
            name = APIName.name();
        }

        public EventAPIFired(API APIName, String parameters) {
            name = APIName.name();
            this.parameters = parameters;
        }
    }
}
