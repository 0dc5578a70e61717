/*
 * Builds, sends and orders one customer-service chat message, and serves as the base that concrete
 * message kinds extend through createMessageView and preSendMessage. getMessageView turns the
 * message into a chat row: player messages sit on the right with a status icon, robot and GM
 * messages on the left, and notices in the middle. sendWithHttp posts the message on a background
 * thread and drives the status icon through changeLoadingStatus. Robot replies are shown directly,
 * while GM replies and extra messages go to the activity's database and trigger one GM refresh.
 * compareTo sorts messages by server id, then by timestamp.
 */
package com.bravalio.platform.android.customerservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.utility.XinydFileUtils;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sorting by compareTo puts messages that have server ids first, in id order, and messages without
 * an id (-1) at the end.
 */
public class Message implements Comparable<Message> {
    /**
     * Shared by every instance and replaced by each constructor call, so it always points at the
     * folder of the user who was current at the last construction.
     */
    public static File FILE_PARENT_DIR = null;

    /**
     * Internal kind codes. Only text and image have wire names (see getMessageTypeString); any
     * other code maps to an empty msg_type string.
     */
    public static final int MESSAGE_TYPE_TEXT = 0x5701;// text
    public static final int MESSAGE_TYPE_IMAGE = 0x5702;// photo
    public static final int MESSAGE_TYPE_FILE = 0x5703;// file
    public static final int MESSAGE_TYPE_AUDIO = 0x5704;// audio
    public static final int MESSAGE_TYPE_UNKNOWN = -1;

    public static final String MESSAGE_TYPE_TEXT_STRING = "text";// text
    public static final String MESSAGE_TYPE_IMAGE_STRING = "photo";// photo

    /**
     * Values kept in questionDoneStatus; this class only stores and returns them.
     */
    public static final int MESSAGE_DONE_STATUS_NOT_DONE = 0;//未解决
    public static final int MESSAGE_DONE_STATUS_NEED_RATE = 1;//需要评价
    public static final int MESSAGE_DONE_STATUS_DONE = 2;//已经解决

    /**
     * Decides the side, icon, bubble background and send route of a message. PLAYER_* rows are the
     * user's own and get a status icon; MIDDLE_* rows are centred notices.
     */
    public static final int MESSAGE_USER_TYPE_PLAYER_AI = 0x5665;// 玩家-机器人
    public static final int MESSAGE_USER_TYPE_PLAYER_GM = 0x5666;// 玩家-GM
    public static final int MESSAGE_USER_TYPE_AI = 0x5667;// 机器人
    public static final int MESSAGE_USER_TYPE_GM = 0x5668;// GM
    public static final int MESSAGE_USER_TYPE_MIDDLE_AI = 0x5669;// 中间显示
    public static final int MESSAGE_USER_TYPE_MIDDLE_GM = 0x5670;// 中间显示
    public static final int MESSAGE_USER_TYPE_UNKNOWN = -1;

    /**
     * Passed as the mid argument of XinydUtils.makeCustomerRequest to pick the server action.
     */
    public static final String MID_MANUAL = "send_msg_to_gm";
    public static final String MID_AI = "send_msg_to_robot";
    public static final String MID_START_ROBOT_CHAT = "start_robot_chat";

    /**
     * View ids that let the RelativeLayout rules in getMessageView place the bubble beside the
     * icon and the status image beside the bubble.
     */
    private final static int ID_ICON = 0x2855;
    private final static int ID_MESSAGE = 0x2856;

    /**
     * Stored as the tag of loadingStatusImage so the retry tap can read the last state back.
     */
    private static final int LOADING_STATUS_DEFAULT = 0;
    private static final int LOADING_STATUS_LOADING = 1;
    private static final int LOADING_STATUS_FAILED = 2;
    /**
     * SUCCESS has the same value as DEFAULT (0), so both go through the same branch in
     * changeLoadingStatus and hide the status image.
     */
    private static final int LOADING_STATUS_SUCCESS = 0;

    protected String contentSource = "";// 在发送时是文件地址/内容，在接收时是返回的json内容
    protected int messageType = MESSAGE_TYPE_TEXT;
    protected int messageUserType = MESSAGE_USER_TYPE_UNKNOWN;
    protected long timeMillis = 0;// 单位是秒
    protected String uid = "";//所属的用户id
    /**
     * -1 means the server has not assigned an id yet; compareTo relies on this marker.
     */
    protected long messageId = -1;
    protected int questionDoneStatus = 0;

