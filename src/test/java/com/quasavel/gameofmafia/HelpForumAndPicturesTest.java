/*
 * Exercises the library's help screen, forum, web page and picture flows under Robolectric, with
 * the test playing the part of Android and of the user. Each test starts the app through
 * GameTestBase and calls a Xinyd entry point. It then builds the activity the library started from
 * the recorded intent, or writes a picture where a camera or gallery would. Results go back with
 * receiveResult, and crop windows are driven by touch events. Listeners append short texts to
 * calls, which the tests compare with the sequences they expect. Picture tests call
 * startWithMediaStore first, so that picked files resolve through LegacyMediaStore.
 */
package com.quasavel.gameofmafia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.Xinyd;
import com.bravalio.platform.android.XinydWebViewActivity;
import com.bravalio.platform.android.helper.GameHelperDocumentActivity;
import com.bravalio.platform.android.mafia.MafiaForumActivity;
import com.bravalio.platform.android.utility.MyCropView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** Help documents, forum, web page, head portrait, message and chat pictures. */
public class HelpForumAndPicturesTest extends GameTestBase {

    /**
     * Every listener built below appends one short text here as it is called, so a test can check
     * both which callbacks fired and in what order; JUnit 4 makes a new instance for each test
     * method, so the list starts empty each time.
     */
    private final List<String> calls = new ArrayList<>();

    // ---- help documents ----

    @Test
    public void helpDocumentIsChosenFromTheListAndClosingReportsFinished() {
        // openHelper peeks at the started intent rather than taking it, which leaves it for
        // closeWithResult to pair with the screen's result later.
        GameHelperDocumentActivity helper = openHelper(() -> Xinyd.openHelperActivity(helperListener()));
        waitUntil("document list", () -> itemWithText(helper, "Payments") != null);
        itemWithText(helper, "Payments").performClick();
        // The help content goes into the WebView with loadDataWithBaseURL rather than a URL, so
        // the test polls pageData until the fetched text shows up.
        waitUntil("document content", () -> pageData(helper).contains("five minutes"));
        // The library keeps the document that was opened in the static
        // Constant.targetDocumentObject, and its id is checked against the server's list.
        assertEquals(12, Constant.targetDocumentObject.id);
        // The first back leaves the document and shows the list again, and the second back
        // finishes the screen; only that close reaches the listener, so calls holds a single
        // "finished".
        helper.onBackPressed();
        assertTrue("back from a document shows the list", itemWithText(helper, "How to play").isShown());
        helper.onBackPressed();
        closeWithResult(helper);
        assertEquals(List.of("finished"), calls);
    }

    @Test
    public void targetedDocumentComesFromTheCachesAndTheListIsFetchedAgainAfterALanguageChange() throws Exception {
        startApp();
        waitUntil("startup", () -> Constant.isStartUpFinished);
        // The list cache is static and outlives earlier tests, so it is cleared here to make the
        // first open really ask the server; without this the request counts below would be 0, not
        // 1.
        Constant.help_system_list = null;
        GameHelperDocumentActivity first = openHelper(() -> Xinyd.openHelperActivity("How to play", helperListener()));
        waitUntil("targeted document", () -> pageData(first).contains("Recruit"));
        first.onBackPressed();
        closeWithResult(first);

        // The second open, by id, is served from what the first open cached: the content shows at
        // once and neither request count grows past one.
        GameHelperDocumentActivity second = openHelper(() -> Xinyd.openHelperActivity(activity, 11, helperListener()));
        assertTrue("cached list and content show at once", pageData(second).contains("Recruit"));
        assertEquals(1, server.received("get_list_of_help_system").size());
        assertEquals(1, server.received("get_content_of_help_system").size());
        second.onBackPressed();
        closeWithResult(second);

        // A language change makes the next open fetch the list again, so get_list_of_help_system
        // reaches a count of 2.
        Xinyd.setLanguage(Xinyd.Language.LANG_EN);
        GameHelperDocumentActivity third = openHelper(() -> Xinyd.openHelperActivity(helperListener()));
        waitUntil("list fetched again", () -> itemWithText(third, "Payments") != null);
        assertEquals(2, server.received("get_list_of_help_system").size());
        // The third helper is never closed, so only the two reported closes are checked.
        assertEquals(List.of("finished", "finished"), calls.subList(0, 2));
    }

