/*
 * Wraps a built-in face-beauty filter that draws each camera texture into its own RGBA output
 * texture. It is built only when beauty is supported, and every method returns or passes the input
 * through when it is not. reset re-initialises the filter and reapplies the stored setting.
 * initSize passes the surface size to the filter. processTexture then draws each frame.
 */
package com.qiniu.droid.beauty;

import android.content.Context;
import android.opengl.GLES20;

import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.util.DeviceUtils;
import com.qiniu.droid.rtc.util.FeatureSupport;
import com.qiniu.droid.rtc.util.TextureUtils;

import org.webrtc.Logging;

public class BeautyProcessor {

  public static final boolean builtinFbEnabled;

  static {
    FeatureSupport featureSupport = FeatureSupport.getInstance();
    builtinFbEnabled = featureSupport.isBeautyEnabled();
  }

  private Context appContext;
  private BuiltinFaceBeauty fbBeauty;
  private QNBeautySetting beautySetting;
  private int textureId;

  public BeautyProcessor(Context context, QNBeautySetting beautySetting) {
    if (FeatureSupport.isBeautySupported(true)) {
      Logging.i("BeautyProcessor", "using the built-in fb");
      fbBeauty = new BuiltinFaceBeauty();
    }
    appContext = context;
    this.beautySetting = beautySetting;
  }

  public void updateSetting(QNBeautySetting setting) {
    if (fbBeauty == null) {
      return;
    }
    // Disabled or null settings leave all three values at zero. Whiten is capped at 1 and then
    // halved, so 0.8 becomes 0.4 and 1.5 becomes 0.5.
    float whiten = 0.0f;
    float redden = 0.0f;
    float beautyLevel = 0.0f;

    if (setting != null && setting.isEnabled()) {
      whiten = setting.getWhiten();
      if (whiten > 1.0f) {
        whiten = 1.0f;
      }
      whiten /= 2.0f;
      redden = setting.getRedden();
      beautyLevel = setting.getBeautyLevel();
    }
    fbBeauty.setWhiten(whiten);
    fbBeauty.setRedden(redden);
    fbBeauty.setBeautyLevel(beautyLevel);
    // Kept so that applySettings can reapply it after the filter is re-initialised.
    beautySetting = setting;
  }

  /**
   * The filter is released before init so it can be rebuilt on a new GL context. Quality is
   * lowered on low-end devices.
   */
  private void applySettings() {
    if (fbBeauty != null) {
      fbBeauty.release();
      fbBeauty.init(appContext.getApplicationContext(), DeviceUtils.getBeautyResource(appContext), 0);
      fbBeauty.setHighQuality(!DeviceUtils.isLowEndDevice(appContext));
      updateSetting(beautySetting);
    }
  }

  public void release() {
    if (fbBeauty != null) {
      fbBeauty.release();
    }
  }

  public void reset() {
    // Zeroing the id makes the next processTexture allocate a fresh output texture.
    textureId = 0;
    applySettings();
  }

  public void initSize(int width, int height) {
    if (fbBeauty == null) {
      return;
    }
    fbBeauty.onSurfaceChanged(appContext.getApplicationContext(), width, height);
  }

  /**
   * Returns the input unchanged when there is no filter or the size is zero. Otherwise it draws
   * into an RGBA texture. That texture is created at the first frame's size and reused until
   * reset.
   */
  public int processTexture(int texture, int width, int height) {
    if (fbBeauty == null || width == 0 || height == 0) {
      return texture;
    }
    if (textureId == 0) {
      textureId = TextureUtils.createTexture(null, width, height, GLES20.GL_RGBA);
    }
    fbBeauty.drawFrame(texture, width, height, textureId);
    return textureId;
  }

}
