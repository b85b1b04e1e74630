package com.fentarix.wedovoice.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.fentarix.wedovoice.R;

/**
 * The overlay that VoiceService adds to the window manager: question line, answer panel, speaker
 * icon, mic button and close button.
 */
public class FloatView extends FrameLayout {

	public FloatView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.float_view, this);
	}
}
