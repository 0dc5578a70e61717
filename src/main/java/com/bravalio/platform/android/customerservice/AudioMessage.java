/*
 * Audio chat message built on Message; the file-path constructor sets fixed message-type and
 * user-type codes, the other leaves both as the superclass sets them.
 */
package com.bravalio.platform.android.customerservice;

import android.app.Activity;
import android.view.View;

public class AudioMessage extends Message{

	public AudioMessage(Activity context,String filePath, String uid) throws Exception {
		super(context);
		messageType = 22276;
		messageUserType = 22118;
	}

	public AudioMessage(Activity context, String contentSource) throws Exception {
		super(context);
	}

	@Override
	protected View createMessageView() {
		return super.createMessageView();
	}

}
