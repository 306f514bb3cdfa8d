// Stand-in for the app engine's call context: the parameters of one JS call, and the callback
// that each success hands its result to, with whether it is the call's last.
package com.uzmap.pkg.uzcore.uzmodule;

import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

public class UZModuleContext {

	private final JSONObject params;
	private final BiConsumer<JSONObject, Boolean> callback;

	public UZModuleContext(JSONObject params, BiConsumer<JSONObject, Boolean> callback) {
		this.params = params;
		this.callback = callback;
	}

	public String optString(String name) {
		return params.optString(name);
	}

	public String optString(String name, String fallback) {
		return params.optString(name, fallback);
	}

	public int optInt(String name) {
		return params.optInt(name);
	}

	public JSONArray optJSONArray(String name) {
		return params.optJSONArray(name);
	}

	public void success(JSONObject ret, boolean last) {
		callback.accept(ret, last);
	}
}
