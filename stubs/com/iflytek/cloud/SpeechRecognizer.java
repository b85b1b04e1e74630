package com.iflytek.cloud;

import android.content.Context;

/**
 * Stand-in for the speech cloud SDK's SpeechRecognizer, which no registry serves. No microphone
 * or cloud is here: listening hears at once the text in heard, which a test or a try sets.
 */
public class SpeechRecognizer {

	/** The text that the next sessions hear; null when no speech service is reachable. */
	public static String heard;

	public static SpeechRecognizer createRecognizer(Context context, Object listener) {
		return new SpeechRecognizer();
	}

	public void setParameter(String key, String value) {
	}

	public void startListening(RecognizerListener listener) {
		listener.onBeginOfSpeech();
		listener.onEndOfSpeech();
		if (heard != null) {
			listener.onResult(new RecognizerResult(heard), true);
		} else {
			listener.onError(new SpeechError("连接不到语音服务"));
		}
	}

	public void cancel() {
	}

	public void destroy() {
	}
}
