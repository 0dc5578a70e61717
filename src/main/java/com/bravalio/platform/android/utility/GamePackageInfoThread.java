/*
 * Starts the package-info request and retries after failures: onSuccess continues with
 * afterAutoLogin, and onFailed waits five seconds before requesting again.
 */
package com.bravalio.platform.android.utility;

import com.bravalio.platform.android.Constant;

/**
 * 
 * 获取包信息
 *
 */
class GamePackageInfoThread extends Thread{
	
	@Override
	public void run() {
		
		XinydUtils.OnGetGamePackageInfoListener l = new XinydUtils.OnGetGamePackageInfoListener() {
			
			int count = 0;
			@Override
			public void onSuccess() {
				XinydUtils.afterAutoLogin();
			}
			
			@Override
			public void onFailed() {
				// count persists in this listener across retries: failures 1 to 3 retry, and the
				// fourth ends startup, so at most four requests are made.
				count ++;
				if(count > 3){
					// Startup ends unsuccessful, so the calls waiting on it stop waiting.
					Constant.isStartUpFinished = true;
					if(Constant.activity != null){
						XinydToastUtil.showMessage(Constant.activity, XinydUtils.getWords("networkError"));
					}
				}else{
					// 失败后等待5秒重试
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					XinydUtils.getGamePackageInfo(this);
				}
			}
		};
		
		XinydUtils.getGamePackageInfo(l);
	}
}
