/*
 * Queues picture downloads by local file path and runs them on one background worker thread, then
 * tells the waiting messages on the UI thread. addDownloadTaskAndRun adds a message to the set for
 * its target path on the UI thread and starts the worker if none is marked running. Each worker
 * pass takes one path, fetches the first message's picUrl, saves the decoded bitmap as PNG to that
 * path, removes the entry and calls onMessagePicDownloadFinished on every message in it. The
 * worker then calls itself until the queue is empty or 30 further passes are done. downloadQueue,
 * isTaskRunning, loopCount and downloadingUrls are shared between the UI thread and the worker.
 */
package com.bravalio.platform.android.customerservice;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.bravalio.platform.android.utility.XinydUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * 图片下载管理器
 */
class MessagePictureDownloadManager {
    private static final MessagePictureDownloadManager ourInstance = new MessagePictureDownloadManager();
    /**
     * Maps an absolute file path to every message waiting for that file, so one download serves
     * them all.
     */
    private final HashMap<String, HashSet<ImageMessage>> downloadQueue = new HashMap<>();
    /**
     * Set on the UI thread just before a worker is started and cleared by the worker when it
     * stops, so another add only queues work instead of starting a second worker.
     */
    private boolean isTaskRunning = false;
    /**
     * Counts how many times the current worker has called itself; it is reset to 0 whenever the
     * worker stops.
     */
    private int loopCount = 0;
    /**
     * URLs being fetched right now; a path whose URL is already here is dropped from the queue
     * without a download.
     */
    private final HashSet<String> downloadingUrls = new HashSet<String>();

    static MessagePictureDownloadManager getInstance() {
        return ourInstance;
    }

    private MessagePictureDownloadManager() {
    }

