/*
 * Runs camera frames through an optional built-in beauty filter, rendering the input texture into
 * a separate RGBA output texture. The filter object is created only when BeautyConfig reports
 * built-in beauty as available. When it is not available, every method does nothing and
 * processTexture hands back the input texture id. The filter is initialised only through
 * restart(), which also reapplies the stored setting. setFrameSize forwards size changes to the
 * filter, and release frees it.
 */
package com.qiniu.droid.beauty;

import android.content.Context;
import android.opengl.GLES20;

import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.util.AndroidUtils;
import com.qiniu.droid.rtc.util.BeautyConfig;
import com.qiniu.droid.rtc.util.GlTextureUtils;

import org.webrtc.Logging;

public class BeautyProcessor {

    /**
     * Evaluated once, when the class loads; the constructor checks availability separately through
     * isBuiltInBeautyAvailable.
     */
    public static final boolean builtInFbSupported = BeautyConfig.getInstance().isSupported();

    private Context context;
    private BeautyEngine beautyFilter;
    private QNBeautySetting beautySetting;

    // Output texture, created lazily on the first processed frame
    private int textureId;

    /**
     * Only creates the engine and stores the setting; the engine is not initialised and the
     * setting is not applied until restart().
     */
    public BeautyProcessor(Context context, QNBeautySetting beautySetting) {
        if (BeautyConfig.isBuiltInBeautyAvailable(true)) {
            Logging.i("BeautyProcessor", "using the built-in fb");
            beautyFilter = new BeautyEngine();
        }
        this.context = context;
        this.beautySetting = beautySetting;
    }

    public void setBeautySetting(QNBeautySetting beautySetting) {
        if (beautyFilter == null) {
            return;
        }
        // Worked example of the mapping: whiten 1.6 is capped to 1.0 and then halved to 0.5, while
        // 0.6 becomes 0.3. Redden and beauty level pass through unchanged. A null or disabled
        // setting pushes zero for all three values but is still stored.
        float whiten = 0;
        float redden = 0;
        float beauty = 0;
        if (beautySetting != null && beautySetting.isEnabled()) {
            whiten = beautySetting.getWhiten();
            if (whiten > 1.0f) {
                whiten = 1.0f;
            }
            whiten /= 2.0f;

            redden = beautySetting.getRedden();
            beauty = beautySetting.getBeautyLevel();
        }
        beautyFilter.setWhiten(whiten);
        beautyFilter.setRedden(redden);
        beautyFilter.setBeautyLevel(beauty);
        this.beautySetting = beautySetting;
    }

    private void initFilter() {
        if (beautyFilter != null) {
            // Releases before init so that each restart re-initialises the filter from scratch.
            beautyFilter.release();
            beautyFilter.init(context.getApplicationContext(), AndroidUtils.getResourceDir(context), 0);
            beautyFilter.setHighPerformanceMode(!AndroidUtils.isLowPerformanceDevice(context));
            setBeautySetting(beautySetting);
        }
    }

    public void release() {
        if (beautyFilter != null) {
            beautyFilter.release();
        }
    }

    public void restart() {
        // Zero makes the next processTexture allocate a fresh output texture.
        textureId = 0;
        initFilter();
    }

    public void setFrameSize(int width, int height) {
        if (beautyFilter != null) {
            beautyFilter.onSizeChanged(context.getApplicationContext(), width, height);
        }
    }

    /**
     * The output texture is sized from the first frame processed after construction or restart,
     * and later frames reuse it. A zero width or height skips processing.
     */
    public int processTexture(int oesTextureId, int frameWidth, int frameHeigth) {
        if (beautyFilter == null || frameWidth == 0 || frameHeigth == 0) {
            return oesTextureId;
        }
        if (textureId == 0) {
            textureId = GlTextureUtils.createTexture(null, frameWidth, frameHeigth, GLES20.GL_RGBA);
        }

        beautyFilter.processFrame(oesTextureId, frameWidth, frameHeigth, textureId);

        return textureId;
    }
}
