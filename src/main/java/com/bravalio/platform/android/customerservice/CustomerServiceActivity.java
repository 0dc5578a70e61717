/*
 * Runs a customer-support chat screen with two modes. The automatic mode keeps its messages only
 * in memory. The manual mode mirrors a local message database, which a background poller fills
 * from the server. onCreate resolves the layout and views by name and loads the stored manual-mode
 * messages. It then starts a server request for the opening automatic-mode reply and wires every
 * control. Outgoing messages leave through Message.sendWithHttp, and incoming ones come back
 * through addMessageAndShow, addMessageToDB and refreshGMMessages, which end in loadMessages
 * rebuilding the list. Both message lists and the manual display window are shared with the
 * polling thread under one lock, and changeServiceMode starts or stops the poller.
 */
package com.bravalio.platform.android.customerservice;

import android.Manifest.permission;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.exception.XinydCallMethodBeforeInitException;
import com.bravalio.platform.android.utility.XinydToastUtil;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerServiceActivity extends Activity {
    public static String lastPlayerId = "";
    public static String lastPlayerName = "";
    public static LinkBackToGameListener onLinkBackToGameListener = null;
    /**
     * Set in onResume and cleared in onPause, so static code reaching the screen through
     * getAvailableRefreshTask finds it only while it is in the foreground.
     */
    private static CustomerServiceActivity instanceForNotification = null;
    /**
     * Holds the last view that received a long click. The next touch-down on the message list
     * clears that view's focus and sets this back to null.
     */
    public static View lastLongClickedView = null;
    /**
     * Keeps the value Constant.activity had before this screen replaced it, so onDestroy can
     * restore it. Any code reading Constant.activity while the screen is open gets this activity
     * instead.
     */
    private Activity origActivity = null;

    /**
     * Whether the extra input panel is open. changeExtraInputViewShowStatus flips it before any
     * animation starts, so every animation callback and picture lookup reads the state being moved
     * to.
     */
    private boolean isExtraInputViewShowing = false;
    /**
     * Mode flag, false for the automatic mode. It picks which list loadMessages draws and which
     * user type a new outgoing message gets (22118 when true, 22117 when false). It also decides
     * whether changeServiceMode keeps the poller alive.
     */
    private boolean isManualService = false;

    private RelativeLayout relativeLayoutActivity = null;
    private ImageView imageViewExtend = null;
    private RelativeLayout relativeLayoutScrollViewParent = null;
    private SwipeRefreshLayout refreshLayout = null;
    private ScrollListenerScrollView messageScrollView = null;
    private LinearLayout inputLinearLayout = null;
    private LinearLayout extraInputView = null;
    private ImageView imageViewSwitch = null;
    private LinearLayout linearLayoutTitle = null;
    private TextView textViewTitle = null;
    private LinearLayout linearLayoutMessage = null;
    private EditText editTextInput = null;
    private ImageView imageViewEnter = null;
    private LinearLayout imageViewExtendLayout = null;
    private LinearLayout linearLayoutLongClickMenu = null;
    private TextView textViewNewMessage = null;
    private LinearLayout largeImageDisplayLinearLayout = null;

    private TextView textViewTakePhoto = null;
    private TextView textViewGallery = null;
    private TextView textViewTalk = null;
    private TextView cleanHistory = null;
    private LinearLayout linearLayoutAudioRecorder = null;
    private TextView audioRecorderClose = null;
    private TextView dbTextView = null;
    private Button talkHoldButton = null;

    /**
     * Holds messages of types 22117 and 22119. It lives only in memory, because addMessageToDB
     * persists neither type.
     */
    private ArrayList<Message> aiMessages = null;
    /**
     * Holds messages of types 22118 and 22120, mirrored from the database. refreshGMMessages swaps
     * in a new list object, so a reference taken before a refresh no longer sees later changes.
     */
    private ArrayList<Message> gmMessages = null;
    /**
     * Number of newest manual-mode messages that loadMessages draws. Pull-to-refresh adds 30, and
     * each manual message passed to addMessageAndShow adds 1, so the oldest visible message stays
     * the same.
     */
    public int gmMessagesLimitCount = 30;
    /**
     * Guards both lists and gmMessagesLimitCount between the UI thread and the polling thread.
     * Java monitors are reentrant, so addMessageAndShow can hold it while loadMessages runs inline
     * and takes it again.
     */
    private final Object sycLock = new Object();

    /**
     * Recorder of the current or most recent voice clip. A new recording cancels this one before
     * replacing it, and the close button of the recorder panel cancels it too.
     */
    private AudioRecorder lastAudioRecorder = null;


    /**
     * Created and started only by changeServiceMode when manual mode turns on. It is stopped and
     * set to null when the mode turns off or in onDestroy.
     */
    private AutoGMMessageRefreshTask autoGMMessageRefreshTask = null;

    /**
     * Message id after which loadMessages inserts a divider row. It starts at -1, and the check
     * there needs a positive id, so no divider appears until a stored message qualifies.
     */
    private long lastDoneMessageId = -1;

    private int lastGMMessagesCount = 0;

    /**
     * Gives static callers the running poller only when a screen is resumed and in manual mode.
     * Otherwise it returns null, so the result must always be null-checked.
     */
    public static AutoGMMessageRefreshTask getAvailableRefreshTask(){
        AutoGMMessageRefreshTask autoGMMessageRefreshTask = null;
        if (instanceForNotification != null && instanceForNotification.isManualService()) {
            if (instanceForNotification.autoGMMessageRefreshTask != null) {
                autoGMMessageRefreshTask = instanceForNotification.autoGMMessageRefreshTask;
            }
        }
        return autoGMMessageRefreshTask;
    }

    /**
     * Builds the screen in a fixed order. It takes over Constant.activity, resolves the layout,
     * and loads stored manual messages. It then starts the opening automatic-mode request, finds
     * and wires every view, and finally draws the automatic list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.isExtraInputViewShowing = false;
        this.isManualService = false;

        this.origActivity = Constant.activity;
        Constant.activity = this;

        // Resolves the layout by name from resPackageName, then packageName, then this app's own
        // package, and stops at the first non-zero id. findViewIdByName and getPicResId use the
        // same order, so resources can be overridden from the first package.
        int id = 0;
        try {
            if (!TextUtils.isEmpty(Constant.resPackageName)) {
                id = getResources().getIdentifier("activity_customer_service", "layout", Constant.resPackageName);
            }
            if (id == 0 && !TextUtils.isEmpty(Constant.packageName)) {
                id = getResources().getIdentifier("activity_customer_service", "layout", Constant.packageName);
            }
            if (id == 0) {
                id = getResources().getIdentifier("activity_customer_service", "layout", getPackageName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (id != 0) {
            this.setContentView(id);
        } else {
            // finish() only schedules the close and does not leave onCreate. The rest of this
            // method still runs, so each view lookup below may return null, and every use is
            // guarded.
            this.finish();
        }

        try {
            this.aiMessages = new ArrayList<Message>();
            this.gmMessages = new ArrayList<Message>();

            // Only types 22120 and 22118 are taken from the database, the same two types
            // addMessageToDB writes, so this list matches what refreshGMMessages later rebuilds.
            ArrayList<Message> dbMessages = CustomerServiceDBManager.getInstance(this).getDBMessages(this);
            int userType = 0;
            for (Message m : dbMessages) {
                userType = m.getMessageUserType();
                if (userType == 22120 || userType == 22118) {
                    this.gmMessages.add(m);
                }
            }
            if (this.gmMessages.size() > 0) {
                // Walks backward through the list in the order the database manager returned it.
                // It stops at the first message with a positive done status; for statuses
                // [0,1,0,2,0] that is the message at index 3.
                for (int i = gmMessages.size() - 1; i >= 0; i--) {
                    Message m = gmMessages.get(i);
                    if (m.getQuestionDoneStatus() > 0) {
                        this.lastDoneMessageId = m.getMessageId();
                        break;
                    }
                }
            }
            // Starts the async request for the opening automatic reply. The view wiring below runs
            // while that request is in flight, and the reply reaches the screen later through
            // addMessageAndShow on the UI thread.
            this.initMessages();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Uses the private String overload below, which resolves the id by name and returns
            // null when the name is not found in any package.
            ImageView imageViewBack = (ImageView) findViewById("imageViewBack");
            if (imageViewBack != null) {
                imageViewBack.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            }
            this.relativeLayoutActivity = (RelativeLayout) this.findViewById("relativeLayoutActivity");
            this.relativeLayoutScrollViewParent = (RelativeLayout) this.findViewById("relativeLayoutScrollViewParent");
            this.refreshLayout = (SwipeRefreshLayout) this.findViewById("refreshLayout");
            this.messageScrollView = (ScrollListenerScrollView) this.findViewById("scrollViewMessage");
            this.inputLinearLayout = (LinearLayout) this.findViewById("inputLinearLayout");
            this.extraInputView = (LinearLayout) this.findViewById("extraInputView");
            this.linearLayoutTitle = (LinearLayout) this.findViewById("linearLayoutTitle");
            this.textViewTitle = (TextView) this.findViewById("textViewTitle");
            this.linearLayoutMessage = (LinearLayout) this.findViewById("linearLayoutMessage");
            this.editTextInput = (EditText) this.findViewById("editTextInput");
            this.imageViewExtendLayout = (LinearLayout) this.findViewById("imageViewExtendLayout");
            this.linearLayoutLongClickMenu = (LinearLayout) this.findViewById("linearLayoutLongClickMenu");

            this.imageViewSwitch = (ImageView) this.findViewById("imageViewSwitch");
            this.imageViewEnter = (ImageView) this.findViewById("imageViewEnter");
            this.imageViewExtend = (ImageView) this.findViewById("imageViewExtend");
            this.textViewTakePhoto = (TextView) this.findViewById("textViewTakePhoto");
            this.textViewGallery = (TextView) this.findViewById("textViewGallery");
            this.textViewTalk = (TextView) this.findViewById("textViewTalk");
            this.linearLayoutAudioRecorder = (LinearLayout) this.findViewById("linearLayoutAudioRecorder");
            this.audioRecorderClose = (TextView) this.findViewById("audioRecorderClose");
            this.largeImageDisplayLinearLayout = (LinearLayout) this.findViewById("largeImageDisplayLinearLayout");
            this.dbTextView = (TextView) this.findViewById("dbTextView");
            this.talkHoldButton = (Button) this.findViewById("talkHoldButton");
            this.cleanHistory = (TextView) this.findViewById("cleanHistory");

            // sdk >= 3.0
            if (this.relativeLayoutActivity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.relativeLayoutActivity.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // A bottom of zero means the view was not laid out before or is not laid
                        // out now, so no meaningful ratio exists and the change is ignored.
                        if (bottom == 0 || oldBottom == 0) {
                            return;
                        }
                        // Reacts only to height changes larger than 30% of the bigger height, then
                        // jumps to the newest message. Going from 1000 to 600 gives 400/1000 = 0.4
                        // and scrolls, while 1000 to 800 gives 0.2 and does nothing.
                        if (bottom != oldBottom && (Math.max(bottom, oldBottom) - Math.min(bottom, oldBottom)) * 1.0 / Math.max(bottom, oldBottom) > 0.3) {
                            try {
                                if (messageScrollView != null && linearLayoutMessage != null) {
                                    messageScrollView.scrollTo(0, linearLayoutMessage.getHeight());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
            // The new-message hint is built in code rather than taken from the layout. It is
            // pinned to the right edge, and when the input bar id resolves it sits directly above
            // the bar; otherwise only the right-edge rule applies.
            this.textViewNewMessage = new TextView(this);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.setMargins(0, 0, XinydUtils.dip2px(this, 5), XinydUtils.dip2px(this, 5));
            int inputLinearLayoutId = this.findViewIdByName("inputLinearLayout");
            if (inputLinearLayoutId > 0) {
                layoutParams.addRule(RelativeLayout.ABOVE, inputLinearLayoutId);
            }

            this.textViewNewMessage.setLayoutParams(layoutParams);
            this.textViewNewMessage.setGravity(Gravity.CENTER);
            this.textViewNewMessage.setTextColor(0xffff0000);
            this.textViewNewMessage.setTextSize(15);
            this.textViewNewMessage.setBackgroundColor(0xffffffff);
            if (this.relativeLayoutScrollViewParent != null) {
                this.relativeLayoutScrollViewParent.addView(this.textViewNewMessage);
            }

            if (this.imageViewExtend != null) {
                // The arrow starts with the service_up picture because the extra panel starts
                // closed. changeExtraInputViewShowStatus swaps it to service_down whenever the
                // panel is open.
                int tempId = this.getPicResId("service_up");
                if (tempId > 0) {
                    this.imageViewExtend.setBackgroundResource(tempId);
                }
                this.imageViewExtend.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideLongClickMenu();
                        changeExtraInputViewShowStatus(true);
                    }
                });
                // The extension area shows only in manual mode. The text field takes weight 8
                // beside it and 9 without it, and changeServiceMode keeps that pairing. Here
                // isManualService was just set to false, so the area starts hidden with weight 9.
                if (this.imageViewExtendLayout != null && this.editTextInput != null) {
                    imageViewExtendLayout.setVisibility(isManualService ? View.VISIBLE : View.GONE);
                    LinearLayout.LayoutParams temp = (LinearLayout.LayoutParams) editTextInput.getLayoutParams();
                    temp.weight = (isManualService ? 8 : 9);
                    editTextInput.setLayoutParams(temp);

                }
            }
            if (this.linearLayoutMessage != null) {
                // A touch-down anywhere on the message list closes the long-click menu, drops
                // focus from the last long-clicked view and hides the soft keyboard. Returning
                // false lets children and the scroll view still receive the touch.
                this.linearLayoutMessage.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                XinydUtils.logE("on linear layout message action down");
                                hideLongClickMenu();
                                try {
                                    if (lastLongClickedView != null) {
                                        lastLongClickedView.clearFocus();
                                        lastLongClickedView = null;
                                    }
                                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                        return false;
                    }
                });
            }
            if (this.editTextInput != null) {
                this.editTextInput.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideLongClickMenu();
                    }
                });
            }
            if (this.imageViewSwitch != null) {
                this.imageViewSwitch.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideLongClickMenu();
                        changeServiceMode();
                    }
                });
            }
            if (this.imageViewEnter != null) {
                int temp = getPicResId("enter");
                if (temp > 0) {
                    imageViewEnter.setBackgroundResource(temp);
                }
                this.imageViewEnter.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideLongClickMenu();
                        try {
                            // Empty input is ignored. The message type follows the current mode,
                            // and the field is cleared as soon as sendWithHttp returns. If
                            // creating or sending throws, the text stays in the field.
                            String msg = editTextInput.getText().toString();
                            if (!TextUtils.isEmpty(msg)) {
                                Message message = MessageFactory.createTextMessage(CustomerServiceActivity.this, msg, isManualService ? 22118 : 22117);
                                message.sendWithHttp(CustomerServiceActivity.this);
                                editTextInput.setText("");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            if (this.textViewTakePhoto != null) {
                this.textViewTakePhoto.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                            XinydUtils.logE("This device has camera!");
                            try {
                                // The save folder is the external pictures folder, or the internal
                                // files folder when the external one is unavailable. A subfolder
                                // named after the current user id is added. Without a user id
                                // nothing is launched and no toast is shown.
                                File externalFilesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                                File dataFilesDir = getFilesDir();
                                String savePathDir = "";
                                if (externalFilesDir != null) {
                                    savePathDir = externalFilesDir.getAbsolutePath();
                                }
                                if (TextUtils.isEmpty(savePathDir) && dataFilesDir != null) {
                                    savePathDir = dataFilesDir.getAbsolutePath();
                                }
                                if (!TextUtils.isEmpty(savePathDir) && Constant.CURRENT_USER != null && !TextUtils.isEmpty(Constant.CURRENT_USER.getUserId())) {
                                    savePathDir += ("/" + Constant.CURRENT_USER.getUserId());
                                    File savePathDirFile = new File(savePathDir);
                                    if (!savePathDirFile.exists()) {
                                        savePathDirFile.mkdirs();
                                    }
                                    String fileNameWithTimeUid = Message.generateFileNameWithTimeUidWithoutSuffix();
                                    if (!TextUtils.isEmpty(fileNameWithTimeUid)) {
                                        String savePath = savePathDir + "/" + fileNameWithTimeUid + ".png";
                                        // Closes the extra panel without the rotate animation
                                        // before the camera flow starts, so the screen returns
                                        // with the panel shut.
                                        if (isExtraInputViewShowing) {
                                            changeExtraInputViewShowStatus(false);
                                        }
                                        // The result comes back through the listener. On success
                                        // the finished file becomes a picture message whose type
                                        // follows the mode at the time the callback runs, not when
                                        // the photo was requested.
                                        Xinyd.takePhotoForMessage(CustomerServiceActivity.this, savePath, new Xinyd.OnGetMessageImageListener() {
                                            @Override
                                            public void onCompleted(String completedFilePath) {
                                                try {
                                                    Message msg = MessageFactory.createPlayerPicMessage(CustomerServiceActivity.this, completedFilePath, isManualService ? 22118 : 22117);
                                                    msg.sendWithHttp(CustomerServiceActivity.this);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    XinydUtils.logE("send pickup photo failed");
                                                    XinydToastUtil.showMessage(CustomerServiceActivity.this, "发送图片失败请重试");
                                                }
                                            }

                                            @Override
                                            public void onFailed() {
                                                XinydToastUtil.showMessage(CustomerServiceActivity.this, "拍照失败请重试");
                                            }
                                        });
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                XinydToastUtil.showMessage(CustomerServiceActivity.this, "拍照失败请重试");
                            }
                        } else {
                            XinydUtils.logE("This device has no camera!");
                            XinydToastUtil.showMessage(CustomerServiceActivity.this, "未检测到相机");
                        }
                    }
                });
            }
            if (this.textViewGallery != null) {
                this.textViewGallery.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // Uses the same folder and file naming rules as the camera button. The
                            // gallery is offered even on devices without a camera, and a missing
                            // user id again makes the tap do nothing.
                            File externalFilesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                            File dataFilesDir = getFilesDir();
                            String savePathDir = "";
                            if (externalFilesDir != null) {
                                savePathDir = externalFilesDir.getAbsolutePath();
                            }
                            if (TextUtils.isEmpty(savePathDir) && dataFilesDir != null) {
                                savePathDir = dataFilesDir.getAbsolutePath();
                            }
                            if (!TextUtils.isEmpty(savePathDir) && Constant.CURRENT_USER != null && !TextUtils.isEmpty(Constant.CURRENT_USER.getUserId())) {
                                savePathDir += ("/" + Constant.CURRENT_USER.getUserId());
                                File savePathDirFile = new File(savePathDir);
                                if (!savePathDirFile.exists()) {
                                    savePathDirFile.mkdirs();
                                }
                                String fileNameWithTimeUid = Message.generateFileNameWithTimeUidWithoutSuffix();
                                if (!TextUtils.isEmpty(fileNameWithTimeUid)) {
                                    String savePath = savePathDir + "/" + fileNameWithTimeUid + ".png";

                                    if (isExtraInputViewShowing) {
                                        changeExtraInputViewShowStatus(false);
                                    }

                                    // The chosen picture is saved to savePath by Xinyd and
                                    // reported through the listener. Success sends it as a picture
                                    // message of the current mode, and any failure shows a toast.
                                    Xinyd.pickupGalleryForMessage(savePath, new Xinyd.OnGetMessageImageListener() {
                                        @Override
                                        public void onCompleted(String completedFilePath) {
                                            try {
                                                Message msg = MessageFactory.createPlayerPicMessage(CustomerServiceActivity.this, completedFilePath, isManualService ? 22118 : 22117);
                                                msg.sendWithHttp(CustomerServiceActivity.this);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                XinydUtils.logE("send pickup photo failed");
                                                XinydToastUtil.showMessage(CustomerServiceActivity.this, "发送图片失败请重试");
                                            }
                                        }

                                        @Override
                                        public void onFailed() {
                                            XinydUtils.logE("pickup photo failed");
                                            XinydToastUtil.showMessage(CustomerServiceActivity.this, "获取图片失败请重试");
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            XinydUtils.logE("pickup photo failed");
                            XinydToastUtil.showMessage(CustomerServiceActivity.this, "获取图片失败请重试");
                        }
                    }
                });
            }
            if (this.textViewTalk != null) {
                this.textViewTalk.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With the microphone permission, the recorder panel is shown and raised
                        // above sibling views. Without it, a dialog offers to open the system
                        // app-details settings page. The negative button only closes the dialog.
                        if (XinydUtils.selfPermissionGranted(permission.RECORD_AUDIO)) {
                            if (linearLayoutAudioRecorder != null) {
                                linearLayoutAudioRecorder.setVisibility(View.VISIBLE);
                                linearLayoutAudioRecorder.bringToFront();
                            }
                        } else {
                            new AlertDialog.Builder(CustomerServiceActivity.this).setMessage("缺少麦克风权限，是否跳转至设置开启权限？").setPositiveButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    Intent localIntent = new Intent();
                                    localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                                    // The settings page is opened for Constant.packageName rather
                                    // than getPackageName(), so it shows whichever package that
                                    // constant names.
                                    localIntent.setData(Uri.fromParts("package", Constant.packageName, null));
                                    startActivity(localIntent);

                                }
                            }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).create().show();

                        }
                    }
                });
                // Closing the recorder panel also cancels any recording in progress. Errors from
                // cancelRecord are swallowed, so the panel always closes even if the recorder is
                // in a bad state.
                if (this.audioRecorderClose != null) {
                    this.audioRecorderClose.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (linearLayoutAudioRecorder != null) {
                                linearLayoutAudioRecorder.setVisibility(View.GONE);
                            }
                            if (lastAudioRecorder != null) {
                                try {
                                    lastAudioRecorder.cancelRecord();
                                } catch (Exception e) {
                                }
                            }
                        }
                    });
                }
                if (this.talkHoldButton != null) {
                    // The tag holds a Boolean recording flag, starting at false for idle. The
                    // click handler reads it to pick between start and stop, and onStop resets it.
                    talkHoldButton.setBackgroundColor(0);
                    talkHoldButton.setTag(false);
                    final AudioRecorder.OnAudioStatusUpdateListener listener = new AudioRecorder.OnAudioStatusUpdateListener() {
                        @Override
                        public void onUpdate(double db, long time) {
                            if (dbTextView != null) {
                                DateFormat dateFormat = DateFormat.getTimeInstance();
                                String s = db + "db," + dateFormat.format(new Date(time));
                                dbTextView.setText(s);
                            }
                        }

                        @Override
                        public void onStop(String filePath) {
                            talkHoldButton.setTag(false);
                            talkHoldButton.setText("点击说话");

                            if (Constant.CURRENT_USER == null || TextUtils.isEmpty(Constant.CURRENT_USER.getUserId())) {
                                return;
                            }
                            try {
                                AudioMessage audioMessage = new AudioMessage(CustomerServiceActivity.this, filePath, Constant.CURRENT_USER.getUserId());
                                audioMessage.sendWithHttp(CustomerServiceActivity.this);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onException(Exception e) {
                            XinydUtils.logE("record on exception");
                        }
                    };
                    this.talkHoldButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            XinydUtils.logE("talk clicked");
                            try {
                                // The tag decides the action. When it is true, recording stops,
                                // and the recorder's onStop callback sends the clip. When it is
                                // false, a new recording starts. Any exception, including a
                                // missing tag, is only printed.
                                boolean buttonTagIsRecording = (boolean) talkHoldButton.getTag();
                                if (buttonTagIsRecording) {
                                    if (lastAudioRecorder != null) {
                                        lastAudioRecorder.stopRecord();
                                    }

                                    if (dbTextView != null) {
                                        dbTextView.setText("");
                                    }
                                } else {
                                    // The clip file goes into the user's subfolder of the external
                                    // pictures folder and is named by
                                    // generateFileNameWithTimeUidWithoutSuffix, with no extension
                                    // added.
                                    File filePath = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + Constant.CURRENT_USER.getUserId() + "/" + Message.generateFileNameWithTimeUidWithoutSuffix());
                                    // Any earlier recorder is cancelled before being replaced, so
                                    // two recorders never hold the microphone at once through this
                                    // field.
                                    if (lastAudioRecorder != null) {
                                        try {
                                            lastAudioRecorder.cancelRecord();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    lastAudioRecorder = new AudioRecorder(filePath, listener);
                                    lastAudioRecorder.startRecord();
                                    // The tag and label change only after startRecord returns, so
                                    // a failed start leaves the button idle.
                                    talkHoldButton.setTag(true);
                                    talkHoldButton.setText("点击结束并发送");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
            if (this.textViewNewMessage != null) {
                this.textViewTitle.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        XinydUtils.logE("on new message click");
                        textViewNewMessage.setVisibility(View.GONE);
                        textViewNewMessage.setTag(0);
                        if (messageScrollView != null
                                && linearLayoutMessage != null) {
                            messageScrollView.scrollTo(0, linearLayoutMessage.getHeight());
                        }
                    }
                });
                // Tapping the hint hides it, resets its tag to 0 and jumps to the newest message.
                // Returning false lets the touch continue to other listeners.
                this.textViewNewMessage.setOnTouchListener(new OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                XinydUtils.logE("on new message action down");
                                textViewNewMessage.setVisibility(View.GONE);
                                textViewNewMessage.setTag(0);
                                if (messageScrollView != null
                                        && linearLayoutMessage != null) {
                                    messageScrollView.scrollTo(0, linearLayoutMessage.getHeight());
                                }
                                break;
                        }
                        return false;
                    }
                });
            }
            if (this.refreshLayout != null) {
                this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pull-to-refresh widens the manual window by 30 and reloads from the
                        // database. With 80 stored messages, a limit going from 30 to 60 moves the
                        // first drawn index from 50 to 20. The reload runs inline on this UI
                        // thread, so the spinner is stopped right after.
                        synchronized (sycLock) {
                            gmMessagesLimitCount += 30;
                            refreshGMMessages(false);
                            if (refreshLayout.isRefreshing()) {
                                refreshLayout.setRefreshing(false);
                            }
                        }
                    }
                });
            }
            if (this.relativeLayoutScrollViewParent != null) {
                this.relativeLayoutScrollViewParent.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        XinydUtils.logE("on relative layout click");
                    }
                });
            }
            if (this.messageScrollView != null) {
                this.messageScrollView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        XinydUtils.logE("on scroll click");
                    }
                });
                this.messageScrollView.setScrollChangedListener(new ScrollListenerScrollView.ScrollChangedListener() {
                    @Override
                    public void onScroll(ScrollView scrollView, int l, int t, int oldl, int oldt) {
                        if (messageScrollView != null && linearLayoutMessage != null && textViewNewMessage != null) {
                            // Hides the hint once the viewport reaches within 50 dp of the list's
                            // end. For example, scrollY 900 plus height 600 gives 1500, which is
                            // more than 1540 minus 50 at density 1 (1490), so the hint goes away.
                            if ((messageScrollView.getScrollY() + messageScrollView.getHeight() > linearLayoutMessage.getHeight() - XinydUtils.dip2px(CustomerServiceActivity.this, 50))) {
                                textViewNewMessage.setVisibility(View.GONE);
                                textViewNewMessage.setTag(0);
                            }
                        }
                    }
                });
            }
            if (this.cleanHistory != null) {
                this.cleanHistory.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Tapping the full-size image overlay hides it. onBackPressed closes it the same way.
        if (this.largeImageDisplayLinearLayout != null) {
            this.largeImageDisplayLinearLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.GONE);
                }
            });
        }

        //所有按钮初始化完背景后显示
        this.loadMessages(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.messageScrollView != null) {
            // performClick only reaches the scroll view's click listener, which logs.
            this.messageScrollView.performClick();
        }
        // Registers the screen for getAvailableRefreshTask while it is in the foreground.
        instanceForNotification = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing here makes getAvailableRefreshTask return null while the screen is paused, even
        // though the poller keeps running.
        instanceForNotification = null;
    }

    /**
     * Read by getAvailableRefreshTask through the static instance to decide whether the poller may
     * be handed out.
     */
    public boolean isManualService() {
        return isManualService;
    }

    /**
     * Opens or closes the extra input panel. The flag flips first, then the arrow turns and the
     * panel, input bar and scroll area are resized. Nothing is resized unless the panel, scroll
     * view and scroll parent all resolved, but the flag flips regardless.
     */
    private void changeExtraInputViewShowStatus(boolean shouldPlayRotateAnimation) {
        this.isExtraInputViewShowing = !this.isExtraInputViewShowing;
        if (this.extraInputView != null && this.messageScrollView != null && this.relativeLayoutScrollViewParent != null) {
            if (shouldPlayRotateAnimation) {
                // Turns the arrow half a turn around its own center, since pivot type 1 is
                // Animation.RELATIVE_TO_SELF. fillAfter holds the rotated pose until
                // onAnimationEnd clears it and swaps in the picture for the new state.
                RotateAnimation animation = new RotateAnimation(0.0F, 180.0F, 1, 0.5F, 1, 0.5F);
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(final Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        imageViewExtend.clearAnimation();
                        int temp = getPicResId(isExtraInputViewShowing ? "service_down" : "service_up");
                        if (temp > 0) {
                            imageViewExtend.setBackgroundResource(temp);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(final Animation animation) {
                    }
                });
                animation.setInterpolator(new DecelerateInterpolator());
                animation.setDuration(300L);
                this.imageViewExtend.startAnimation(animation);
            } else {
                // Without animation, the arrow's picture is swapped at once to match the new
                // state.
                imageViewExtend.clearAnimation();
                int temp = getPicResId(isExtraInputViewShowing ? "service_down" : "service_up");
                if (temp > 0) {
                    imageViewExtend.setBackgroundResource(temp);
                }
            }
            // Before API 11 there is no ValueAnimator, so the panel switches instantly. In
            // addRule, 0 removes the bottom rule and -1 (RelativeLayout.TRUE) sets it. The scroll
            // area's bottom margin becomes 100 dp when the panel is open and 50 dp when closed.
            if (Build.VERSION.SDK_INT < 11) {
                if (this.extraInputView != null) {
                    extraInputView.setVisibility(isExtraInputViewShowing ? View.VISIBLE : View.GONE);
                }
                if (this.inputLinearLayout != null) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) inputLinearLayout.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, isExtraInputViewShowing ? 0 : -1);
                }
                if (this.refreshLayout != null) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) refreshLayout.getLayoutParams();
                    layoutParams.setMargins(0, 0, 0, XinydUtils.dip2px(this, isExtraInputViewShowing ? 100 : 50));
                    refreshLayout.setLayoutParams(layoutParams);
                }
            } else {
                // Animates from 0 to 50 when opening and from 50 to 0 when closing, over 300 ms.
                // Each frame sets the scroll area's bottom margin to value plus 50 dp and the
                // panel's height to value dp; a value of 20 gives a 70 dp margin and a 20 dp
                // panel.
                int from = isExtraInputViewShowing ? 0 : 50;
                ValueAnimator valueAnimator = ValueAnimator.ofInt(from, isExtraInputViewShowing ? 50 : 0);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            int value = (Integer) animation.getAnimatedValue();
                            if (refreshLayout != null) {
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) refreshLayout.getLayoutParams();
                                layoutParams.setMargins(0, 0, 0, XinydUtils.dip2px(CustomerServiceActivity.this, (value + 50)));
                                refreshLayout.setLayoutParams(layoutParams);
                            }
                            if (extraInputView != null) {
                                ViewGroup.LayoutParams layoutParams = extraInputView.getLayoutParams();
                                layoutParams.height = XinydUtils.dip2px(CustomerServiceActivity.this, value);
                                extraInputView.setLayoutParams(layoutParams);
                            }
                        }
                    }
                });
                valueAnimator.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // After closing, the panel gets back its full 50 dp height but is hidden,
                        // and the input bar is pinned to the parent's bottom again.
                        if (!isExtraInputViewShowing) {
                            if (extraInputView != null) {
                                ViewGroup.LayoutParams layoutParams = extraInputView.getLayoutParams();
                                layoutParams.height = XinydUtils.dip2px(CustomerServiceActivity.this, 50);
                                extraInputView.setLayoutParams(layoutParams);
                                extraInputView.setVisibility(View.GONE);
                            }
                            if (inputLinearLayout != null) {
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) inputLinearLayout.getLayoutParams();
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
                                inputLinearLayout.setLayoutParams(layoutParams);
                            }
                        }
                        super.onAnimationEnd(animation);
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Before opening, the panel is made visible at zero height so it grows
                        // from nothing, and the input bar's parent-bottom rule is removed.
                        if (isExtraInputViewShowing) {
                            if (extraInputView != null) {
                                ViewGroup.LayoutParams layoutParams = extraInputView.getLayoutParams();
                                layoutParams.height = 0;
                                extraInputView.setLayoutParams(layoutParams);
                                extraInputView.setVisibility(View.VISIBLE);
                            }
                            if (inputLinearLayout != null) {
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) inputLinearLayout.getLayoutParams();
                                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                                inputLinearLayout.setLayoutParams(layoutParams);
                            }
                        }
                        super.onAnimationStart(animation);
                    }
                });
                valueAnimator.setDuration(300L);
                valueAnimator.setTarget(this.relativeLayoutScrollViewParent);
                valueAnimator.start();
            }
        }
    }

    /**
     * Switches between the two modes. It closes the extra panel, fades the extension area, updates
     * the switch picture, title colour and title text, and redraws the list scrolled to the
     * bottom. It then starts or stops the poller to match the new mode.
     */
    public void changeServiceMode() {
        if (this.imageViewSwitch != null && this.textViewTitle != null) {
            // The mode flips only when the switch and title views exist. The poller check below
            // runs either way and uses the flag as it stands.
            this.isManualService = !this.isManualService;
            if (isExtraInputViewShowing) {
                changeExtraInputViewShowStatus(false);
            }
            if (this.imageViewExtendLayout != null && this.editTextInput != null) {
                // Fades the extension area in when entering manual mode and out when leaving.
                // Entering shows it and narrows the text field to weight 8 at the start. Leaving
                // hides it and restores weight 9 at the end, and clearAnimation drops the held
                // alpha.
                AlphaAnimation alphaAnimation = new AlphaAnimation(isManualService ? 0 : 1, isManualService ? 1 : 0);
                alphaAnimation.setFillAfter(true);
                alphaAnimation.setDuration(300);
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // The extend arrow only responds in manual mode.
                        imageViewExtend.setEnabled(isManualService);
                        if (isManualService) {
                            imageViewExtendLayout.setVisibility(View.VISIBLE);
                            LinearLayout.LayoutParams temp = (LinearLayout.LayoutParams) editTextInput.getLayoutParams();
                            temp.weight = 8;
                            editTextInput.setLayoutParams(temp);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        imageViewExtendLayout.clearAnimation();
                        if (!isManualService) {
                            imageViewExtendLayout.setVisibility(View.GONE);
                            LinearLayout.LayoutParams temp = (LinearLayout.LayoutParams) editTextInput.getLayoutParams();
                            temp.weight = 9;
                            editTextInput.setLayoutParams(temp);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                imageViewExtendLayout.startAnimation(alphaAnimation);
            }
            String name = (isManualService ? "on" : "off");
            int id = getPicResId(name);
            if (id > 0) {
                imageViewSwitch.setImageResource(id);
            }
            linearLayoutTitle.setBackgroundColor(isManualService ? 0xff0000ff : 0xff000000);
            textViewTitle.setText(isManualService ? "人工服务" : "自助问答");
            loadMessages(true);
        }
        // Starts the poller when entering manual mode and none exists. On API 11+ it gets a fresh
        // cached thread pool, so its endless loop does not hold AsyncTask's default serial
        // executor, where it would block tasks queued behind it.
        if (isManualService && autoGMMessageRefreshTask == null) {
            autoGMMessageRefreshTask = new AutoGMMessageRefreshTask();
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    autoGMMessageRefreshTask.executeOnExecutor(Executors.newCachedThreadPool());
                } else {
                    autoGMMessageRefreshTask.execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!isManualService && autoGMMessageRefreshTask != null) {
            // Leaving manual mode only sets the stop flag. The loop ends at its next check, which
            // is within about a second while waiting, or after an in-flight request finishes.
            try {
                if (autoGMMessageRefreshTask != null) {
                    autoGMMessageRefreshTask.stopRunning();
                    autoGMMessageRefreshTask = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the visible message list from scratch on the UI thread. It draws the list for the
     * current mode, adds time rows and, in manual mode, rating and divider rows, then scrolls to
     * the end if asked or if the view was already near it.
     */
    private void loadMessages(final boolean shouldScrollToBottom) {
        final CustomerServiceActivity customerServiceActivity = this;
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Measured before the views are cleared, because removing them changes the list
                // height. Near the bottom means the viewport's lower edge is within 50 dp of the
                // content's end.
                boolean isScrollPositionBottom = false;
                if (messageScrollView != null && linearLayoutMessage != null) {
                    if ((messageScrollView.getScrollY() + messageScrollView.getHeight() > linearLayoutMessage.getHeight() - XinydUtils.dip2px(customerServiceActivity, 50))) {
                        isScrollPositionBottom = true;
                    }
                }

                if (linearLayoutMessage != null) {
                    linearLayoutMessage.removeAllViews();
                }

                synchronized (sycLock) {
                    ArrayList<Message> messages;
                    if (isManualService) {
                        messages = gmMessages;
                    } else {
                        messages = aiMessages;
                    }
                    if (messages != null && messages.size() > 0) {
                        try {
                            // Sorts the shared list in place by Message's natural order while the
                            // lock is held, so both threads see the same ordering afterwards.
                            Collections.sort(messages);
                            long lastMessageTimeMillis = 0;
                            DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
                            int start = 0;

                            // Only manual mode is windowed. With 45 messages and a limit of 30,
                            // drawing starts at index 15. The automatic list is always drawn from
                            // index 0.
                            if (isManualService) {
                                if (messages.size() > gmMessagesLimitCount) {
                                    start = messages.size() - gmMessagesLimitCount;
                                }
                            }
                            XinydUtils.logE("start:" + start + ",limit:" + gmMessagesLimitCount);

                            for (int i = start; i < messages.size(); i++) {
                                // Each message has its own try, so one that fails to build its
                                // view is skipped and the rest are still drawn.
                                try {
                                    Message m = messages.get(i);
                                    int userType = m.getMessageUserType();
                                    // Manual mode draws types 22120, 22118 and 22128, and
                                    // automatic mode draws 22119, 22117 and 22121. Any other type
                                    // in the list is silently left out.
                                    if ((isManualService && (userType == 22120 || userType == 22118 || userType == 22128)) || (!isManualService && (userType == 22119 || userType == 22117 || userType == 22121))) {
                                        View v = m.getMessageView(customerServiceActivity);
                                        if (v != null) {
                                            if (linearLayoutMessage != null) {
                                                // A time row goes before a message only when the
                                                // message is not itself a generated row and its time
                                                // exceeds the last stamped time by more than 300.
                                                // Because times are formatted after multiplying by
                                                // 1000, they are seconds. Times 1000, 1200 and 1600
                                                // get rows before the first and third.
                                                if (userType != 22121 && userType != 22128
                                                        && m.getTimeMillis() - lastMessageTimeMillis > 300) {
                                                    try {
                                                        // The time row takes the generated type of the
                                                        // current mode, so it never gets a time row of its
                                                        // own, and it reuses the message's time and uid.
                                                        Message timeMessage = MessageFactory.createTextMessage(CustomerServiceActivity.this, dateFormat.format(new Date(m.getTimeMillis() * 1000)), isManualService ? 22128 : 22121, String.valueOf(m.getTimeMillis()),m.getUid());
                                                        View timeView = timeMessage.getMessageView(CustomerServiceActivity.this);
                                                        if (timeView != null) {
                                                            linearLayoutMessage.addView(timeView);
                                                            // The stamp time advances only when a time row was
                                                            // actually added. Every gap check is measured from
                                                            // the last shown row, starting from 0, so the first
                                                            // message with a time above 300 always gets one.
                                                            lastMessageTimeMillis = m.getTimeMillis();
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                linearLayoutMessage.addView(v);

                                                if (isManualService) {
                                                    // A rating row follows each message of type 22120
                                                    // whose done status is exactly 1. The message id is
                                                    // embedded in the row's rate link, so each rating
                                                    // row points at its own message.
                                                    if (m.getQuestionDoneStatus() == 1) {
                                                        if (m.getMessageUserType() == 22120) {
                                                            try {
                                                                XinydUtils.logE("add rate message for:" + m.getContentSource());
                                                                Message rateMessage = MessageFactory.createTextMessage(CustomerServiceActivity.this, "请为本次的服务质量<html><a href='rate://" + m.getMessageId() + "'>评分</a></html>", 22128);
                                                                View rateView = rateMessage.getMessageView(CustomerServiceActivity.this);
                                                                if (rateView != null) {
                                                                    linearLayoutMessage.addView(rateView);
                                                                }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }

                                                    // The divider row goes right after the message whose
                                                    // id matches the one found in onCreate. The rating
                                                    // row for that message, if any, comes before it.
                                                    if (lastDoneMessageId > 0) {
                                                        if (m.getMessageId() == lastDoneMessageId) {
                                                            try {
                                                                Message historyHintMessage = MessageFactory.createTextMessage(CustomerServiceActivity.this, "--------------------上次聊到这里--------------------", 22128);
                                                                View historyHintView = historyHintMessage.getMessageView(CustomerServiceActivity.this);
                                                                if (historyHintView != null) {
                                                                    linearLayoutMessage.addView(historyHintView);
                                                                }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                }

                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Scrolling is posted to the list so it runs after the new views are measured;
                // otherwise getHeight could still return the old height. Scrolling also hides and
                // resets the new-message hint.
                if (isScrollPositionBottom || shouldScrollToBottom) {
                    if (linearLayoutMessage != null) {
                        linearLayoutMessage.post(new Runnable() {
                            @Override
                            public void run() {
                                if (messageScrollView != null) {
                                    messageScrollView.scrollTo(0, linearLayoutMessage.getHeight());
                                }
                                if (textViewNewMessage != null) {
                                    textViewNewMessage.setVisibility(View.GONE);
                                    textViewNewMessage.setTag(0);
                                }
                            }
                        });
                    }
                }

            }
        });
    }

    /**
     * Returns the largest id in the manual list, or -1 when the list is empty. The poller sends it
     * as start_msg_id only when it is positive.
     */
    public long getLastGMMessageId(){
        long result = -1;
        synchronized (sycLock){
            for(Message m:gmMessages){
                if(m.getMessageId()>result){
                    result = m.getMessageId();
                }
            }
            return result;
        }
    }

    /**
     * Rebuilds the menu each time it is shown: a close button, a label and a function area with
     * weights 1, 3 and 6 out of 10. Only a TextView gets a label and a copy action; any other view
     * gets just the close button.
     */
    public void showLongClickMenu(final View longCLickedView) {
        if (this.linearLayoutLongClickMenu != null) {
            this.linearLayoutLongClickMenu.removeAllViews();
            this.linearLayoutLongClickMenu.setVisibility(View.VISIBLE);
            linearLayoutLongClickMenu.setWeightSum(10);
            ImageView close = new ImageView(this);
            LinearLayout.LayoutParams closeLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            closeLayoutParams.weight = 1;
            close.setLayoutParams(closeLayoutParams);
            close.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int menuCloseId = getPicResId("menu_close");
            if (menuCloseId > 0) {
                close.setImageResource(menuCloseId);
            }
            close.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideLongClickMenu();
                }
            });
            this.linearLayoutLongClickMenu.addView(close);

            TextView typeName = new TextView(this);
            LinearLayout.LayoutParams typeNameLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            typeNameLayoutParams.weight = 3;
            typeName.setLayoutParams(typeNameLayoutParams);
            typeName.setTextColor(0xff000000);
            typeName.setTextSize(18);
            typeName.setGravity(Gravity.CENTER);
            this.linearLayoutLongClickMenu.addView(typeName);

            final LinearLayout functions = new LinearLayout(this);
            LinearLayout.LayoutParams functionsLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            functionsLayoutParams.weight = 6;
            functions.setLayoutParams(functionsLayoutParams);
            functions.setOrientation(LinearLayout.HORIZONTAL);
            functions.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            this.linearLayoutLongClickMenu.addView(functions);

            if (longCLickedView instanceof TextView) {
                typeName.setText("文字选项:");

                TextView copyText = new TextView(this);
                LinearLayout.LayoutParams copyTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                copyText.setLayoutParams(copyTextLayoutParams);
                copyText.setGravity(Gravity.CENTER);
                copyText.setTextColor(0xff000000);
                copyText.setTextSize(18);
                copyText.setText("复制文本");
                copyText.setOnClickListener(new OnClickListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onClick(View view) {
                        try {
                            // The clipboard service is cast to the older
                            // android.text.ClipboardManager type, which the newer content
                            // ClipboardManager extends. The copied text is whatever the
                            // long-clicked view shows at the moment of the tap.
                            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboardManager.setText(((TextView) longCLickedView).getText());
                            XinydToastUtil.showMessage(CustomerServiceActivity.this, "复制成功");
                        } catch (Exception e) {
                            e.printStackTrace();
                            XinydToastUtil.showMessage(CustomerServiceActivity.this, "复制失败");
                        }
                    }
                });
                functions.addView(copyText);
            }
        }
    }

    /**
     * Empties and hides the menu. The long-click target and the controls around the screen call
     * this, so any interaction elsewhere dismisses it.
     */
    public void hideLongClickMenu() {
        if (linearLayoutLongClickMenu != null) {
            try {
                linearLayoutLongClickMenu.removeAllViews();
                linearLayoutLongClickMenu.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the message in the list for its type and redraws on the UI thread. Types 22119 and
     * 22117 go to the automatic list. Types 22120 and 22118 go to the manual list and widen the
     * window by 1. Other types are not stored, but the list is still redrawn.
     */
    public void addMessageAndShow(final Message message, final boolean shouldScrollToBottom, final boolean shouldAddToDB) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (message != null) {
                    int userType = message.getMessageUserType();
                    synchronized (sycLock) {
                        if (userType == 22119 || userType == 22117) {
                            aiMessages.add(message);
                        } else {
                            if (userType == 22120 || userType == 22118) {
                                // Widening by one keeps the oldest visible message fixed. With 40
                                // messages and a limit of 30, indices 10 to 39 are shown; after
                                // adding one, 41 messages with a limit of 31 still start at index
                                // 10.
                                gmMessagesLimitCount += 1;
                                gmMessages.add(message);
                            }
                        }

                        loadMessages(shouldScrollToBottom);

                        // The database write goes through addMessageToDB, which persists only the
                        // two manual types, so passing true for an automatic message stores
                        // nothing.
                        if (shouldAddToDB) {
                            addMessageToDB(message);
                        }
                    }
                }
            }
        });
    }

    /**
     * Removes the message only from the in-memory manual list, matched by Message's equality, and
     * redraws without scrolling. The database row stays, so the next refreshGMMessages brings it
     * back.
     */
    public void removeGMMessageInScreenOnly(Message message){
        if(message!=null){
            gmMessages.remove(message);
            loadMessages(false);
        }
    }

    /**
     * Same as the two-argument form with no completion listener.
     */
    public void addMessageToDB(final Message message) {
        addMessageToDB(message,null);
    }

    /**
     * Persists only types 22120 and 22118, through replaceMessage on the UI thread. The listener
     * is called in every case, including a null message, another type or a failed write, so a
     * caller waiting for the callback always gets it.
     */
    public void addMessageToDB(final Message message, final MessageAddFinishManager.MessageAddFinishListener listener) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (message != null) {
                    try {
                        if (message.getMessageUserType() == 22120 || message.getMessageUserType() == 22118) {
                            CustomerServiceDBManager customerServiceDBManager = CustomerServiceDBManager.getInstance(CustomerServiceActivity.this);
                            if (customerServiceDBManager != null) {
                                customerServiceDBManager.replaceMessage(message);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (listener != null) {
                    listener.onFinished(message);
                }
            }
        });
    }

    /**
     * Deletes the given messages from the database on the UI thread. The in-memory lists and the
     * screen stay unchanged until the next refreshGMMessages.
     */
    public void removeMessagesFromDB(final ArrayList<Message> messageArrayList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (messageArrayList != null && messageArrayList.size() > 0) {
                    try {
                        CustomerServiceDBManager customerServiceDBManager = CustomerServiceDBManager.getInstance(CustomerServiceActivity.this);
                        if (customerServiceDBManager != null) {
                            customerServiceDBManager.deleteMessages(messageArrayList);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Finds a view by its resource name instead of an int id. It returns null when the name is not
     * found in any package or the lookup throws.
     */
    private View findViewById(String id) {
        View v = null;
        try {
            int viewId = this.findViewIdByName(id);
            if (viewId != 0) {
                v = findViewById(viewId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Looks the id name up in resPackageName, then packageName, then this app's own package. It
     * returns 0 when none has it.
     */
    private int findViewIdByName(String id) {
        int viewId = 0;
        try {
            if (!TextUtils.isEmpty(Constant.resPackageName)) {
                viewId = getResources().getIdentifier(id, "id", Constant.resPackageName);
            }
            if (viewId == 0 && !TextUtils.isEmpty(Constant.packageName)) {
                viewId = getResources().getIdentifier(id, "id", Constant.packageName);
            }
            if (viewId == 0) {
                viewId = getResources().getIdentifier(id, "id", getPackageName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return viewId;
    }

    /**
     * For each package in turn (resPackageName, packageName, then this app's own), it tries a
     * drawable and then a mipmap of that name. It returns 0 for an empty name or when nothing
     * matches, which is why every caller checks for a positive id.
     */
    @SuppressWarnings("deprecation")
    private int getPicResId(String picName) {
        int result = 0;
        if (TextUtils.isEmpty(picName)) {
            return result;
        }
        try {
            if (!TextUtils.isEmpty(Constant.resPackageName)) {
                result = getResources().getIdentifier(picName, "drawable", Constant.resPackageName);
                if (result == 0) {
                    result = getResources().getIdentifier(picName, "mipmap", Constant.resPackageName);
                }
            }
            if (result == 0 && !TextUtils.isEmpty(Constant.packageName)) {
                result = getResources().getIdentifier(picName, "drawable", Constant.packageName);
                if (result == 0) {
                    result = getResources().getIdentifier(picName, "mipmap", Constant.packageName);
                }
            }
            if (result == 0) {
                result = getResources().getIdentifier(picName, "drawable", getPackageName());
                if (result == 0) {
                    result = getResources().getIdentifier(picName, "mipmap", getPackageName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Passes every result to Xinyd before the default handling. If Xinyd was not initialised, its
     * exception is printed and the default handling still runs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            Xinyd.xinydOnActivityResult(requestCode, resultCode, data);
        } catch (XinydCallMethodBeforeInitException e) {
            e.printStackTrace();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Gives Constant.activity back to its earlier owner, calls rateMessage on every stored message
     * id, and stops the poller before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        Constant.activity = this.origActivity;

        try {
            CustomerServiceDBManager dbManager = CustomerServiceDBManager.getInstance(this);
            ArrayList<Message> dbMessages = dbManager.getDBMessages(this);
            for (Message m : dbMessages) {
                // Each stored message, whatever its type or done status, is passed to rateMessage
                // by its id as text.
                dbManager.rateMessage(String.valueOf(m.getMessageId()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (autoGMMessageRefreshTask != null) {
                autoGMMessageRefreshTask.stopRunning();
                autoGMMessageRefreshTask = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Back never calls super, so it never closes the screen. It closes the full-size image first,
     * then the long-click menu, and otherwise only hides the soft keyboard. Leaving goes through
     * the back image instead.
     */
    @Override
    public void onBackPressed() {
        if (this.largeImageDisplayLinearLayout != null && this.largeImageDisplayLinearLayout.getVisibility() != View.GONE) {
            this.largeImageDisplayLinearLayout.setVisibility(View.GONE);
        } else {
            if (this.linearLayoutLongClickMenu != null && this.linearLayoutLongClickMenu.getVisibility() != View.GONE) {
                this.hideLongClickMenu();
            } else {
                try {
                    //强制隐藏键盘
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches the opening automatic-mode reply off the UI thread. A loading dialog shows while it
     * runs, and the reply is added to the screen or a retry dialog appears.
     */
    private class InitMessages extends AsyncTask<Void, Void, Message> {
        private Dialog waitingDialog = null;

        @Override
        protected void onPreExecute() {
            try {
                // The dialog text comes from the words lookup under the key loading. If building
                // or showing it fails, the request still runs without a dialog.
                waitingDialog = XinydUtils.createLoadingDialog(CustomerServiceActivity.this, XinydUtils.getWords("loading"));
                if (waitingDialog != null) {
                    waitingDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPreExecute();
        }

        @Override
        protected Message doInBackground(Void... params) {
            Message result = null;
            try {
                // Sends the start_robot_chat action with no parameters. A missing error_code
                // counts as -1, so the reply is treated as a failure.
                String res = XinydUtils.makeCustomerRequest(Constant.platformURL, new HashMap<String, String>(), "start_robot_chat");
                XinydUtils.logE("start robot chat res:" + res);
                JSONObject json = new JSONObject(res);
                int errorCode = json.optInt("error_code", -1);
                if (errorCode == 0) {
                    // If reply_msg is absent, optJSONObject returns null and the next call throws.
                    // The catch below then leaves the result null, which leads to the retry
                    // dialog.
                    JSONObject reply = json.optJSONObject("reply_msg");
                    long time = reply.optLong("time", 0L);
                    String type = reply.optString("msg_type", "");
                    String msg = reply.optString("message", "");
                    // Only a text reply becomes a message, with type 22119 and the reply's time.
                    // Any other message type returns null, as a failure does.
                    if (type.equals("text")) {
                        result = MessageFactory.createTextMessage(CustomerServiceActivity.this, msg, 22119, String.valueOf(time),null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Message msg) {
            // On failure the loading dialog stays behind the retry dialog until a choice is made.
            // Choosing yes dismisses it and starts a new task with its own dialog, and choosing no
            // closes the screen.
            if (msg == null) {
                new AlertDialog.Builder(CustomerServiceActivity.this).setTitle("初始化失败").setMessage("是否重试").setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (waitingDialog != null && waitingDialog.isShowing()) {
                            waitingDialog.dismiss();
                        }
                        try {
                            initMessages();
                        } catch (Exception e) {
                        }
                    }
                }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (waitingDialog != null && waitingDialog.isShowing()) {
                            waitingDialog.dismiss();
                        }
                        finish();
                    }
                }).create().show();
            } else {
                // The reply is shown and scrolled to without a database write; type 22119 would
                // not be persisted anyway.
                addMessageAndShow(msg, true, false);
                if (waitingDialog != null && waitingDialog.isShowing()) {
                    waitingDialog.dismiss();
                }
            }
            super.onPostExecute(msg);
        }
    }

    /**
     * Starts the opening request on a fresh cached thread pool on API 11+, or with plain execute
     * before that. Any failure to start is ignored, which leaves the screen without the opening
     * reply.
     */
    private void initMessages() {
        try {
            InitMessages task = new InitMessages();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(Executors.newCachedThreadPool());
            } else {
                task.execute();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the manual list with the database contents under the lock, then redraws. Messages
     * present only in memory are dropped, and ones removed with removeGMMessageInScreenOnly come
     * back.
     */
    public void refreshGMMessages(boolean shouldScrollToBottom){
        synchronized (sycLock) {
            try {
                gmMessages = new ArrayList<Message>();
                ArrayList<Message> dbMessages = CustomerServiceDBManager.getInstance(this).getDBMessages(this);
                for (Message m : dbMessages) {
                    int userType = m.getMessageUserType();
                    if (userType == 22120 || userType == 22118) {
                        gmMessages.add(m);
                    }
                }
                loadMessages(shouldScrollToBottom);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Polls the server for new manual-mode messages until stopRunning is called. Each batch is
     * written to the database one message at a time, and the finish manager's callback reloads the
     * manual list. The wait before the next poll depends on how the previous one ended.
     */
    public class AutoGMMessageRefreshTask extends AsyncTask<Void,Void,Void>{
        /**
         * Number of one-second waits left before the next request.
         */
        private int sleepCountDown = 0;
        private boolean stopFlag = false;
        private boolean firstRunFlag = true;

        /**
         * Zeroes the countdown, so the loop sends the next request once its current one-second
         * sleep ends, at most about a second later.
         */
        public void runImmediately(){
            sleepCountDown = 0;
        }

        /**
         * Only sets the flag. The loop sees it at its next check, after a running request or sleep
         * finishes.
         */
        public void stopRunning(){
            stopFlag = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            while (!stopFlag) {
                if (sleepCountDown <= 0) {
                    try {
                        HashMap<String, String> params2 = new HashMap<String, String>();
                        JSONObject queryCondition = new JSONObject();
                        // The first request sends an empty query condition. Later ones ask for
                        // messages starting from the largest id in the manual list, and send no
                        // start id while that list is empty.
                        if(firstRunFlag){
                            firstRunFlag = false;
                        }else{
                            long lastId =  getLastGMMessageId();
                            if(lastId>0){
                                queryCondition.put("start_msg_id",lastId);
                            }
                        }
                        params2.put("query_condition", queryCondition.toString());
                        String res = XinydUtils.makeCustomerRequest(Constant.platformURL, params2, "get_msg_for_gm");

                        final JSONObject json = new JSONObject(res);
                        int errorCode = json.optInt("error_code", -1);
                        if (errorCode == 0) {
                            JSONArray msgArray = json.optJSONArray("msg_list");
                            if(msgArray!=null&&msgArray.length()>0){
                                // The manager hands out one listener per message written. Its
                                // finish callback reloads the manual list from the database
                                // through refreshGMMessages without scrolling.
                                MessageAddFinishManager messageAddFinishManager = new MessageAddFinishManager(new MessageAddFinishManager.AllMessageAddFinishListener() {
                                    @Override
                                    public void onFinished() {
                                        refreshGMMessages(false);
                                    }
                                });
                                for(int i=0;i<msgArray.length();i++){
                                    try {
                                        JSONObject temp = (JSONObject) msgArray.get(i);
                                        // Each entry is parsed on its own, so a malformed entry or
                                        // one that yields no message is skipped without losing the
                                        // rest of the batch.
                                        Message message = MessageFactory.createNewMessageFromServerResponse(CustomerServiceActivity.this, temp);
                                        if (message != null) {
                                            addMessageToDB(message,messageAddFinishManager.getListener());
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // Waits 30 one-second ticks after a successful reply, 15 after a
                            // non-zero error code and 10 after an exception. Successful polls
                            // therefore repeat about every 30 seconds plus the request time.
                            sleepCountDown = 30;
                        } else {
                            sleepCountDown = 15;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        sleepCountDown = 10;
                    }
                }else{
                    try {
                        // Each tick sleeps one second. An interruption is only printed, and the
                        // tick still counts.
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sleepCountDown--;
                }
            }
            return null;
        }
    }

    /**
     * Single callback that receives a link string through onLink.
     */
    public interface LinkBackToGameListener {
        void onLink(String link);
    }
}
