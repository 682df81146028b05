package com.qiniu.pili.droid.shortvideo.transcoder.audio;

public class Volume {
    private final float left;
    private final float right;

    public Volume(float left, float right) {
        this.left = left;
        this.right = right;
    }

    public float getLeft() {
        return left;
    }

    public float getRight() {
        return right;
    }
}
