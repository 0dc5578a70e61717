/*
 * Parses one help-list entry with defaults, so a missing field never throws.
 */
package com.bravalio.platform.android.helper;

import com.bravalio.platform.android.Constant;

import org.json.JSONObject;

/**
 * A help document of the list from get_list_of_help_system, as chosen in
 * GameHelperDocumentActivity (Constant.targetDocumentObject).
 */
public class DocumentObject {
	public int id;
	public String title;
	public long updateTime;

	public DocumentObject(JSONObject json) {
		// A missing id becomes -1, the same value the document activity uses to mean no target id.
		id = json.optInt("id", -1);
		title = json.optString("title", "");
		updateTime = json.optLong("update_time", 0);
	}

	/**
	 * Name of the local copy in XinydFileUtils' article cache: one per document, language and
	 * version, so a changed or translated document is fetched again.
	 */
	public String getCacheName() {
		// With id 12, Constant.language "en" and update_time 1700 the name is help_12_en_1700; a
		// newer update_time produces a new name, so the old copy is not reused.
		return "help_" + id + "_" + Constant.language + "_" + updateTime;
	}
}
