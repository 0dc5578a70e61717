/*
 * Opens the customer service chat the way the game does and drives it through its views, found by
 * resource id name. State is checked in the chat list's text views and in the requests the test
 * server received. Robot mode answers typed text and links. Game master mode sends messages the
 * server keeps and shows replies fetched by the chat's polling task, which pollUntil triggers on
 * every check. Pictures come from a camera result or a media store entry, pass through the crop
 * window, and must come back from the server as a bitmap of the cropped size.
 */
package com.quasavel.gameofmafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydResponse;
import com.bravalio.platform.android.customerservice.CustomerServiceActivity;
import com.bravalio.platform.android.customerservice.CustomerServiceDBManager;
import com.bravalio.platform.android.customerservice.ImageMessage;
import com.bravalio.platform.android.exception.XinydLoginException;
import com.bravalio.platform.android.helper.GameHelperDocumentActivity;
import com.bravalio.platform.android.model.XinydUser;
import com.bravalio.platform.android.utility.MyCropView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import platformserver.CustomerMessages;

/** The customer service chat with the robot and the game masters. */
public class CustomerServiceChatTest extends GameTestBase {

    /**
     * Set by openChat; it stays null when a test never opened the chat, which closeChat checks
     * for.
     */
    private ActivityController<CustomerServiceActivity> chatController;
    private CustomerServiceActivity chat;

    @After
    public void closeChat() {
        // A chat the test already destroyed is left alone, so its lifecycle is not driven twice.
        if (chatController != null && !chat.isDestroyed()) chatController.pause().stop().destroy();
    }

    @Test
    public void robotGreetsAndAnswersTextButAnEmptyMessageIsNotSent() throws Exception {
        openChat();
        waitUntil("greeting", () -> lastText().startsWith("Hello boss"));
        assertEquals("自助问答", ((TextView) chatView("textViewTitle")).getText().toString());
        // Pressing enter with nothing typed must send nothing; the single send_msg_to_robot
        // request checked below shows this.
        chatView("imageViewEnter").performClick();
        type("  What about GOLD?");
        waitUntil("robot answer", () -> lastText().equals("Everything about payments is in this article"));
        // The leading spaces must be kept in the shown text.
        assertTrue(texts().contains("  What about GOLD?"));
        assertEquals(1, server.received("send_msg_to_robot").size());
        JSONObject sent = server.received("send_msg_to_robot").get(0);
        assertEquals("text", sent.getString("msg_type"));
        assertEquals(Constant.CURRENT_USER.getUserId(), sent.getString("uid"));
    }

    @Test
    public void linksInTheRobotsAnswersSendCopyOpenAndClose() throws Exception {
        openChat();
        waitUntil("greeting", () -> lastText().startsWith("Hello boss"));
        clickLink("the server");
        waitUntil("server answer", () -> lastText().startsWith("Tap to copy"));
        // Tapping the link sends the link text itself to the robot as the message.
        assertEquals("the server", server.received("send_msg_to_robot").get(0).getString("message"));
        clickLink("203.0.113.17");
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("203.0.113.17", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        type("payments?");
        waitUntil("payments answer", () -> lastText().startsWith("Everything about payments"));
        clickLink("this article");
        ShadowActivity.IntentForResult helper = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(GameHelperDocumentActivity.class.getName(), helper.intent.getComponent().getClassName());
        // The article link must start GameHelperDocumentActivity for a result with request code
        // 529 and set helperTargetId to 12.
        assertEquals(529, helper.requestCode);
        assertEquals(12, Constant.helperTargetId);

        type("news?");
        waitUntil("news answer", () -> lastText().startsWith("The latest news"));
        clickLink("our site");
        Intent web = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://127.0.0.1/news.html", web.getDataString());

        // A long press on a text with a link still selects it for copying.
        TextView answer = (TextView) findText(chatView("linearLayoutMessage"), "The latest news are on our site");
        // A long press is followed by the copy item. The check only needs a non-empty part of the
        // text, not the whole of it.
        answer.performLongClick();
        answer.onTextContextMenuItem(android.R.id.copy);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, !copied.isEmpty() && "The latest news are on our site".contains(copied));

        type("bye");
        waitUntil("goodbye", () -> lastText().startsWith("Glad to help"));
        clickLink("Close the chat");
        assertTrue(chat.isFinishing());
    }

