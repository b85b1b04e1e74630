package com.fentarix.wedovoice.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.fentarix.wedovoice.UnderstanderBean;

public class JsonParser {

	/**
	 * Reads the understanding cloud's reply. Where the top level has no url or answer, they come
	 * from the first of moreResults. A reply that is not JSON gives a bean with no rc.
	 */
	public static UnderstanderBean parseUnderstandResult(String json) {
		UnderstanderBean bean = new UnderstanderBean();
		try {
			JSONObject result = new JSONObject(json);
			bean.setRcCode(result.optString("rc", null));
			bean.setAskContent(result.optString("text", null));
			bean.setServer(result.optString("service", null));
			bean.setOperation(result.optString("operation", null));
			bean.setName(slot(result, "name"));
			bean.setUrl(slot(result, "url"));
			bean.setAnswer(answer(result));

			JSONArray moreResults = result.optJSONArray("moreResults");
			JSONObject first = moreResults == null ? null : moreResults.optJSONObject(0);
			if (first != null) {
				bean.setMoreResultsServer(first.optString("service", null));
				if (bean.getUrl() == null) {
					bean.setUrl(slot(first, "url"));
				}
				if (bean.getAnswer() == null) {
					bean.setAnswer(answer(first));
				}
			}
		} catch (JSONException e) {
		}
		return bean;
	}

	// semantic.slots.<key> of one result, or null.
	private static String slot(JSONObject result, String key) {
		JSONObject semantic = result.optJSONObject("semantic");
		JSONObject slots = semantic == null ? null : semantic.optJSONObject("slots");
		return slots == null ? null : slots.optString(key, null);
	}

	// answer.text of one result, or null.
	private static String answer(JSONObject result) {
		JSONObject answer = result.optJSONObject("answer");
		return answer == null ? null : answer.optString("text", null);
	}
}
