package com.iflytek.cloud;

import android.content.Context;

/**
 * Stand-in for the speech cloud SDK's SpeechUtility, which no registry serves: there is no cloud
 * to sign in to, so it does nothing.
 */
public class SpeechUtility {

	public static void createUtility(Context context, String params) {
	}
}
