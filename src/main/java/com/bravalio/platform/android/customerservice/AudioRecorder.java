/*
 * Records microphone audio into one file as AMR-NB and reports progress, completion and errors
 * through a listener supplied at construction. startRecord builds or reuses a MediaRecorder,
 * starts it and begins a 100 ms polling loop that reports loudness in decibels and elapsed time.
 * stopRecord ends the file and returns the duration, while cancelRecord deletes it. The recorder
 * field is the shared state: the polling loop keeps rescheduling only while it is non-null, and
 * stop or cancel set it to null.
 */
package com.bravalio.platform.android.customerservice;

import android.media.MediaRecorder;
import android.os.Handler;

import com.bravalio.platform.android.utility.XinydUtils;

import java.io.File;

public class AudioRecorder {

	public interface OnAudioStatusUpdateListener {
		public void onUpdate(double db,long time);  //录音中.db为分贝数,time为录音时长
		public void onStop(String filePath);         //录音结束.filePath为录音文件路径
		public void onException(Exception e);     //出现异常 
	}
	/**
	 * 1000 * 60 * 10 = 600000 ms, so recording is capped at ten minutes via setMaxDuration.
	 */
	private static final int MAX_LENGTH = 1000 * 60 * 10;// 最大录音时长1000*60*10;

	private MediaRecorder mMediaRecorder;
	private String filePath;
	private OnAudioStatusUpdateListener audioStatusUpdateListener;
	private long startTime;

	/**
	 * Creates the parent directories up front and rejects a null file or listener with
	 * IllegalArgumentException.
	 */
	public AudioRecorder(File file, OnAudioStatusUpdateListener listener) throws Exception {
		if (file == null) {
			throw new IllegalArgumentException("file path empty");
		}
		file.getParentFile().mkdirs();

		filePath = file.getAbsolutePath();
		
		if (listener == null) {
			throw new IllegalArgumentException("init with no listener");
		}
		audioStatusUpdateListener = listener;
	}
	

	public void startRecord() {

		if (mMediaRecorder == null) {
			mMediaRecorder = new MediaRecorder();
		}
		
		try {
			// 设置音频录入源
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			// 设置音频输出格式
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			// 设置音频编码方式
			mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			// 设置输出文件
			mMediaRecorder.setOutputFile(filePath);
			// 设置录音的最大持续时间
			mMediaRecorder.setMaxDuration(MAX_LENGTH);

			mMediaRecorder.prepare();
			mMediaRecorder.start();	
			startTime = System.currentTimeMillis();
			updateMicStatus();
			XinydUtils.logE("startTime"+startTime);
		}catch (Exception e) {
			// Any setup failure releases and clears the recorder so the next startRecord builds a
			// fresh one, and the error goes to the listener rather than the caller.
			mMediaRecorder.release();
			mMediaRecorder = null;
			if(audioStatusUpdateListener!=null){
				audioStatusUpdateListener.onException(e);
			}
		}
	}
		
	
	public long stopRecord()  throws Exception{
		
		long intervalTime=0;
		
		// With no active recorder, nothing is stopped and 0 is returned.
		if (mMediaRecorder == null)
			return intervalTime;
	
		long endTime = System.currentTimeMillis();
		try{
			mMediaRecorder.stop();
			mMediaRecorder.reset();
			mMediaRecorder.release();
			mMediaRecorder = null;
			if(audioStatusUpdateListener!=null){
				audioStatusUpdateListener.onStop(filePath);
			}
			// The path is passed to onStop before being cleared.
			filePath="";		
		}catch (Exception e) {
			mMediaRecorder.reset();
			mMediaRecorder.release();
			mMediaRecorder = null;
			if(audioStatusUpdateListener!=null){
				audioStatusUpdateListener.onException(e);
			}
			// After a failed stop, the partial file is removed once the listener has been told.
			File file = new File(filePath);
			if (file.exists()) {
				file.delete();
			}
			filePath="";
		}
		// Milliseconds since startRecord, e.g. started at 1000 and stopped at 4500 gives 3500,
		// returned on both success and failure.
		return endTime - startTime;
	}
	
	public void cancelRecord() {
		try{
			mMediaRecorder.stop();
			mMediaRecorder.reset();
			mMediaRecorder.release();
			mMediaRecorder = null;			
		}catch (Exception e) {
			mMediaRecorder.reset();
			mMediaRecorder.release();
			mMediaRecorder = null;		
		}
		File file = new File(filePath);
		if (file.exists()) {
			file.delete();
		}
		filePath="";
	}

	private final Handler mHandler = new Handler();
	private Runnable mUpdateMicStatusTimer = new Runnable() {
		public void run() {
			updateMicStatus();
		}
	};

	/**
	 * 更新话筒状态
	 *
	 */
	private void updateMicStatus() {
		if (mMediaRecorder != null) {
			// 20 * log10 of the peak amplitude gives decibels, e.g. 1000 gives 60; values of 1 or
			// less are skipped because they would give 0 or a negative/undefined result.
			double ratio = (double)mMediaRecorder.getMaxAmplitude();//获取声音振幅大小
			if (ratio > 1) {
				double db = 20 * Math.log10(ratio);//分贝
				if(audioStatusUpdateListener!=null){
					audioStatusUpdateListener.onUpdate(db, System.currentTimeMillis() - startTime);
				}
			}
			// Reschedules itself every 100 ms until the recorder has been set to null.
			mHandler.postDelayed(mUpdateMicStatusTimer, 100);
		}
	}
	
}
