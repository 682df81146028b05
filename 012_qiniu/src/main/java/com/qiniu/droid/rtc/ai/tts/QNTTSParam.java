/*
 * Speech request: content, plus defaults of speaker 0, audio type 3, and volume and speed 1.0.
 */
package com.qiniu.droid.rtc.ai.tts;

public class QNTTSParam {
    public String content;
    public int spkID = 0;
    public int audioType = 3;   // 音频类型
    public double volume = 1.0;
    public double speed = 1.0;
}
