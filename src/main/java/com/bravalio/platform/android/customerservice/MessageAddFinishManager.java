/*
 * Counts pending message additions and fires one callback once as many finishes have arrived as
 * listeners were handed out. Every getListener call must come before the finishes it should wait
 * for, or the callback can fire early.
 */
package com.bravalio.platform.android.customerservice;

public class MessageAddFinishManager {
	
	public static interface MessageAddFinishListener {
		public void onFinished(Message msg);
	}
	private MessageAddFinishListener listener = null;
	private int messageCount = 0;
	private int finishedMessageCount = 0;
	
	public static interface AllMessageAddFinishListener {
		public void onFinished();
	}
	public MessageAddFinishManager(final AllMessageAddFinishListener listener) {
		this.listener = new MessageAddFinishListener() {
			
			@Override
			public void onFinished(Message msg) {
				finishedMessageCount++;
				if (finishedMessageCount >= messageCount) {
					if (listener != null) {
						listener.onFinished();
					}
				}
			}
		};
	}
	
	public MessageAddFinishListener getListener() {
		// Each call adds one expected finish; all callers receive the same shared listener.
		messageCount++;
		return listener;
	}
}
