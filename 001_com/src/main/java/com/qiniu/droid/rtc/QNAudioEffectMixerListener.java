/*
 * Reports an effect finishing or failing by its ID, and errors of the mixer as a whole.
 */
package com.qiniu.droid.rtc;

public interface QNAudioEffectMixerListener {
    void onEffectFinished(int effectID);

    void onEffectError(int effectID, int errorCode, String errorMessage);

    void onError(int errorCode, String errorMessage);
}
