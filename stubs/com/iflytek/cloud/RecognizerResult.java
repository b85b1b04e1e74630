package com.iflytek.cloud;

/**
 * Stand-in for the speech cloud SDK's RecognizerResult, which no registry serves: the heard text.
 */
public class RecognizerResult {

	private final String result;

	public RecognizerResult(String result) {
		this.result = result;
	}

	public String getResultString() {
		return result;
	}
}
