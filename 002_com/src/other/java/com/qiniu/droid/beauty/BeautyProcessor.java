/*
 * Applies the optional beauty filter to video frames. The engine exists only when the built-in
 * flag is on, and every engine call is skipped without it. reset clears the output texture and
 * re-creates the engine surface with the stored setting, and onSurfaceChanged sizes it.
 * processFrame then renders into a lazily made RGBA texture and returns that texture's id.
 */
package com.qiniu.droid.beauty;

import android.content.Context;
import android.opengl.GLES20;

import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.utils.ContextUtils;
import com.qiniu.droid.rtc.utils.FeatureFlags;
import com.qiniu.droid.rtc.utils.TextureUtils;

import org.webrtc.Logging;

public class BeautyProcessor {
    public static final boolean SUPPORTED = FeatureFlags.getInstance().isBeautySupported();
    private BeautyEngine engine;
    private Context context;
    private QNBeautySetting setting;
    private int textureId;

    public BeautyProcessor(Context context, QNBeautySetting setting) {
        if (FeatureFlags.isBuiltInBeautyEnabled(true)) {
            Logging.i("BeautyProcessor", "using the built-in fb");
            this.engine = new BeautyEngine();
        }

        this.context = context;
        this.setting = setting;
    }

    public void applySetting(QNBeautySetting setting) {
        if (engine == null) {
            return;
        }

        // A null or disabled setting leaves all three levels at 0, which turns the effect off
        // instead of keeping the old values.
        float whiten = 0, redden = 0, beautify = 0;

        if (null != setting && setting.isEnabled()) {
            // [0. 1.]=>[0.0f,0.5f]
            whiten = setting.getWhiten();
            // Whiten is capped at 1 and then halved, so 0.8 becomes 0.4 and 3.0 becomes 0.5, while
            // redden and beauty level pass through unchanged.
            if (whiten > 1.0f) {
                whiten = 1.0f;
            }
            whiten = whiten / 2;
            redden = setting.getRedden();
            beautify = setting.getBeautyLevel();
        }

        engine.setWhiten(whiten);
        engine.setRedden(redden);
        engine.setBeautify(beautify);

        this.setting = setting;
    }

    private void initEngine() {
        if (this.engine != null) {
            // Releasing first puts textureState back to -1, which onSurfaceCreated requires before
            // it sets up the native side again.
            this.engine.release();
            this.engine.onSurfaceCreated(context.getApplicationContext(), ContextUtils.getDisplayRotation(context), 0);
            this.engine.setPortrait(!ContextUtils.isLandscape(context));
            applySetting(this.setting);
        }
    }

    public void release() {
        if (this.engine != null) {
            engine.release();
        }
    }

    public void reset() {
        this.textureId = 0;
        this.initEngine();
    }

    public void onSurfaceChanged(int width, int height) {
        if (this.engine != null) {
            this.engine.onSurfaceChanged(context.getApplicationContext(), width, height);
        }
    }

    public int processFrame(int textureId, int width, int height) {
        // With a zero size or no engine, the input texture id is returned unchanged.
        if (engine == null || width == 0 || height == 0) {
            return textureId;
        }

        // Created once at the first frame's size and reused until reset zeroes the id.
        if (this.textureId == 0) {
            this.textureId = TextureUtils.createTexture(null, width, height, GLES20.GL_RGBA);
        }

        this.engine.processThrough(textureId, width, height, this.textureId);
        return this.textureId;

    }
}
