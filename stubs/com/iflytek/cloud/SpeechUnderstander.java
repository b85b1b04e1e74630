package com.iflytek.cloud;

import android.content.Context;

/**
 * Stand-in for the speech cloud SDK's SpeechUnderstander, which no registry serves. No microphone
 * or cloud is here: a session hears at once and answers with reply, which a test or a try sets.
 */
public class SpeechUnderstander {

	/** The cloud's JSON reply to the next sessions; null when no speech service is reachable. */
	public static String reply;

	public static SpeechUnderstander createUnderstander(Context context, Object listener) {
		return new SpeechUnderstander();
	}

	public void setParameter(String key, String value) {
	}

	public void startUnderstanding(SpeechUnderstanderListener listener) {
		listener.onBeginOfSpeech();
		listener.onEndOfSpeech();
		if (reply != null) {
			listener.onResult(new UnderstanderResult(reply));
		} else {
			listener.onError(new SpeechError("连接不到语音服务"));
		}
	}

	public void cancel() {
	}

	public void destroy() {
	}
}
