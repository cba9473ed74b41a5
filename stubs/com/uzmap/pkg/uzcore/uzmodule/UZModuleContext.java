package com.uzmap.pkg.uzcore.uzmodule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the host SDK's UZModuleContext: the arguments of one script call, and the
 * callbacks that the call delivers to the script, kept in order for the host side to read. **/
public class UZModuleContext extends JSONObject {

	public final List<JSONObject> results = new ArrayList<JSONObject>();

	public UZModuleContext(String json) throws JSONException {
		super(json);
	}

	public void success(JSONObject ret, boolean delete) {
		try {
			results.add(new JSONObject(ret.toString()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