    /**
     * Only the image built by the latest getMessageView call is kept here, so status changes reach
     * only the most recently created row for this message.
     */
    private ImageView loadingStatusImage = null;
    public boolean isSent = false;// 是否已经发送了

    /**
     * Used for view creation, resource lookup and UI-thread posting; getMessageView and
     * sendWithHttp replace it with the activity passed to them.
     */
    protected Activity mActivity = null;

    /**
     * Sent as the "message" request field. The base class never assigns it, so it stays empty
     * unless preSendMessage in a subclass fills it.
     */
    protected String contentToSend = "";//在点击发送的时候再设置

    /**
     * Needs a non-null activity, a non-null Constant.CURRENT_USER and available external storage,
     * because the user id and the pictures directory are dereferenced with no null check.
     */
    protected Message(Activity activity) throws Exception {
        if (activity == null) {
            throw new IllegalArgumentException("argument activity is null");
        }
        mActivity = activity;
        // The path is <app pictures dir>/<user id>/, which keeps each user's cached files in a
        // separate folder.
        File temp = new File(mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + Constant.CURRENT_USER.getUserId() + "/");
        if (temp == null) {
            throw new Exception("can not get file cache dir");
        }
        // mkdirs creates missing parent folders too; its result is not checked, so a failure only
        // shows up later when files are written.
        if (!temp.exists()) {
            temp.mkdirs();
        }
        // Assigned last, so the static folder changes only after the directory has been built and
        // created.
        FILE_PARENT_DIR = temp;
    }