    @Test
    public void gameMasterModeSendsTextAndShowsPolledReplies() throws Exception {
        openChat();
        waitUntil("greeting", () -> lastText().startsWith("Hello boss"));
        toGameMaster();
        assertEquals("人工服务", ((TextView) chatView("textViewTitle")).getText().toString());
        type("My gold is missing");
        // Both the server's stored message count and the chat list must show the message before a
        // reply is queued.
        waitUntil("kept message", () -> CustomerMessages.of(server).messages.size() == 1 && lastText().equals("My gold is missing"));
        // Game master mode shows its own list, so the robot's greeting is no longer among the
        // texts.
        assertFalse(texts().toString().contains("Hello boss"));

        CustomerMessages.of(server).gmReply(Constant.CURRENT_USER.getUserId(), "We are looking into it", false);
        pollUntil("game master reply", () -> lastText().equals("We are looking into it"));
        List<JSONObject> polls = server.received("get_msg_for_gm");
        // The first poll carries an empty query, and the second must ask from start_msg_id 1.
        assertEquals("{}", polls.get(0).getString("query_condition"));
        assertEquals(1, new JSONObject(polls.get(1).getString("query_condition")).getLong("start_msg_id"));
    }

    @Test
    public void historyIsKeptAndShownAgainWithTheLastChatMarked() throws Exception {
        openChat();
        toGameMaster();
        type("Where is my car?");
        waitUntil("kept message", () -> lastText().equals("Where is my car?"));
        CustomerMessages.of(server).gmReply(Constant.CURRENT_USER.getUserId(), "In the garage", false);
        pollUntil("game master reply", () -> lastText().equals("In the garage"));
        // Back finishes the chat. The controller is then destroyed by hand, so the next openChat
        // builds a new activity.
        chatView("imageViewBack").performClick();
        assertTrue(chat.isFinishing());
        chatController.pause().stop().destroy();

        // With every server request refused, the texts shown on reopening can only come from what
        // the device kept. The last three must be the two messages and the marker line.
        server.refuseAllWith = 9;
        openChat();
        toGameMaster();
        List<String> texts = texts();
        assertEquals(List.of("Where is my car?", "In the garage", "--------------------上次聊到这里--------------------"),
                texts.subList(texts.size() - 3, texts.size()));
    }

