/*
 * Robolectric tests of the platform through the game activity, using startApp, waitUntil, activity
 * and server from GameTestBase. One test checks that the device id survives a restart through
 * sys.bin and reaches both the server request and getDeviceAndOSInfos. Another checks that sdcard
 * file calls depend on WRITE_EXTERNAL_STORAGE, and the last fixes the order of callbacks when
 * checking and requesting the camera permission.
 */
package com.bravalio.platform.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.quasavel.gameofmafia.GameTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class DeviceAndPermissionTest extends GameTestBase {

    @Test
    public void theServersDeviceIdIsKeptInSysBinAcrossStarts() throws Exception {
        startApp();
        waitUntil("startup", () -> Constant.isStartUpSuccessed);
        String deviceId = Constant.deviceID;
        // Startup has to replace this fixed id with a different one.
        assertNotEquals("5f2a9c4e7b1d3086", deviceId);
        assertTrue(new File(activity.getFilesDir(), "sys.bin").exists());

        // Clearing the id in memory means the second start has to restore it, so the equality
        // below shows it came back from storage.
        Constant.deviceID = "";
        startApp();
        assertEquals(deviceId, Constant.deviceID);
        // The second start sends package info again, carrying the ATMT flag and the same device
        // id.
        waitUntil("second package info", () -> server.received("get_game_package_info").size() == 2);
        JSONObject second = server.received("get_game_package_info").get(1);
        assertEquals("ATMT", second.getString("sdk_flag"));
        assertEquals(deviceId, second.getString("device_id"));

        AtomicReference<JSONObject> infos = new AtomicReference<>();
        // infos.get() is read right after the call, so the test relies on the listener having run
        // before the call returns.
        Xinyd.getDeviceAndOSInfos(infos::set);
        assertEquals(deviceId, infos.get().getString("device_id"));
        assertEquals("android", infos.get().getString("os_type"));
    }

    @Test
    public void sdcardFilesNeedTheStoragePermission() {
        startApp();
        // Without the permission the write fails and returns false.
        assertFalse(Xinyd.writeSdcardFile("saved game", "game/save.txt"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(Xinyd.writeSdcardFile("saved game", "game/save.txt"));
        // A leading slash reaches the same file. After the delete, reading gives "" and a second
        // delete returns false.
        assertEquals("saved game", Xinyd.readSdcardFile("/game/save.txt"));
        assertTrue(Xinyd.deleteSdcardFile("game/save.txt"));
        assertEquals("", Xinyd.readSdcardFile("game/save.txt"));
        assertFalse(Xinyd.deleteSdcardFile("game/save.txt"));
    }

    @Test
    public void permissionsAreCheckedRequestedAndAnswered() {
        startApp();
        String[] camera = {Manifest.permission.CAMERA};
        List<String> events = new ArrayList<>();
        Xinyd.OnCheckPermissionListener check = new Xinyd.OnCheckPermissionListener() {
            public void onNoTips() {
                events.add("noTips");
            }

            public void onHasPermission() {
                events.add("has");
            }

            public void onNotRequest() {
                events.add("notRequested");
            }

            public void onRefusedOnce() {
                events.add("refusedOnce");
            }
        };
        Xinyd.OnRequestPermissionListener request = new Xinyd.OnRequestPermissionListener() {
            public void onSuccess() {
                events.add("granted");
            }

            public void onFailed(int refuseStatus) {
                events.add("refused " + refuseStatus);
            }
        };
        Xinyd.checkPermission(camera, check);
        Xinyd.requestPermission(camera, Constant.REQUEST_CODE_CAMERA_PERMISSION, request);
        // The request has to reach the system dialog with the camera permission.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Simulates a denial by calling the activity callback directly, which forwards it to
        // Xinyd.
        activity.onRequestPermissionsResult(Constant.REQUEST_CODE_CAMERA_PERMISSION, camera, new int[]{PackageManager.PERMISSION_DENIED});
        Xinyd.checkPermission(camera, check);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Xinyd.requestPermission(camera, Constant.REQUEST_CODE_CAMERA_PERMISSION, request);
        Xinyd.checkPermission(camera, check);
        // In order: a check before any request gives notRequested, the denial gives onFailed(-1),
        // a check after one denial gives noTips, and once granted the request succeeds without a
        // new result callback and the check gives has.
        assertEquals("[notRequested, refused -1, noTips, granted, has]", events.toString());
    }
}
