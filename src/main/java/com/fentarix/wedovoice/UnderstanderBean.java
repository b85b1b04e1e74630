/*
 * Carries the understanding reply's fields from JsonParser.parseUnderstandResult to the code that
 * reads them. Each field is a plain get/set pair with no checks, so it holds whatever was last
 * set, null included.
 */
package com.fentarix.wedovoice;

/**
 * The understanding cloud's reply as VoiceService reads it. JsonParser fills it; a field the reply
 * lacks stays null.
 */
public class UnderstanderBean {

	/**
	 * The reply's rc as text. It is null when the reply had no rc or was not JSON, as the parser
	 * test checks.
	 */
	private String rcCode;
	private String askContent;
	private String server;
	private String operation;
	private String name;
	private String url;
	private String answer;
	/**
	 * The service of the first moreResults entry. The parser copies url and answer from that entry
	 * only where the top level lacked them.
	 */
	private String moreResultsServer;

	public String getRcCode() {
		return rcCode;
	}

	public void setRcCode(String rcCode) {
		this.rcCode = rcCode;
	}

	public String getAskContent() {
		return askContent;
	}

	public void setAskContent(String askContent) {
		this.askContent = askContent;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public String getMoreResultsServer() {
		return moreResultsServer;
	}

	public void setMoreResultsServer(String moreResultsServer) {
		this.moreResultsServer = moreResultsServer;
	}
}