    @Test
    public void anAnswerThatWaitsForAGradeIsRated() throws Exception {
        openChat();
        toGameMaster();
        type("Thanks for the help");
        waitUntil("kept message", () -> lastText().equals("Thanks for the help"));
        // gmReply with true returns the id of an answer that waits for a grade, and the chat must
        // then show the rate prompt after it.
        long answer = CustomerMessages.of(server).gmReply(Constant.CURRENT_USER.getUserId(), "You are welcome", true);
        pollUntil("rate prompt", () -> lastText().equals("请为本次的服务质量评分"));
        clickLink("评分");
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the untouched dialog sends the grade "3.0" for that answer id and the server
        // marks it is_done 2. The prompt then leaves the list, so the answer is last again.
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("thanks", () -> "感谢您的评价".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject grade = server.received("grade_for_gm").get(0);
        assertEquals(String.valueOf(answer), grade.getString("msg_id"));
        assertEquals("3.0", grade.getString("grade"));
        assertEquals(2, CustomerMessages.of(server).messages.get(answer).getInt("is_done"));
        assertEquals("You are welcome", lastText());
    }

    @Test
    public void aCameraPhotoIsCroppedUploadedSentAndShown() throws Exception {
        openChat();
        toGameMaster();
        // The permissions and the camera feature are set before the photo option is tapped, and
        // the tap must start an ACTION_IMAGE_CAPTURE intent for a result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(chat.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        chatView("imageViewExtend").performClick();
        chatView("textViewTakePhoto").performClick();
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera's output is written as a 120 × 90 picture at the path the chat is expected to
        // read, and RESULT_OK is returned with no data.
        writePicture(new File(Environment.getExternalStorageDirectory(), "temp/message_temp.png"), 120, 90);
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitUntil("crop window", () -> findText(topWindow(), "Save") != null);
        // The crop box's top-left corner is pulled in: the server gets and serves the cropped part.
        View crop = find(topWindow(), MyCropView.class);
        // Dragging from (0, 0) to (40, 30) makes the saved crop 120 − 40 = 80 wide and 90 − 30 =
        // 60 high, the size pictureFromTheServer waits for.
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 40, 30, 0));
        save();
        ImageView shown = pictureFromTheServer(80, 60);
        shown.performClick();
        // Tapping the received picture must open the large image view.
        assertEquals(View.VISIBLE, chatView("largeImageDisplayLinearLayout").getVisibility());
    }

    @Test
    public void aGalleryPictureIsSentAfterACancelledPick() throws Exception {
        openChat();
        toGameMaster();
        chatView("imageViewExtend").performClick();
        chatView("textViewGallery").performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(chat).getNextStartedActivityForResult();
        // A cancelled pick must open no crop window. The gallery option is then used again, and
        // the second result carries a media store uri.
        shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
        waitUntil("idle", () -> true);
        assertNull("no crop window", findText(topWindow(), "Save"));
        chatView("textViewGallery").performClick();
        gallery = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(pickedPicture(80, 60)));
        save();
        pictureFromTheServer(80, 60);
        // Only the second pick reaches the server, so exactly one file is stored.
        assertEquals(1, CustomerMessages.of(server).files.size());
    }

    @Test
    public void aFailedUploadIsMarkedAndATapOnTheMarkSendsItAgain() throws Exception {
        openChat();
        toGameMaster();
        chatView("imageViewExtend").performClick();
        chatView("textViewGallery").performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(chat).getNextStartedActivityForResult();
        // The refusal is set before the pick result arrives, so the upload fails and no
        // send_msg_to_gm request is made. Setting it back to 0 lets the resend through.
        server.refuseAllWith = 7;
        shadowOf(chat).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(pickedPicture(80, 60)));
        save();
        waitUntil("failed mark", () -> failedMark() != null);
        assertTrue(server.received("send_msg_to_gm").isEmpty());
        server.refuseAllWith = 0;
        // Tapping the failed mark asks for confirmation, and the positive button resends the
        // picture, which must then come back from the server.
        failedMark().performClick();
        AlertDialog resend = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否重新发送？", shadowOf(resend).getMessage().toString());
        resend.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pictureFromTheServer(80, 60);
    }

    // ---- helpers ----

    /** Signs in the device's guest, then starts the chat by intent as the game does. */
    private void openChat() throws Exception {
        // When no activity exists yet, the call starts the app and signs in first; a later call in
        // the same test only opens another chat.
        if (activity == null) {
            // A new XinydUser gives the sign-in wait below an empty user id to start from.
            Constant.CURRENT_USER = new XinydUser();
            startApp();
            waitUntil("startup", () -> Constant.isStartUpFinished);
            Xinyd.mafiaLogin(new Xinyd.XydLoginListener() {
                public void onComplete(XinydResponse response, XinydUser user) { }
                public void onException(XinydLoginException e) { }
                public void onFail(int errorCode, String errorMessage) { }
            }, true);
            waitUntil("sign-in", () -> !TextUtils.isEmpty(Constant.CURRENT_USER.getUserId()));
            // The library keeps its database open across the methods of this class.
            CustomerServiceDBManager.getInstance(activity).deleteAllMessages();
            // Registers LegacyMediaStore under the media authority, so pickedPicture's insert into
            // MediaStore.Images is handled there.
            Robolectric.setupContentProvider(HelpForumAndPicturesTest.LegacyMediaStore.class, "media");
            // FileProvider's static sCache keeps path roots resolved for an earlier test's
            // directories; clearing it makes file uris resolve against this test's directories.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        }
        activity.startActivity(new Intent(activity, CustomerServiceActivity.class));
        // The chat is built from the intent the game activity started, so it receives the same
        // extras as when the game opens it.
        chatController = Robolectric.buildActivity(CustomerServiceActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        chat = chatController.get();
    }

    private void toGameMaster() {
        chatView("imageViewSwitch").performClick();
    }

    private void type(String text) {
        ((EditText) chatView("editTextInput")).setText(text);
        chatView("imageViewEnter").performClick();
    }

    /** Waits while asking the chat's polling task to poll now (as a push would). */
    private void pollUntil(String what, java.util.function.BooleanSupplier condition) {
        waitUntil(what, () -> {
            // There is no task to trigger until the chat has started polling; in that case only
            // the condition is checked.
            CustomerServiceActivity.AutoGMMessageRefreshTask task = CustomerServiceActivity.getAvailableRefreshTask();
            if (task != null) task.runImmediately();
            return condition.getAsBoolean();
        });
    }

    private void save() {
        waitUntil("crop window", () -> findText(topWindow(), "Save") != null);
        findText(topWindow(), "Save").performClick();
    }

    /** The picture bubble of a message from the server once it shows the picture that the server serves. */
    private ImageView pictureFromTheServer(int width, int height) {
        ImageView[] shown = new ImageView[1];
        waitUntil("picture from the server", () -> {
            ViewGroup list = (ViewGroup) chatView("linearLayoutMessage");
            for (int i = 0; i < list.getChildCount(); i++) {
                Object message = list.getChildAt(i).getTag();
                if (message instanceof ImageMessage && ((ImageMessage) message).getContentSource().startsWith("http://")) {
                    for (View v : all(list.getChildAt(i))) {
                        // Within a bubble, the view whose bitmap has the expected width is taken;
                        // its height is checked after the wait.
                        if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable
                                && ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap().getWidth() == width) shown[0] = (ImageView) v;
                    }
                }
            }
            return shown[0] != null;
        });
        assertEquals(height, ((BitmapDrawable) shown[0].getDrawable()).getBitmap().getHeight());
        JSONObject sent = server.received("send_msg_to_gm").get(server.received("send_msg_to_gm").size() - 1);
        assertEquals("photo", sent.optString("msg_type"));
        // The sent message holds a path ending in customer_files/ and a name. That name must be a
        // stored file and must also have been requested back as a plain request, which shows the
        // bubble loaded it from the server.
        String name = sent.optString("message").replaceAll("^.*/customer_files/", "");
        assertTrue(CustomerMessages.of(server).files.containsKey(name));
        assertTrue(server.receivedPlain.stream().anyMatch(r -> r.optString("path").equals("customer_files/" + name)));
        return shown[0];
    }

    private View failedMark() {
        // The failed mark is recognised by its drawable's resource id, loading_failed, and must be
        // shown, not just present in the tree.
        int failed = chat.getResources().getIdentifier("loading_failed", "drawable", chat.getPackageName());
        for (View v : all(chatView("linearLayoutMessage"))) {
            if (v instanceof ImageView && v.isShown() && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == failed) return v;
        }
        return null;
    }

    /** Touches a link in the chat where its text layout puts it. */
    private void clickLink(String text) {
        // Running 100 ms of main looper time first lets the newest message be laid out, since the
        // layout lookup below needs its text lines.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TextView target = null;
        int start = -1, end = -1;
        for (View v : all(chatView("linearLayoutMessage"))) {
            if (!(v instanceof TextView) || !(((TextView) v).getText() instanceof Spanned)) continue;
            Spanned s = (Spanned) ((TextView) v).getText();
            for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class)) {
                // The last matching span wins, so a link text repeated in a later answer targets
                // the newest one.
                if (s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString().equals(text)) {
                    target = (TextView) v;
                    start = s.getSpanStart(span);
                    end = s.getSpanEnd(span);
                }
            }
        }
        assertNotNull("link " + text, target);
        // The touch goes where the text layout finds the link, as CustomMovementMethod looks it up.
        Spanned spanned = (Spanned) target.getText();
        ClickableSpan link = spanned.getSpans(start, end, ClickableSpan.class)[0];
        Layout layout = target.getLayout();
        for (int line = 0; line < layout.getLineCount(); line++) {
            // Scans each line pixel by pixel from the left padding for an x whose text offset
            // falls in the link, then touches the middle of that line at that x.
            for (int x = 0; x < target.getWidth() - target.getTotalPaddingLeft(); x++) {
                int offset = layout.getOffsetForHorizontal(line, x);
                ClickableSpan[] links = spanned.getSpans(offset, offset, ClickableSpan.class);
                // This is an identity comparison, so another span at that offset with the same
                // text does not count.
                if (links.length > 0 && links[0] == link) {
                    float y = target.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
                    target.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, target.getTotalPaddingLeft() + x, y, 0));
                    target.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, target.getTotalPaddingLeft() + x, y, 0));
                    // Idles the main looper so whatever the click queued has run before the caller
                    // checks.
                    shadowOf(Looper.getMainLooper()).idle();
                    return;
                }
            }
        }
        // No pixel of any line maps to the link, so a touch could not reach it.
        throw new AssertionError("link " + text + " is not drawn");
    }

    private View chatView(String name) {
        // Ids are looked up by resource name at run time, so the test does not reference the
        // library's R class.
        return chat.findViewById(chat.getResources().getIdentifier(name, "id", chat.getPackageName()));
    }

    /** The texts of the chat list, top to bottom. */
    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (View v : all(chatView("linearLayoutMessage"))) if (v instanceof TextView) texts.add(((TextView) v).getText().toString());
        return texts;
    }

    private String lastText() {
        List<String> texts = texts();
        // An empty list gives "", so the startsWith and equals checks inside waits always get a
        // string to test.
        return texts.isEmpty() ? "" : texts.get(texts.size() - 1);
    }

    /**
     * Collects depth-first with each parent before its children, so list order follows the view
     * tree.
     */
    private static List<View> all(View view) {
        List<View> views = new ArrayList<>();
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views.addAll(all(((ViewGroup) view).getChildAt(i)));
        }
        return views;
    }

    private static View find(View root, Class<?> type) {
        for (View v : all(root)) if (type.isInstance(v)) return v;
        return null;
    }

    private static View findText(View root, String text) {
        for (View v : all(root)) if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        return null;
    }

    private static View topWindow() {
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        // The last root name is taken as the top window, which is where the crop window is
        // searched for.
        return WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]);
    }

    /** A picture the user picks in the gallery, registered in the media store. */
    private Uri pickedPicture(int width, int height) throws Exception {
        // nanoTime keeps file names distinct when a test picks more than one picture.
        File file = new File(chat.getFilesDir(), "picked_" + System.nanoTime() + ".png");
        writePicture(file, width, height);
        ContentValues values = new ContentValues();
        // The DATA column records the file path, so a reader of the returned uri can find the
        // file.
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        return chat.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static void writePicture(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid fill gives a bitmap of known size; only width and height are checked later.
        bitmap.eraseColor(Color.BLUE);
        // The parent folder is created first, since the temp folder under external storage may not
        // exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