    @Test
    public void helpScreenReportsAnErrorWhenTheServerRefusesOrTheTargetIsMissing() {
        startApp();
        waitUntil("startup", () -> Constant.isStartUpFinished);
        Constant.help_system_list = null;
        // While refuseAllWith is nonzero the server refuses every request, and the helper then
        // finishes by itself; it is set back to 0 before the next open so that only the missing
        // target (id 99) causes the second error.
        server.refuseAllWith = 5;
        GameHelperDocumentActivity refused = openHelper(() -> Xinyd.openHelperActivity(helperListener()));
        waitUntil("closed", refused::isFinishing);
        closeWithResult(refused);
        server.refuseAllWith = 0;
        GameHelperDocumentActivity missing = openHelper(() -> Xinyd.openHelperActivity(activity, 99, helperListener()));
        waitUntil("closed", missing::isFinishing);
        closeWithResult(missing);
        assertEquals(List.of("error", "error"), calls);
    }

    // ---- forum ----

    @Test
    public void forumShowsThePageAndReportsAJumpAndAClose() {
        startApp();
        MafiaForumActivity forum = openForum(forumListener());
        TextView title = findText(forum.findViewById(Constant.ViewIdSetting.FORUM_TITLE_LAYOUT), "Family forum");
        assertNotNull(title);
        WebView page = find(forum.findViewById(Constant.ViewIdSetting.FORUM_BODY_LAYOUT), WebView.class);
        assertEquals("http://127.0.0.1/forum/board", shadowOf(page).getLastLoadedUrl());
        // Returning true means the forum's WebViewClient takes the jump_to_game address itself
        // instead of loading it; the listener hears the part after the scheme, "city=3".
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "jump_to_game://city=3"));
        closeWithResult(forum);

        MafiaForumActivity again = openForum(null);
        // Clicking "Back to game" in the bottom bar finishes the forum, and closeWithResult then
        // hands its result back to the game.
        findText(again.findViewById(Constant.ViewIdSetting.FORUM_BOTTOM_LAYOUT), "Back to game").performClick();
        closeWithResult(again);
        assertEquals(List.of("jump city=3", "close"), calls);
    }

    // ---- web page ----

    @Test
    public void webPageShowsTheUrlUnderItsTitle() {
        startApp();
        Xinyd.openXinydWebViewActivity(activity, "news", "News", "http://127.0.0.1/news.html");
        // The web page is started with a plain startActivity, so it is taken from the
        // started-activity list and not from the for-result list.
        Intent started = shadowOf(activity).getNextStartedActivity();
        XinydWebViewActivity page = Robolectric.buildActivity(XinydWebViewActivity.class, started).setup().get();
        View root = page.findViewById(android.R.id.content);
        assertNotNull(findText(root, "News"));
        assertEquals("http://127.0.0.1/news.html", shadowOf(find(root, WebView.class)).getLastLoadedUrl());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    // ---- head portrait ----

    @Test
    public void headPhotoFromTheCameraIsCroppedAndSavedInTwoSizes() throws Exception {
        startWithMediaStore();
        grantCameraAndStorage();
        Xinyd.takePhoto(headListener());
        // takePhoto starts the camera for a result, and the test reads from that intent where the
        // photo must be written.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.toString().endsWith("temp/hand.jpg"));
        // The camera writes the photo where EXTRA_OUTPUT points: left third red, the rest blue.
        writePicture(new File(Environment.getExternalStorageDirectory(), "temp/hand.jpg"), 300, 200, 100);
        // The camera answers with no data intent, so the library has to read the photo from the
        // file behind EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        cropView();
        clickButton(topWindow(), "Save");
        File pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // The head picture is saved under fixed names in the app's external pictures directory, in
        // two sizes: 126 and 512 pixels.
        Bitmap icon126 = BitmapFactory.decodeFile(new File(pictures, "cached_icon_126.png").getPath());
        Bitmap icon512 = BitmapFactory.decodeFile(new File(pictures, "cached_icon_512.png").getPath());
        assertEquals(126, icon126.getWidth());
        assertEquals(512, icon512.getHeight());
        // The head listener is given an empty path here, so the saved icons are found by their
        // names instead.
        assertEquals(List.of("complete "), calls);
    }

    @Test
    public void headPictureFromTheGalleryIsCroppedWhereTheSquareWasMoved() throws Exception {
        startWithMediaStore();
        Xinyd.pickupGallery(1, headListener());
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(517, gallery.requestCode);
        // The picked picture is 300 by 200 pixels, with its first 100 columns red.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, pickedPicture(300, 200, 100));
        MyCropView crop = cropView();
        // The square starts at 50..250 over the red edge and is dragged as far right as it goes.
        drag(crop, 150, 100, 260, 100);
        Bitmap cropped = crop.getCropedImage();
        assertEquals(200, cropped.getWidth());
        assertTrue(isBlue(cropped.getPixel(2, 2)));
        // Pulling its top-left corner in unevenly keeps it square.
        drag(crop, 100, 0, 200, 50);
        assertEquals(100, crop.getCropedImage().getWidth());
        assertEquals(100, crop.getCropedImage().getHeight());
        clickButton(topWindow(), "Save");
        // The listener's text is "complete " followed by the saved path, so the path is what
        // follows the prefix.
        String path = calls.get(0).substring("complete ".length());
        Bitmap icon = BitmapFactory.decodeFile(path);
        // The 100-pixel crop is saved at 150 by 150, so the saved icon is scaled rather than a
        // copy of the cropped pixels.
        assertEquals(150, icon.getWidth());
        assertEquals(150, icon.getHeight());
    }

    @Test
    public void takePhotoWithoutPermissionOrStorageIsRefused() {
        startApp();
        // The first call has no camera or storage permission; the second has both but storage
        // unmounted. Both report onNoSDCard, and neither starts the camera.
        Xinyd.takePhoto(headListener());
        grantCameraAndStorage();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Xinyd.takePhoto(1, headListener());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(List.of("nosd", "nosd"), calls);
    }

    // ---- message and chat pictures ----

    @Test
    public void messagePhotoFromTheCameraIsCroppedToTheResizedBoxAndSavedToTheGivenPath() throws Exception {
        startWithMediaStore();
        grantCameraAndStorage();
        String savePath = new File(activity.getFilesDir(), "message_1.png").getPath();
        Xinyd.takePhotoForMessage(activity, savePath, messageListener());
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // For message photos the camera writes to temp/message_temp.png: 240 by 160 pixels, with
        // the first 80 columns red.
        writePicture(new File(Environment.getExternalStorageDirectory(), "temp/message_temp.png"), 240, 160, 80);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The free box starts on the whole picture; its top-left corner is pulled past the red part.
        drag(cropView(), 0, 0, 80, 40);
        clickButton(topWindow(), "Save");
        assertEquals(List.of("completed " + savePath), calls);
        Bitmap saved = BitmapFactory.decodeFile(savePath);
        assertEquals(160, saved.getWidth());
        assertEquals(120, saved.getHeight());
        assertTrue(isBlue(saved.getPixel(0, 0)));
    }

    @Test
    public void aCancelledGalleryPickLeavesTheNextPickWorking() throws Exception {
        startWithMediaStore();
        Xinyd.pickupGalleryForMessage(new File(activity.getFilesDir(), "message_1.png").getPath(), messageListener());
        // A cancelled gallery pick reports onFailed.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        waitUntil("idle", () -> true);
        // After the cancel only the activity's own window remains, so no crop window is left
        // behind to catch the next pick.
        assertEquals(1, WindowManagerGlobal.getInstance().getViewRootNames().length);
        String savePath = new File(activity.getFilesDir(), "message_2.png").getPath();
        Xinyd.pickupGalleryForMessage(savePath, messageListener());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                pickedPicture(120, 90, 60));
        cropView();
        clickButton(topWindow(), "Save");
        assertEquals(List.of("failed", "completed " + savePath), calls);
        // The crop box is left as it opened, on the whole picture, so the saved file keeps the
        // picked width of 120.
        assertEquals(120, BitmapFactory.decodeFile(savePath).getWidth());
    }

    @Test
    public void aCancelledMessagePhotoIsReportedToItsListenerAndNotToTheForum() throws Exception {
        startWithMediaStore();
        grantCameraAndStorage();
        Xinyd.openMafiaForumActivity(activity, "Family forum", "http://127.0.0.1/forum/board", forumListener());
        // The forum's intent is taken off the for-result list, so the next entry is the camera's
        // intent.
        shadowOf(activity).getNextStartedActivityForResult();
        Xinyd.takePhotoForMessage(activity, new File(activity.getFilesDir(), "message_1.png").getPath(), messageListener());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The cancel reaches only the message listener; the forum listener hears no close.
        assertEquals(List.of("failed"), calls);
    }

    @Test
    public void chatPictureIsSentAsTheOriginalWhenChecked() throws Exception {
        startWithMediaStore();
        ShadowActivity.IntentForResult album = openAlbum();
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, pickedPicture(300, 200, 100));
        waitUntil("chat picture window", () -> findText(topWindow(), "Send") != null);
        // Checking the box asks for the original picture instead of a scaled copy.
        find(topWindow(), CheckBox.class).performClick();
        clickButton(topWindow(), "Send");
        assertNull("the window is closed", findText(topWindow(), "Send"));
        // The text splits into "success", width, height and path.
        String[] success = calls.get(0).split(" ");
        assertEquals("success 300 200", success[0] + " " + success[1] + " " + success[2]);
        // Column 299 is blue only if the full 300-pixel width of the picture was kept.
        assertTrue(isBlue(BitmapFactory.decodeFile(success[3]).getPixel(299, 0)));
    }

    @Test
    public void anOriginalOverTheSizeLimitIsRefusedButAScaledCopyIsSent() throws Exception {
        startWithMediaStore();
        ShadowActivity.IntentForResult album = openAlbum();
        File big = new File(activity.getFilesDir(), "big.png");
        Bitmap noise = Bitmap.createBitmap(900, 800, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[900 * 800];
        Random random = new Random(7);
        // Random opaque colours hardly compress, so the PNG is large. The fixed seed 7 makes the
        // file the same on every run.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | random.nextInt(0x1000000);
        noise.setPixels(pixels, 0, 900, 0, 0, 900, 800);
        try (FileOutputStream out = new FileOutputStream(big)) {
            noise.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // 1.8 × 1024 × 1024 is about 1,887,437 bytes, and the test needs the original above it for
        // the size limit to apply.
        assertTrue(big.length() > 1.8 * 1024 * 1024);
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(register(big)));
        waitUntil("chat picture window", () -> findText(topWindow(), "Send") != null);
        find(topWindow(), CheckBox.class).performClick();
        clickButton(topWindow(), "Send");
        // Sending the oversized original only shows a toast: the window stays open and no listener
        // is called.
        assertEquals("Uploading...", ShadowToast.getTextOfLatestToast());
        assertNotNull("the window stays open", findText(topWindow(), "Send"));
        assertTrue(calls.isEmpty());
        // Unchecking the box sends a scaled copy instead, which comes out 340 pixels wide; only
        // the width is compared, since the height depends on the scaling.
        find(topWindow(), CheckBox.class).performClick();
        clickButton(topWindow(), "Send");
        String[] success = calls.get(0).split(" ");
        assertEquals("success 340", success[0] + " " + success[1]);
        assertEquals(340, BitmapFactory.decodeFile(success[3]).getWidth());
    }

    // ---- helpers ----

    /** The media store as a device shows it to an app that targets API 28: files are registered by path. */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * The file paths in insertion order; an item's id is its index plus one.
         */
        private final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            for (int i = 0; i < paths.size(); i++) {
                // With selection arguments a row is matched by its path in args[0]; without them,
                // by the id at the end of the URI. Example: after two inserts, a query on …/2
                // returns only the second path.
                if (args != null ? paths.get(i).equals(args[0]) : String.valueOf(i + 1).equals(uri.getLastPathSegment())) {
                    cursor.addRow(new Object[] {i + 1, paths.get(i)});
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            File file = new File(values.getAsString(MediaStore.Images.Media.DATA));
            paths.add(file.getPath());
            // The id is the list size after adding, so the first file gets 1, the same number that
            // query compares with i + 1.
            Uri item = ContentUris.withAppendedId(uri, paths.size());
            // Registers a stream source for the new item, so that opening it through the content
            // resolver reads the file on disk.
            shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(item, () -> {
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            return item;
        }

        @Override
        public String getType(Uri uri) {
            return "image/*";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void startWithMediaStore() throws Exception {
        startApp();
        // Registering under the "media" authority makes MediaStore's image URIs resolve to
        // LegacyMediaStore.
        Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
        // The support FileProvider keeps its roots in a static cache, but each test has its own storage.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private void grantCameraAndStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private Xinyd.OnCloseHelperActivityListener helperListener() {
        return new Xinyd.OnCloseHelperActivityListener() {
            public void onError() { calls.add("error"); }
            public void onFinished() { calls.add("finished"); }
        };
    }

    private Xinyd.OnHeadPortraitListener headListener() {
        return new Xinyd.OnHeadPortraitListener() {
            public void onComplete(String path) { calls.add("complete " + path); }
            public void onFailed() { calls.add("failed"); }
            public void onNoSDCard() { calls.add("nosd"); }
        };
    }

    private Xinyd.OnGetMessageImageListener messageListener() {
        return new Xinyd.OnGetMessageImageListener() {
            public void onCompleted(String path) { calls.add("completed " + path); }
            public void onFailed() { calls.add("failed"); }
        };
    }

    private Xinyd.OnCloseMafiaForumActivityListener forumListener() {
        return new Xinyd.OnCloseMafiaForumActivityListener() {
            public void onClose() { calls.add("close"); }
            public void onJumpTo(String params) { calls.add("jump " + params); }
        };
    }

    private GameHelperDocumentActivity openHelper(Runnable open) {
        // openHelper can be called before or after startApp, and it starts the app and waits for
        // startup only when no activity exists yet.
        if (activity == null) {
            startApp();
            waitUntil("startup", () -> Constant.isStartUpFinished);
        }
        open.run();
        Intent started = shadowOf(activity).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(GameHelperDocumentActivity.class, started).setup().get();
    }

    private MafiaForumActivity openForum(Xinyd.OnCloseMafiaForumActivityListener listener) {
        Xinyd.openMafiaForumActivity(activity, "Family forum", "http://127.0.0.1/forum/board", listener);
        Intent started = shadowOf(activity).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(MafiaForumActivity.class, started).setup().get();
    }

    /** Hands the finished screen's result back to the game, as Android does. */
    private void closeWithResult(Activity screen) {
        assertTrue(screen.isFinishing());
        // The helper and forum were started for a result; taking that entry here is what lets
        // receiveResult pair the screen's result with the request, which in turn makes the library
        // call the listener.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private ShadowActivity.IntentForResult openAlbum() {
        Xinyd.getImageFromAlbum(new Xinyd.OnSelectChatImageListener() {
            public void onFailed() { calls.add("failed"); }
            public void onSuccess(int width, int height, String path) { calls.add("success " + width + " " + height + " " + path); }
        });
        ShadowActivity.IntentForResult album = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(519, album.requestCode);
        return album;
    }

    /** A picture the user picks in the gallery: left part red, the rest blue. */
    private Intent pickedPicture(int width, int height, int redWidth) throws Exception {
        // nanoTime keeps each picked file's name distinct, so repeated picks in one test do not
        // overwrite each other.
        File file = new File(activity.getFilesDir(), "picked_" + System.nanoTime() + ".png");
        writePicture(file, width, height, redWidth);
        // The picture is registered with the content resolver, and the returned content URI is
        // what a gallery would put in the result.
        return new Intent().setData(register(file));
    }

    private Uri register(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        return activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private static void writePicture(File file, int width, int height, int redWidth) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[width * height];
        // i % width is the pixel's column; for example, with width 300 and redWidth 100, index 450
        // is column 150 and so blue.
        for (int i = 0; i < pixels.length; i++) pixels[i] = i % width < redWidth ? Color.RED : Color.BLUE;
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        // Creates the temp directory the camera paths point into.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A .jpg name gets JPEG, which is lossy, so colours are later checked with thresholds
            // rather than by exact value.
            bitmap.compress(file.getName().endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static boolean isBlue(int pixel) {
        // Thresholds rather than equality, so that JPEG-shifted or scaled pixels still count as
        // blue.
        return Color.blue(pixel) > 200 && Color.red(pixel) < 60;
    }

    private static View topWindow() {
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        // The last view root is taken as the topmost window, which is where the crop and chat
        // picture windows appear.
        return WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]);
    }

    private static MyCropView cropView() {
        waitUntil("crop window", () -> find(topWindow(), MyCropView.class) != null);
        return find(topWindow(), MyCropView.class);
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        // One move goes straight from the start point to the end point, so a drag is applied as a
        // single jump.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private static void clickButton(View root, String text) {
        findText(root, text).performClick();
        waitUntil("idle", () -> true);
    }

    private static String pageData(Activity screen) {
        WebView page = find(screen.findViewById(android.R.id.content), WebView.class);
        // Returns "" while the page is hidden or has no data, so conditions calling contains never
        // meet null, and a page left hidden after back does not count.
        return page.isShown() && shadowOf(page).getLastLoadDataWithBaseURL() != null ? shadowOf(page).getLastLoadDataWithBaseURL().data : "";
    }

    private static TextView itemWithText(Activity screen, String text) {
        return findText(screen.findViewById(android.R.id.content), text);
    }

    private static TextView findText(View view, String text) {
        // A depth-first search that returns the first TextView whose text equals the given text
        // exactly, or null.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // The same depth-first search as findText, but it matches by type and returns the first
        // view of that type.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
