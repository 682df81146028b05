/*
 * Plain holder for a minimum and maximum code length, defaulting to 1 and 3.
 */
package com.qiniu.droid.rtc.ai.faceactlive;

public class QNFaceActLiveCodeParam {
	public int min_code_length = 1;
	public int max_code_length = 3;
}
