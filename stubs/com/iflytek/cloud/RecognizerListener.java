package com.iflytek.cloud;

import android.os.Bundle;

/**
 * Stand-in for the speech cloud SDK's RecognizerListener, which no registry serves.
 */
public interface RecognizerListener {

	void onBeginOfSpeech();

	void onEndOfSpeech();

	void onResult(RecognizerResult results, boolean isLast);

	void onVolumeChanged(int volume, byte[] data);

	void onError(SpeechError error);

	void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
