package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the speech cloud SDK's SpeechSynthesizer, which no registry serves. No voice is
 * here: it "speaks" one character every STEP_MS on the main looper and reports it as the real one
 * would.
 */
public class SpeechSynthesizer implements Runnable {

	public static final int STEP_MS = 200;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private SynthesizerListener listener;
	private String text;
	private int spoken;
	private boolean isSpeaking;

	public static SpeechSynthesizer createSynthesizer(Context context, Object listener) {
		return new SpeechSynthesizer();
	}

	public void setParameter(String key, String value) {
	}

	public void startSpeaking(String text, SynthesizerListener listener) {
		stopSpeaking();
		if (text == null || text.isEmpty()) {
			listener.onCompleted(new SpeechError("没有要朗读的文字"));
			return;
		}
		this.listener = listener;
		this.text = text;
		spoken = 0;
		isSpeaking = true;
		listener.onSpeakBegin();
		handler.postDelayed(this, STEP_MS);
	}

	@Override
	public void run() {
		spoken++;
		listener.onSpeakProgress(spoken * 100 / text.length(), 0, spoken);
		if (spoken < text.length()) {
			handler.postDelayed(this, STEP_MS);
		} else {
			isSpeaking = false;
			listener.onCompleted(null);
		}
	}

	/** Stays true while paused. */
	public boolean isSpeaking() {
		return isSpeaking;
	}

	public void pauseSpeaking() {
		handler.removeCallbacks(this);
		listener.onSpeakPaused();
	}

	public void resumeSpeaking() {
		handler.postDelayed(this, STEP_MS);
		listener.onSpeakResumed();
	}

	/** Ends speech with no callback. */
	public void stopSpeaking() {
		handler.removeCallbacks(this);
		isSpeaking = false;
	}

	public void destroy() {
		stopSpeaking();
	}
}
