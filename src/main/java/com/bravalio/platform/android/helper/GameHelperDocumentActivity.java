package com.bravalio.platform.android.helper;

import android.app.Activity;
import android.os.Bundle;

/**
 * Help-document screen opened by Xinyd.openHelperActivity for request 529; it reads
 * Constant.helperTargetTiele / Constant.helperTargetId. Not built yet: it shows nothing, and
 * leaving it gives RESULT_CANCELED, which Xinyd reports as onError.
 */
public class GameHelperDocumentActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
	}
}