    /**
     * @param contentSource 消息的内容或者路径
     * @param messageType   消息的类型
     * @param timeMillis    消息的时间（unix绝对时间，单位：秒）
     */
    protected Message(Activity activity, String contentSource, int messageType, int messageUserType, String timeMillis, String uid) throws Exception {
        // Runs the folder setup first, so an exception there aborts construction before any field
        // below is set.
        this(activity);
        this.messageType = messageType;
        this.messageUserType = messageUserType;
        this.contentSource = contentSource;

        // A parse failure is logged and leaves 0, so a bad or empty timestamp is treated the same
        // as a missing one.
        Long tempTimeMillis = 0L;
        if (!TextUtils.isEmpty(timeMillis)) {
            try {
                tempTimeMillis = Long.parseLong(timeMillis);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A zero or unparseable value falls back to now in seconds. For example "1500" is stored
        // as 1500, while "" or "abc" becomes System.currentTimeMillis() / 1000.
        if (tempTimeMillis != 0) {
            this.timeMillis = tempTimeMillis;
        } else {
            this.timeMillis = System.currentTimeMillis() / 1000;
        }

        // An explicit uid wins; otherwise the current user's id is used, and if that is empty too
        // the field keeps its empty default.
        if (!TextUtils.isEmpty(uid)) {
            this.uid = uid;
        } else if (Constant.CURRENT_USER != null) {
            String checkUid = Constant.CURRENT_USER.getUserId();
            if (!TextUtils.isEmpty(checkUid)) {
                this.uid = checkUid;
            }
        }
    }

    /**
     * Hook for subclasses to supply the bubble content. The base returns null, which leaves an
     * empty bubble with only the background.
     */
    protected View createMessageView() {
        return null;
    }

    /**
     * Builds the whole row: an outer RelativeLayout holding the icon, the bubble (ID_MESSAGE) and,
     * for player messages, the status image. Unknown user types return null. Any other exception
     * is logged and returns the partly built row. The row's tag is set to this message so callers
     * can map a view back to its Message.
     */
    public View getMessageView(CustomerServiceActivity activity) {
        RelativeLayout messageBackgroundRelativeLayout = null;
        // A null argument keeps the activity captured at construction, so rows can still be
        // rebuilt without one.
        if (activity != null) {
            mActivity = activity;
        }
        try {
            if (mActivity == null) return null;
            messageBackgroundRelativeLayout = new RelativeLayout(mActivity);
            // LinearLayout params, because the row is meant to sit in a vertical LinearLayout; the
            // switch below casts them back to that type to widen one side margin.
            LinearLayout.LayoutParams temp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            temp.setMargins(XinydUtils.dip2px(mActivity, 5), XinydUtils.dip2px(mActivity, 5), XinydUtils.dip2px(mActivity, 5), XinydUtils.dip2px(mActivity, 5));
            messageBackgroundRelativeLayout.setLayoutParams(temp);
            LinearLayout.LayoutParams lp = null;

            // Called before the layout is chosen, so the middle-row branch can restyle the
            // returned view.
            View internalMessageView = createMessageView();
            RelativeLayout dialogBackgroundLayout = new RelativeLayout(mActivity);
            RelativeLayout.LayoutParams temp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            dialogBackgroundLayout.setLayoutParams(temp2);
            dialogBackgroundLayout.setId(ID_MESSAGE);
            dialogBackgroundLayout.setGravity(Gravity.CENTER);

            if (internalMessageView != null) {
                dialogBackgroundLayout.addView(internalMessageView);
            }
            String icon = "";
            String dialogBackground = "";
            // Player rows get an 80dp left margin and are pushed right; robot and GM rows get an
            // 80dp right margin and sit left. The wide margin stops a bubble from spanning the
            // full width.
            switch (messageUserType) {
                case MESSAGE_USER_TYPE_PLAYER_GM:
                case MESSAGE_USER_TYPE_PLAYER_AI:
                    messageBackgroundRelativeLayout.setGravity(Gravity.END);
                    // 右边
                    icon = "anony";
                    dialogBackground = "duihuakuang2";
                    lp = (LinearLayout.LayoutParams) messageBackgroundRelativeLayout
                            .getLayoutParams();
                    lp.setMargins(XinydUtils.dip2px(mActivity, 80),
                            XinydUtils.dip2px(mActivity, 5),
                            XinydUtils.dip2px(mActivity, 5),
                            XinydUtils.dip2px(mActivity, 5));
                    break;
                case MESSAGE_USER_TYPE_GM:
                    messageBackgroundRelativeLayout.setGravity(Gravity.START);
                    // 左边
                    icon = "administrator";
                    dialogBackground = "duihuakuang1";
                    lp = (LinearLayout.LayoutParams) messageBackgroundRelativeLayout
                            .getLayoutParams();
                    lp.setMargins(XinydUtils.dip2px(mActivity, 5),
                            XinydUtils.dip2px(mActivity, 5),
                            XinydUtils.dip2px(mActivity, 80),
                            XinydUtils.dip2px(mActivity, 5));
                    break;
                case MESSAGE_USER_TYPE_AI:
                    messageBackgroundRelativeLayout.setGravity(Gravity.START);
                    // 左边
                    icon = "robot";
                    dialogBackground = "duihuakuang1";
                    lp = (LinearLayout.LayoutParams) messageBackgroundRelativeLayout
                            .getLayoutParams();
                    lp.setMargins(XinydUtils.dip2px(mActivity, 5),
                            XinydUtils.dip2px(mActivity, 5),
                            XinydUtils.dip2px(mActivity, 80),
                            XinydUtils.dip2px(mActivity, 5));
                    break;
                // Notices have no icon: icon stays "", so getPicResId returns 0 and no icon is
                // set.
                case MESSAGE_USER_TYPE_MIDDLE_AI:
                case MESSAGE_USER_TYPE_MIDDLE_GM:
                    messageBackgroundRelativeLayout.setGravity(Gravity.CENTER);
                    dialogBackground = "tongzhikuang1";
                    switch (messageType) {
                        case Message.MESSAGE_TYPE_TEXT:
                            // 修改字体
                            try {
                                // Assumes text content is a TextView; any other view makes the
                                // cast throw, which is logged and leaves the default style.
                                TextView dialogTextView = (TextView) internalMessageView;
                                dialogTextView.setTextSize(10);
                                dialogTextView.setSingleLine(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case Message.MESSAGE_TYPE_AUDIO:// 音频
                        case Message.MESSAGE_TYPE_FILE:// 文件
                        case Message.MESSAGE_TYPE_IMAGE:// 图片
                            break;
                    }
                    break;
                // Returning here, inside the try, skips setTag, so the caller gets null rather
                // than an untagged row.
                default:
                    return null;
            }

            if (lp != null) {
                messageBackgroundRelativeLayout.setLayoutParams(lp);
            }
            // Both names go through the package fallback chain in getPicResId; 0 means not found,
            // so the image or background is simply left unset.
            int localIcon = getPicResId(icon);
            int localDialogBackground = getPicResId(dialogBackground);

            ImageView iconImageView = new ImageView(mActivity);
            // Tapping the avatar shows the message id in a toast, so -1 means the message has not
            // been confirmed by the server.
            iconImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    XinydToastUtil.showMessage(mActivity, "msg id:" + messageId);
                }
            });
            // Size, margins and ID_ICON are set only when the icon resource exists; the placement
            // branches below read these layout params back.
            if (localIcon > 0) {
                iconImageView.setScaleType(ScaleType.CENTER_CROP);
                RelativeLayout.LayoutParams temp3 = new RelativeLayout.LayoutParams(
                        XinydUtils.dip2px(mActivity, 40), XinydUtils.dip2px(mActivity, 40));
                temp3.setMargins(XinydUtils.dip2px(mActivity, 5), 0,
                        XinydUtils.dip2px(mActivity, 5), 0);
                iconImageView.setLayoutParams(temp3);
                iconImageView.setImageResource(localIcon);
                iconImageView.setId(ID_ICON);
            }

            if (localDialogBackground > 0) {
                dialogBackgroundLayout.setBackgroundResource(localDialogBackground);
            }

            // The second pass places children with RelativeLayout rules, which only work once the
            // parent gravity and the ids above are set.
            switch (messageUserType) {
                case MESSAGE_USER_TYPE_PLAYER_AI:
                case MESSAGE_USER_TYPE_PLAYER_GM:
                    if (iconImageView != null) {
                        RelativeLayout.LayoutParams iconLayoutParams = (RelativeLayout.LayoutParams) iconImageView
                                .getLayoutParams();
                        iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        iconImageView.setLayoutParams(iconLayoutParams);
                        messageBackgroundRelativeLayout.addView(iconImageView);
                    }
                    if (dialogBackgroundLayout != null) {
                        RelativeLayout.LayoutParams dialogLayoutParams = (RelativeLayout.LayoutParams) dialogBackgroundLayout
                                .getLayoutParams();
                        // The bubble sits left of the right-aligned icon. The status image is
                        // placed left of the bubble, so the visual order is status, bubble, icon.
                        dialogLayoutParams.addRule(RelativeLayout.LEFT_OF, ID_ICON);
                        dialogLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        dialogBackgroundLayout.setLayoutParams(dialogLayoutParams);
                        messageBackgroundRelativeLayout.addView(dialogBackgroundLayout);
                    }
                    // Starts hidden, with no tag, until changeLoadingStatus runs; it is stretched
                    // to the bubble's height by the top and bottom rules.
                    loadingStatusImage = new ImageView(mActivity);
                    RelativeLayout.LayoutParams loadingStatusLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    loadingStatusLayoutParams.addRule(RelativeLayout.ALIGN_TOP, ID_MESSAGE);
                    loadingStatusLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, ID_MESSAGE);
                    loadingStatusLayoutParams.addRule(RelativeLayout.LEFT_OF, ID_MESSAGE);
                    loadingStatusImage.setLayoutParams(loadingStatusLayoutParams);
                    loadingStatusImage.setScaleType(ScaleType.CENTER_INSIDE);
                    loadingStatusImage.setVisibility(View.GONE);
                    loadingStatusImage.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Only a FAILED tag opens the retry dialog. Before the first
                                // status change the tag is null, so the unboxing throws, the catch
                                // logs it and the tap does nothing.
                                if ((int) loadingStatusImage.getTag() == LOADING_STATUS_FAILED) {
                                    new AlertDialog.Builder(mActivity)
                                            .setTitle("消息未发送成功")
                                            .setMessage("是否重新发送？")
                                            .setPositiveButton("是",
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog,
                                                                            int which) {
                                                            // The row is removed first because sendWithHttp adds
                                                            // the message to the screen again; skipping the
                                                            // removal would show it twice.
                                                            if (mActivity instanceof CustomerServiceActivity) {
                                                                // 自动再发一次
                                                                ((CustomerServiceActivity) mActivity)
                                                                        .removeGMMessageInScreenOnly(Message.this);// 先把这个消息删掉
                                                                Message.this
                                                                        .sendWithHttp((CustomerServiceActivity) mActivity);
                                                            }
                                                        }
                                                    })
                                            .setNegativeButton("否",
                                                    null)
                                            .create().show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    loadingStatusImage.setBackgroundColor(Color.TRANSPARENT);
                    messageBackgroundRelativeLayout.addView(loadingStatusImage);
                    break;
                case MESSAGE_USER_TYPE_AI:
                case MESSAGE_USER_TYPE_GM:
                    if (iconImageView != null) {
                        RelativeLayout.LayoutParams iconLayoutParams = (RelativeLayout.LayoutParams) iconImageView
                                .getLayoutParams();
                        iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        iconLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        iconImageView.setLayoutParams(iconLayoutParams);
                        messageBackgroundRelativeLayout.addView(iconImageView);
                    }
                    if (dialogBackgroundLayout != null) {
                        RelativeLayout.LayoutParams dialogLayoutParams = (RelativeLayout.LayoutParams) dialogBackgroundLayout
                                .getLayoutParams();
                        // Mirror of the player layout: icon on the left, bubble to its right, and
                        // no status image, since incoming messages are never sent from here.
                        dialogLayoutParams.addRule(RelativeLayout.RIGHT_OF, ID_ICON);
                        dialogLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        dialogBackgroundLayout.setLayoutParams(dialogLayoutParams);
                        messageBackgroundRelativeLayout.addView(dialogBackgroundLayout);
                    }
                    break;
                case MESSAGE_USER_TYPE_MIDDLE_AI:
                case MESSAGE_USER_TYPE_MIDDLE_GM:
                    // Centred by the parent gravity set earlier, so no extra placement rules are
                    // added.
                    if (dialogBackgroundLayout != null) {
                        messageBackgroundRelativeLayout.addView(dialogBackgroundLayout);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            XinydUtils.logE("get message view on exception");
        }
        // Reached both after normal building and after a caught exception, so a partly built row
        // is still tagged.
        if (messageBackgroundRelativeLayout != null) {
            messageBackgroundRelativeLayout.setTag(this);
        }
        return messageBackgroundRelativeLayout;
    }

    /**
     * Does nothing when activity is null. Otherwise it shows the message, runs preSendMessage,
     * posts it and handles the reply on a new thread. Every outcome is reported through
     * changeLoadingStatus, which posts its view changes back to the UI thread.
     */
    public void sendWithHttp(final CustomerServiceActivity activity) {
        if (activity != null) {
            this.mActivity = activity;
            new Thread() {
                public void run() {
                    String theResult = "";
                    try {
                        // 先传到聊天页面上
                        activity.addMessageAndShow(Message.this, true, false);
                        changeLoadingStatus(LOADING_STATUS_LOADING);
                        // Runs on the background thread, so a subclass may do slow work here (such
                        // as uploadFile) before contentToSend is read. An exception marks the send
                        // as failed.
                        preSendMessage();
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("message", contentToSend);
                        params.put("msg_type", getMessageTypeString(messageType));
                        String mid = "";
                        // Robot messages go to send_msg_to_robot. GM messages go to send_msg_to_gm
                        // with the last GM message id, so the server can return what came after
                        // it.
                        if (messageUserType == MESSAGE_USER_TYPE_PLAYER_AI) {
                            mid = MID_AI;
                        } else if (messageUserType == MESSAGE_USER_TYPE_PLAYER_GM) {
                            mid = MID_MANUAL;
                            long lastGMMessageId = activity.getLastGMMessageId();
                            XinydUtils.logE("last gm msg id:" + lastGMMessageId);
                            // An id of 0 or below is taken as no history, and start_msg_id is then
                            // left out of the request.
                            if (lastGMMessageId > 0) {
                                params.put("start_msg_id",
                                        String.valueOf(lastGMMessageId));
                            }
                        }
                        // Posts to the platform URL; the reply is parsed as JSON, so a body that
                        // is not valid JSON throws and ends in the FAILED state.
                        theResult = XinydUtils.makeCustomerRequest(Constant.platformURL, params, mid);
                        JSONObject jobj = new JSONObject(theResult);
                        // optInt defaults to -1, so a reply without error_code counts as a
                        // failure; only an explicit 0 is success.
                        if (jobj.optInt("error_code", -1) == 0) {// 成功了
                            if (messageUserType == MESSAGE_USER_TYPE_PLAYER_AI) {
                                // A robot reply carries the answer in reply_msg, which is shown on
                                // screen directly and not written to the database.
                                JSONObject res = jobj.optJSONObject("reply_msg");
                                if (res != null) {// 成功了
                                    Message tempMsg = MessageFactory
                                            .createNewMessageFromServerResponse(
                                                    mActivity, res);
                                    if (tempMsg != null) {// 插入消息到聊天界面上
                                        activity.addMessageAndShow(tempMsg, false, false);
                                        changeLoadingStatus(LOADING_STATUS_SUCCESS);
                                    }
                                } else {
                                    changeLoadingStatus(LOADING_STATUS_FAILED);
                                }
                            } else if (messageUserType == MESSAGE_USER_TYPE_PLAYER_GM) {
                                try {
                                    JSONObject msg = jobj.optJSONObject("this_msg");
                                    if (msg != null) {
                                        Message thisMessage = MessageFactory
                                                .createNewMessageFromServerResponse(
                                                        mActivity, msg);
                                        if (thisMessage != null) {
                                            // Each database insert gets a listener from this
                                            // manager, and the refresh of GM messages runs once in
                                            // onFinished instead of after every insert.
                                            MessageAddFinishManager messageAddFinishManager = new MessageAddFinishManager(new MessageAddFinishManager.AllMessageAddFinishListener() {
                                                @Override
                                                public void onFinished() {
                                                    if (mActivity instanceof CustomerServiceActivity) {
                                                        ((CustomerServiceActivity) mActivity).refreshGMMessages(true);
                                                    }
                                                }
                                            });
                                            // The confirmed copy from the server is stored instead
                                            // of this local message, so the refresh picks up the
                                            // server's id and time.
                                            if (mActivity instanceof CustomerServiceActivity) {
                                                // 插入数据库
                                                ((CustomerServiceActivity) mActivity)
                                                        .addMessageToDB(thisMessage, messageAddFinishManager.getListener());
                                                changeLoadingStatus(LOADING_STATUS_SUCCESS);
                                            }

                                            // 还有就是extra_msg_list，换句话说就是额外的消息json数组
                                            try {
                                                // Each entry is handled in its own try, so one bad
                                                // entry is logged and skipped without losing the
                                                // rest or the status already set.
                                                JSONArray jarray = jobj
                                                        .optJSONArray("extra_msg_list");
                                                if (jarray != null && jarray.length() > 0) {
                                                    for (int i = 0; i < jarray.length(); i++) {
                                                        try {
                                                            JSONObject temp = (JSONObject) jarray
                                                                    .get(i);
                                                            Message extra = MessageFactory
                                                                    .createNewMessageFromServerResponse(
                                                                            mActivity, temp);
                                                            if (extra != null) {
                                                                if (mActivity instanceof CustomerServiceActivity) {
                                                                    // 插入数据库
                                                                    ((CustomerServiceActivity) mActivity)
                                                                            .addMessageToDB(extra, messageAddFinishManager.getListener());
                                                                }
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            changeLoadingStatus(LOADING_STATUS_FAILED);
                                        }
                                    } else {
                                        changeLoadingStatus(LOADING_STATUS_FAILED);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        } else {
                            changeLoadingStatus(LOADING_STATUS_FAILED);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        changeLoadingStatus(LOADING_STATUS_FAILED);
                    }
                    super.run();
                }
            }.start();
        }
    }

    /**
     * 预发送
     */
    public void preSendMessage() throws Exception {

    }

    /**
     * The view is touched only inside runOnUiThread, so it is safe to call from the send thread.
     * Without an activity the call does nothing.
     */
    private void changeLoadingStatus(final int loadingStatus) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (loadingStatusImage != null) {
                            // The tag is written before the image changes, so the retry tap always
                            // reads the newest state.
                            loadingStatusImage.setTag(loadingStatus);
                        }
                        switch (loadingStatus) {
                            // Also matches DEFAULT, since both are 0; the animation is cleared so
                            // a hidden spinner stops running.
                            case LOADING_STATUS_SUCCESS:
                                if (loadingStatusImage != null) {
                                    loadingStatusImage.clearAnimation();
                                    loadingStatusImage.setVisibility(View.GONE);
                                }
                                break;
                            // The failed image is shown and is the only state the retry dialog
                            // reacts to.
                            case LOADING_STATUS_FAILED:
                                if (loadingStatusImage != null) {
                                    try {
                                        loadingStatusImage.clearAnimation();
                                        loadingStatusImage.setImageResource(getPicResId("loading_failed"));
                                        loadingStatusImage.setVisibility(View.VISIBLE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            // The animation is looked up like images: the resource package first,
                            // then Constant.packageName, then the app's own package.
                            case LOADING_STATUS_LOADING:
                                try {
                                    if (loadingStatusImage != null) {
                                        loadingStatusImage.setImageResource(getPicResId("loading"));
                                        int resId = 0;
                                        if (!TextUtils.isEmpty(Constant.resPackageName)) {
                                            resId = mActivity.getResources().getIdentifier("loading_animation", "anim", Constant.resPackageName);
                                        }
                                        if (resId == 0) {
                                            if (!TextUtils.isEmpty(Constant.packageName)) {
                                                resId = mActivity.getResources().getIdentifier("loading_animation", "anim", Constant.packageName);
                                            }
                                        }
                                        if (resId == 0) {
                                            resId = mActivity.getResources().getIdentifier("loading_animation", "anim", mActivity.getPackageName());
                                        }
                                        loadingStatusImage.setVisibility(View.VISIBLE);
                                        // If no package has loading_animation, resId stays 0 and
                                        // loadAnimation throws Resources.NotFoundException. The
                                        // catch logs it and the static loading image stays
                                        // visible.
                                        Animation shake = AnimationUtils.loadAnimation(
                                                mActivity, resId);
                                        loadingStatusImage.startAnimation(shake);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Looks up a drawable, then a mipmap, in the resource package, then in Constant.packageName,
     * then in the app's own package, and stops at the first hit. Returns 0 for a null or empty
     * name, a missing activity or no match; callers treat 0 as not found.
     */
    private int getPicResId(String name) {
        int id = 0;
        try {
            if (mActivity != null && !TextUtils.isEmpty(name)) {
                if (!TextUtils.isEmpty(Constant.resPackageName)) {
                    id = mActivity.getResources().getIdentifier(name, "drawable", Constant.resPackageName);
                    if (id == 0) {
                        id = mActivity.getResources().getIdentifier(name, "mipmap", Constant.resPackageName);
                    }
                }
                if (id == 0) {
                    if (!TextUtils.isEmpty(Constant.packageName)) {
                        id = mActivity.getResources().getIdentifier(name, "drawable", Constant.packageName);
                        if (id == 0) {
                            id = mActivity.getResources().getIdentifier(name, "mipmap", Constant.packageName);
                        }
                    }
                }
                if (id == 0) {
                    id = mActivity.getResources().getIdentifier(name, "drawable", mActivity.getPackageName());
                    if (id == 0) {
                        id = mActivity.getResources().getIdentifier(name, "mipmap", mActivity.getPackageName());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Builds "<current time in ms>_<user id>" with no extension, e.g. time 1234 and user "42" give
     * "1234_42". Returns null when there is no current user or the id is empty.
     */
    public static String generateFileNameWithTimeUidWithoutSuffix() {
        String mcfileName = null;
        if (Constant.CURRENT_USER != null) {
            String checkUid = Constant.CURRENT_USER.getUserId();
            if (!TextUtils.isEmpty(checkUid)) {
                mcfileName = System.currentTimeMillis() + "_" + checkUid;
            }
        }
        return mcfileName;
    }

    /**
     * Uploads one file with signed form fields and returns the server's response body, or "" when
     * the upload throws. Unlike message times, the time field here is in milliseconds.
     */
    protected String uploadFile(File file, String type) {
        // 先在网络上传
        HashMap<String, String> params = new HashMap<String, String>();
        String message = "";
        params.put("game_id", String.valueOf(Constant.gameID));
        params.put("client_id", Constant.clientID);
        params.put("client_secret", Constant.clientSecret);
        params.put("device_id", Constant.deviceID);
        params.put("time", String.valueOf(System.currentTimeMillis()));
        List<NameValuePair> vps = new ArrayList<NameValuePair>();
        Set<String> keySets = params.keySet();
        Object[] keys = keySets.toArray();
        // Sorting the keys fixes the signing order: client_id, client_secret, device_id, game_id,
        // time.
        Arrays.sort(keys);
        for (Object key : keys) {
            vps.add(new BasicNameValuePair(String.valueOf(key), params.get(key)));
        }
        //生成sign
        String codedHttpString = URLEncodedUtils.format(vps, "utf-8");
        // The sign is the MD5 of the decoded "key=value&..." string built from the sorted pairs.
        // The client_secret is part of the signed string, but it is dropped from params next, so
        // it is never posted.
        String signValue = XinydUtils.md5(URLDecoder
                .decode(codedHttpString));
        //移除client_secret
        params.remove("client_secret");
        //在addPart之前一定要先把sign加到params中
        params.put("sign", signValue);
        try {
            // The file goes in the multipart field "uploaded_file", and type is passed along as
            // its content type.
            message = XinydFileUtils.uploadFile(Constant.platformURL
                    + "home_api/upload_customer_files", file, params, "uploaded_file", type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * Maps only text and image to wire names; every other code, including audio and file, gives
     * "".
     */
    public static String getMessageTypeString(int messageType) {
        String theType = "";
        switch (messageType) {
            case MESSAGE_TYPE_TEXT:// text
                theType = Message.MESSAGE_TYPE_TEXT_STRING;
                break;
            case MESSAGE_TYPE_IMAGE:// photo
                theType = Message.MESSAGE_TYPE_IMAGE_STRING;
                break;
        }
        return theType;
    }

    /**
     * Reverse of getMessageTypeString; unrecognised names give MESSAGE_TYPE_UNKNOWN. A null
     * argument throws NullPointerException, as any switch on a String does.
     */
    public static int getMessageTypeInt(String messageType) {
        int theType = Message.MESSAGE_TYPE_UNKNOWN;
        switch (messageType) {
            case Message.MESSAGE_TYPE_TEXT_STRING:// text
                theType = Message.MESSAGE_TYPE_TEXT;
                break;
            case Message.MESSAGE_TYPE_IMAGE_STRING:// photo
                theType = Message.MESSAGE_TYPE_IMAGE;
                break;
        }
        return theType;
    }

    public String getContentToSend() {
        return contentToSend;
    }

    public int getMessageType() {
        return messageType;
    }

    public int getMessageUserType() {
        return messageUserType;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public String getUid() {
        return uid;
    }

    public String getContentSource() {
        return contentSource;
    }

    public int getQuestionDoneStatus() {
        return questionDoneStatus;
    }

    public void setQuestionDoneStatus(int questionDoneStatus) {
        this.questionDoneStatus = questionDoneStatus;
    }

    public void setMessageId(long id) {
        this.messageId = id;
    }

    public long getMessageId() {
        return this.messageId;
    }

    @Override
    public int compareTo(@NonNull Message another) {
        // A message without a server id sorts after one with an id, and the reverse returns -1, so
        // unsent messages collect at the end.
        if (this.messageId == -1 && another.getMessageId() != -1) {
            //如果自己的为-1 而对方的不是-1，则对方应该排到前面
            return 1;
        }
        if (this.messageId != -1 && another.getMessageId() == -1) {
            return -1;
        }

        // Lower ids come first. With equal ids the earlier timeMillis wins, e.g. ids 5 and 7 give
        // -1, and id 5 with times 100 and 90 falls through to 1.
        if (this.messageId <= another.getMessageId()) {
            if (this.messageId == another.getMessageId()) {
                if (this.timeMillis <= another.getTimeMillis()) {
                    if (this.timeMillis < another.getTimeMillis()) {
                        return -1;
                    }
                    return 0;
                }
            } else {
                return -1;
            }
        }
        // Reached when this id is larger, or when ids match and this timestamp is later.
        return 1;
    }
}
