/*
 * Sends an Amazon push registration id, with the package name and fixed OS and subtype tags, to
 * the platform server on a background thread, repeating the request in one specific failure case.
 */
package com.bravalio.platform.android.amazon.notification;

import android.text.TextUtils;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.utility.XinydUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class AmazonServerHandler {

    public void registerAppInstance(final String registrationId) {
        XinydUtils.logE("registrationId: "+registrationId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null or empty id sends nothing.
                    if(!TextUtils.isEmpty(registrationId)){
	                    HashMap<String, String> payload = new HashMap<String, String>();
	                    payload.put("reg_id", registrationId);
	                    payload.put("os_type", "android");
	                    payload.put("package_name", Constant.packageName);
	                    payload.put("subtype", "amazon");
	                    int retry = 0;
	                    int error_code;
	                	// A zero error_code stops the loop. A reply without error_code counts as
	                	// -1 and is retried, up to three requests in total: -1, -1, -1 leaves
	                	// retry at 3 and stops. Any other code stops after one request, and an
	                	// exception such as an unparsable reply ends all attempts.
	                	do {
	                		String res = XinydUtils.makeRequest(Constant.platformURL,payload,65290);
	                        XinydUtils.logE("reg_amazon_id: "+res);
	
	                        JSONObject data = new JSONObject(res);
	    					error_code = data.optInt("error_code", -1);
	                        if(error_code == 0)
	                        	break;
	                        retry += 1;
                		}while(error_code == -1 && retry < 3);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
