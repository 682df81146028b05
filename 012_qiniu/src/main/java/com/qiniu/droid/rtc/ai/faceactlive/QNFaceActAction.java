package com.qiniu.droid.rtc.ai.faceactlive;

/**
 * The actions of action liveness, by the service's code.
 */
public enum QNFaceActAction {
    BLINK(1),
    LIFT_UP(2),
    LOW_DOWN(3),
    SHAKE(4);

    public final int value;

    QNFaceActAction(int value) {
        this.value = value;
    }
}
