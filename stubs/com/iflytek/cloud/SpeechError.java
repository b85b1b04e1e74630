package com.iflytek.cloud;

/**
 * Stand-in for the speech cloud SDK's SpeechError, which no registry serves: what went wrong, in
 * words.
 */
public class SpeechError {

	private final String description;

	public SpeechError(String description) {
		this.description = description;
	}

	public String getErrorDescription() {
		return description;
	}
}
