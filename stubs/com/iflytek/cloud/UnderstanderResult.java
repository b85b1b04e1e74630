package com.iflytek.cloud;

/**
 * Stand-in for the speech cloud SDK's UnderstanderResult, which no registry serves: the cloud's
 * JSON reply.
 */
public class UnderstanderResult {

	private final String result;

	public UnderstanderResult(String result) {
		this.result = result;
	}

	public String getResultString() {
		return result;
	}
}
