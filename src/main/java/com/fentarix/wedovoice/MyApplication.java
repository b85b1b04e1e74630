package com.fentarix.wedovoice;

import android.app.Application;
import android.view.WindowManager;

/**
 * Holds the overlay's window parameters for the whole process, so VoiceService finds them again
 * each time it is created.
 */
public class MyApplication extends Application {

	private WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();

	public WindowManager.LayoutParams getMywmParams() {
		return wmParams;
	}
}
