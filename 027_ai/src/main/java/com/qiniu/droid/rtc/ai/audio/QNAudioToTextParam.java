/*
 * Plain holder for audio-to-text options, with defaults set on each field.
 */
package com.qiniu.droid.rtc.ai.audio;

public class QNAudioToTextParam {
	public int modelType = 1;
	public String keyWords = "";
	public String voiceID = "";
}