    public void addDownloadTaskAndRun(final ImageMessage imageMessage, final File sourceFile, final Activity activity) {
        // Invalid input is never queued: the message, if any, is switched to its no-image state at
        // once.
        if (imageMessage == null || sourceFile == null || TextUtils.isEmpty(sourceFile.getAbsolutePath())
                || sourceFile.isDirectory() || activity == null) {
            if (imageMessage != null) {
                imageMessage.setImageMessageNoImage();
            }
            return;
        }

        // The queue update and the running check happen on the UI thread, so adds from any thread
        // take effect one after another there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String filePath = sourceFile.getAbsolutePath();
                    HashSet<ImageMessage> messageArrayList = downloadQueue.get(filePath);
                    if (messageArrayList == null) {
                        //负责创建一个HashSet
                        messageArrayList = new HashSet<ImageMessage>();
                        synchronized (downloadQueue) {
                            //把图片消息添加到HashSet中
                            messageArrayList.add(imageMessage);
                            //把这个HashSet放到下载队列中
                            downloadQueue.put(filePath, messageArrayList);
                        }
                    } else {
                        synchronized (downloadQueue) {
                            try {
                                boolean isExist = false;
                                for (ImageMessage tempImageMessage : messageArrayList) {
                                    // Only a positive id that matches an id already in the set
                                    // counts as a duplicate; messages with id 0 or less are added
                                    // each time, subject to the set's own equality.
                                    if (tempImageMessage.getMessageId() == imageMessage.getMessageId() && imageMessage.getMessageId() > 0) {
                                        isExist = true;
                                    }
                                }
                                if (!isExist) {
                                    messageArrayList.add(imageMessage);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }

                    // A worker that is already running picks up this entry on a later pass, so
                    // nothing else needs to be done here.
                    if (!isTaskRunning) {
                        isTaskRunning = true;

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                startDownloadImageInNewThread(activity);
                            }
                        }).start();
                    }
                } catch (Exception exd) {
                    exd.printStackTrace();
                }

            }
        });
    }

    /**
     * Handles one queue entry per call, then calls itself on the same thread to handle the next.
     */
    private void startDownloadImageInNewThread(final Activity activity) {
        if (activity == null) {
            // Resetting the flag lets the next add start a new worker.
            this.loopCount = 0;
            this.isTaskRunning = false;
            return;
        }
        try {
            //获取下载队列中的任务
            Set<String> filePathKeys = null;
            filePathKeys = downloadQueue.keySet();
            //如果队列中没有消息，退出循环
            if (filePathKeys == null || filePathKeys.size() == 0) {
                this.loopCount = 0;
                this.isTaskRunning = false;
                return;
            }
            for (String s : filePathKeys) {
                HashSet<ImageMessage> messageArrayList = downloadQueue.get(s);
                for (ImageMessage imageMessage : messageArrayList) {
                }
            }
            // 处理一个任务；任何一种结束方式之后都继续检查队列
            processTask:
            {
                // Takes the first non-empty key in HashMap iteration order, which need not be the
                // order in which paths were added.
                String targetFilePath = "";
                for (String s : filePathKeys) {
                    if (TextUtils.isEmpty(s)) {
                        continue;
                    } else {
                        targetFilePath = s;
                        break;
                    }
                }
                // Only empty keys remain, so the "" entry is removed; otherwise later passes would
                // find it again.
                if (TextUtils.isEmpty(targetFilePath)) {
                    synchronized (downloadQueue) {
                        downloadQueue.remove(targetFilePath);
                    }
                    break processTask;
                }
                //取出targetFilePath对应的消息
                final String tempString = targetFilePath;
                final HashSet<ImageMessage> messages = downloadQueue.get(targetFilePath);
                final HashSet<ImageMessage> finishedMessages_ = messages;
                try {

                    File targetFile = new File(targetFilePath);
                    // Directory targets and empty sets are dropped without notifying anyone.
                    if (targetFile.isDirectory() || messages == null || messages.size() == 0) {
                        synchronized (downloadQueue) {
                            downloadQueue.remove(targetFilePath);
                        }
                        break processTask;
                    }
                    //取出要下载的第一条消息
                    ImageMessage imageMessageData = null;
                    // Only the first non-null message's URL is used; the file it produces is
                    // announced to every message in the set.
                    for (ImageMessage imageMessage : messages) {
                        if (imageMessage != null) {
                            imageMessageData = imageMessage;
                            break;
                        }
                    }

                    if (imageMessageData == null || TextUtils.isEmpty(imageMessageData.getPicUrl())) {
                        synchronized (downloadQueue) {
                            downloadQueue.remove(targetFilePath);
                        }
                        break processTask;
                    }
                    //提取图片的url
                    String imageUrl = imageMessageData.getPicUrl();
                    if (downloadingUrls == null) {
                        break processTask;
                    }
                    //判断队列中是否已经存在相同的url，不存在才下载
                    if (!downloadingUrls.contains(imageUrl)) {
                        downloadingUrls.add(imageUrl);
                        try {
                            //下载图片
                            URL url = new URL(imageUrl);
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            // Connect and read timeouts are set so a stalled server cannot hold up
                            // the worker.
                            connection.setConnectTimeout(10000);
                            connection.setReadTimeout(10000);
                            connection.setRequestMethod("GET");
                            connection.connect();
                            final InputStream is = connection.getInputStream();
                            final Bitmap bitmap = BitmapFactory.decodeStream(is);
                            XinydUtils.logE("bitmap is null:" + (bitmap == null));
                            // The URL is released as soon as the stream has been decoded, before
                            // the file is written.
                            downloadingUrls.remove(imageUrl);
                            if (bitmap != null) {
                                // Overwrites the target file; PNG is lossless, so the quality
                                // value of 100 has no effect.
                                FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                                try {
                                    fileOutputStream.close();
                                    is.close();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                            }
                        } catch (Exception exd) {
                            exd.printStackTrace();
                            // Releasing the URL on failure lets a later entry with the same URL
                            // try again; control then falls through to the notification below.
                            if (downloadingUrls != null && downloadingUrls.contains(imageUrl)) {
                                downloadingUrls.remove(imageUrl);
                            }
                        }
                    } else {
                        synchronized (downloadQueue) {
                            downloadQueue.remove(tempString);
                        }
                        break processTask;
                    }
                    try {
                        synchronized (downloadQueue) {
                            // Reads the set again under the lock, because the UI thread may have
                            // added messages since it was first read, and falls back to the first
                            // copy if the entry is gone. Messages are notified whether or not a
                            // bitmap was saved.
                            HashSet<ImageMessage> finishedMessages = downloadQueue.get(tempString);
                            downloadQueue.remove(tempString);
                            if (finishedMessages == null) {
                                finishedMessages = finishedMessages_;
                            }
                            final HashSet<ImageMessage> finalFinishedMessages = finishedMessages;
                            if (finishedMessages != null && finishedMessages.size() > 0) {
                                if (activity != null) {
                                    // Callbacks run on the UI thread, where the messages are also
                                    // added.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (ImageMessage message : finalFinishedMessages
                                                    ) {
                                                message.onMessagePicDownloadFinished();
                                            }

                                        }
                                    });
                                }

                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } catch (Exception exd) {
                    exd.printStackTrace();
                    // Repeats the same removal and notification so that an error while handling a
                    // path still takes it off the queue and reports to its messages.
                    try {
                        synchronized (downloadQueue) {
                            HashSet<ImageMessage> finishedMessages = downloadQueue.get(tempString);
                            downloadQueue.remove(tempString);
                            if (finishedMessages == null) {
                                finishedMessages = finishedMessages_;
                            }
                            final HashSet<ImageMessage> finalFinishedMessages = finishedMessages;
                            if (finishedMessages != null && finishedMessages.size() > 0) {

                                if (activity != null) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (ImageMessage message : finalFinishedMessages
                                                    ) {
                                                message.onMessagePicDownloadFinished();
                                            }

                                        }
                                    });
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

        } catch (Exception exs) {
            exs.printStackTrace();
        }
        // Each remaining path costs one more call. With 3 paths queued, the calls with loopCount
        // 0, 1 and 2 handle them, and the third sees an empty queue and stops. Once loopCount
        // reaches 30, the worker stops and any entries left wait until the next add starts a new
        // worker.
        if (downloadQueue.size() > 0 && loopCount < 30) {
            XinydUtils.logE("download manager message picture download queue size:" + downloadQueue.size());
            loopCount++;
            startDownloadImageInNewThread(activity);
        } else {
            XinydUtils.logE("download manager message picture exit,count:" + loopCount);
            // Clearing the flag and the counter allows the next add to start a fresh worker.
            this.isTaskRunning = false;
            this.loopCount = 0;
        }
    }
}
