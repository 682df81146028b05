/*
 * Holds one flag, read once at class load from the feature switch singleton.
 */
package com.qiniu.droid.beauty;

import com.qiniu.droid.rtc.util.FeatureSwitch;

public class BeautyFlags {
  public static final boolean enabled = FeatureSwitch.getInstance().isEnabled();
}
