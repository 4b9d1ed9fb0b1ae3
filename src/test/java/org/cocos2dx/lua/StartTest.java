/*
 * Boots the app under Robolectric through the game's activity and checks what start-up leaves
 * behind. The manifest's application class must be BuglyApplication, and LoginInfo.phoneinfo must
 * hold the device model as a "model" JSON field. The asset share/brand.png must be copied byte for
 * byte to com.cxx/share under the activity's SDCARD_ROOT.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.cocos2dx.lua.tools.LoginInfo;
import org.cocos2dx.lua.tools.LuaFuncCallActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The start: BuglyApplication from the manifest, then the game's activity created, started and resumed. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsWithDeviceInfoAndShareFolder() throws Exception {
        // The share copy goes to external storage, so its state is set to mounted before the
        // activity is built.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LuaFuncCallActivity activity = Robolectric.buildActivity(LuaFuncCallActivity.class).create().start().resume().get();

        assertTrue(activity.getApplication() instanceof BuglyApplication);
        assertTrue(LoginInfo.phoneinfo.toString(), LoginInfo.phoneinfo.toString().contains("\"model\":\"" + Build.MODEL + "\""));

        // SDCARD_ROOT is a private static field, so it is read by reflection, and get(null) works
        // only because it is static.
        Field sdcardRoot = LuaFuncCallActivity.class.getDeclaredField("SDCARD_ROOT");
        sdcardRoot.setAccessible(true);
        File brand = new File(sdcardRoot.get(null) + "/com.cxx/share/brand.png");
        byte[] asset;
        try (InputStream in = activity.getAssets().open("share/brand.png")) {
            asset = in.readAllBytes();
        }
        // The copy may still be running after resume returns, so the test polls up to 100 × 50 ms
        // (5 s) until the file reaches the asset's length.
        for (int i = 0; i < 100 && brand.length() < asset.length; i++) {
            Thread.sleep(50);
        }
        assertArrayEquals(asset, Files.readAllBytes(brand.toPath()));
    }
}
