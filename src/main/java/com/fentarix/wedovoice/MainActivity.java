package com.fentarix.wedovoice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher entry: starts VoiceService, which shows the overlay, and finishes at once.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, VoiceService.class));
		finish();
	}
}
