package com.prilador.sdk;

import com.prilador.sdk.net.Parser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Turns a get.php or video.php answer into an AdEntity: each public field of AdEntity is read from
 * the tag of its name. An answer that is not JSON gives an entity with no ad (res -1).
 */
public class AdParser implements Parser {

	@Override
	public Object parse(String response) throws Exception {
		AdEntity ad = new AdEntity();
		JSONObject json;
		try {
			json = new JSONObject(response);
		} catch (Exception e) {
			return ad;
		}
		for (Field field : AdEntity.class.getFields()) {
			String tag = field.getName();
			if (!json.has(tag) || json.isNull(tag)) {
				continue;
			}
			if (field.getType() == int.class) {
				field.setInt(ad, json.optInt(tag));
			} else if (field.getType() == String.class) {
				field.set(ad, json.optString(tag));
			} else {
				ArrayList<String> list = new ArrayList<String>();
				JSONArray array = json.optJSONArray(tag);
				for (int i = 0; array != null && i < array.length(); i++) {
					list.add(array.optString(i));
				}
				field.set(ad, list);
			}
		}
		return ad;
	}
}
