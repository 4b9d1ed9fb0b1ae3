/*
 * Drives the static calls that Lua makes into PluginProxy and LuaFuncCallActivity, while the test
 * plays the plugin app by adding fake PackageInfo entries and reading what the host sends. A
 * share, pay or login call should start the plugin's WxPayActivity after a delay and then
 * broadcast the request to the plugin package with action com.yuwan.wx.pay.jf; pluginRequest waits
 * for both and returns that broadcast. PluginProxy and HostPluginConnection keep state in static
 * fields, so startFromAKnownState resets them before each test. Other tests cover the install and
 * update dialogs, result broadcasts reaching Lua callbacks, and binding the plugin's service.
 */
package org.cocos2dx.lua.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.cxx.aidl.PluginInterface;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lua.tools.LuaFuncCallActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The calls that the game's Lua scripts make to PluginProxy and LuaFuncCallActivity; the test plays the plugin app. */
@RunWith(RobolectricTestRunner.class)
public class PluginProxyTest {
    /**
     * The plugin package that most tests install; startFromAKnownState writes it into
     * HostPluginConnection.PLUGIN_PACKAGE_NAME.
     */
    private static final String PLUGIN = "com.ywyx.b8";

    private LuaFuncCallActivity activity;
    /**
     * Robolectric's view of the application: it records started activities, sent broadcasts and
     * granted permissions, and answers bindService.
     */
    private ShadowApplication application;

    /**
     * Static fields can carry over between tests in one run, so the connection is cleared and
     * lastClickTime is set back to 0. This keeps an earlier test's login from counting against the
     * throttle, and the plugin names go back to B8 before a fresh activity is set up.
     */
    @Before
    public void startFromAKnownState() throws Exception {
        setStatic(PluginProxy.class, "connection", null);
        setStatic(PluginProxy.class, "lastClickTime", 0L);
        HostPluginConnection.PLUGIN_PACKAGE_NAME = PLUGIN;
        HostPluginConnection.PLUGIN_FILE_NAME = "CxxPluginB8.apk";
        // setup() takes the activity through create, start, resume and visible, as the game's
        // start would.
        activity = Robolectric.buildActivity(LuaFuncCallActivity.class).setup().get();
        application = shadowOf(activity.getApplication());
    }

    @Test
    public void startPluginServiceThenShareWebPageToWxTimeline() throws Exception {
        // Installs version 3, which meets the required version "3" that setUpPlugin passes as
        // startPluginService's first argument.
        setUpPlugin(3);

        // With "true" the share is request 2, which carries the web page from startPluginService,
        // not this image path.
        PluginProxy.shareWebPageToWX("/sdcard/shot.png", "true");

        Intent request = pluginRequest(PLUGIN);
        // Request codes used across these tests: 1 WX image, 2 WX web page, 3 QQ image, 4 QQ or
        // Qzone web page, 5 WX pay, 6 WX login, 7 WX logout, 8 the bind test's marker.
        assertEquals(2, request.getIntExtra("request", 0));
        assertEquals("wx1", request.getStringExtra("app_id"));
        assertEquals("http://game/page", request.getStringExtra("webpageUrl"));
        assertEquals("com.cxx.host", request.getStringExtra("host"));
        // The title extra holds startPluginService's eighth argument ("Summary") and description
        // holds its seventh ("Title"); the test pins this pairing.
        assertEquals("Summary", request.getStringExtra("title"));
        assertEquals("Title", request.getStringExtra("description"));
    }

    @Test
    public void initNewPluginThenShareImgToWx() throws Exception {
        // Version 4 of a second plugin package is installed before initNewPlugin switches to it.
        installPlugin("com.ywyx.b9", 4);
        // initNewPlugin takes semicolon-separated key=value pairs; here they replace the WX app
        // id, host, plugin package, plugin file name and required version.
        LuaFuncCallActivity.initNewPlugin("wx_app_id=wx9;hostPackageName=com.cxx.host;"
                + "plugin_package_name=com.ywyx.b9;plugin_file_name=CxxPluginB9.apk;pluginServiceVersion=4");

        PluginProxy.shareImgToWX("/sdcard/shot.png", "false");

        Intent request = pluginRequest("com.ywyx.b9");
        assertEquals(1, request.getIntExtra("request", 0));
        assertEquals("wx9", request.getStringExtra("app_id"));
        assertEquals("/sdcard/shot.png", request.getStringExtra("img_path"));
        // initNewPlugin also rewrites the static PLUGIN_FILE_NAME, which is why
        // startFromAKnownState restores it for the next test.
        assertEquals("CxxPluginB9.apk", HostPluginConnection.PLUGIN_FILE_NAME);
    }

    @Test
    public void shareToQqGoesAsWebPageToQzoneAndAsImageElse() throws Exception {
        setUpPlugin(3);
        // init_ShareData sets the url, title and summary that the QQ web page share sends.
        PluginProxy.init_ShareData("webpage_url=http://game/share;shareTitle=Come;shareSummary=Play");

        // Request 4 carries the init_ShareData values as title, targetUrl and summary, with qq1
        // from startPluginService as app_id.
        PluginProxy.shareWebPageToQQ("/sdcard/a.png", "false");
        Intent webPage = pluginRequest(PLUGIN);
        assertEquals(4, webPage.getIntExtra("request", 0));
        assertEquals("qq1", webPage.getStringExtra("app_id"));
        assertEquals("Come", webPage.getStringExtra("title"));
        assertEquals("http://game/share", webPage.getStringExtra("targetUrl"));
        assertEquals("Play", webPage.getStringExtra("summary"));

        // With "true" the image share to QQ turns into a Qzone web page share: request 4 with
        // isQzone set.
        PluginProxy.shareImgToQQ("/sdcard/b.png", "true");
        Intent toQzone = pluginRequest(PLUGIN);
        assertEquals(4, toQzone.getIntExtra("request", 0));
        assertTrue(toQzone.getBooleanExtra("isQzone", false));

        // With "false" it stays an image share, request 3, and the path goes out as imageUrl.
        PluginProxy.shareImgToQQ("/sdcard/c.png", "false");
        Intent image = pluginRequest(PLUGIN);
        assertEquals(3, image.getIntExtra("request", 0));
        assertEquals("/sdcard/c.png", image.getStringExtra("imageUrl"));
    }

    @Test
    public void payByWxSendsThePriceInFen() throws Exception {
        setUpPlugin(3);

        // The price "6" must go out as "600" in total_fee, that is 6 × 100 fen, while mch_id and
        // api_key come from startPluginService's third and fourth arguments.
        PluginProxy.on_click_wx("1", "6", "order-7", "attach-pw", "Gold", "http://game/notify");

        Intent request = pluginRequest(PLUGIN);
        assertEquals(5, request.getIntExtra("request", 0));
        assertEquals("600", request.getStringExtra("total_fee"));
        assertEquals("mch1", request.getStringExtra("mch_id"));
        assertEquals("key1", request.getStringExtra("api_key"));
        assertEquals("order-7", request.getStringExtra("out_trade_no"));
        assertEquals("Gold", request.getStringExtra("body"));
        assertEquals("attach-pw", request.getStringExtra("attach"));
        assertEquals("http://game/notify", request.getStringExtra("notify_url"));
    }

    @Test
    public void loginToWxAtMostOnceInThreeSecondsThenLogout() throws Exception {
        installPlugin(PLUGIN, 3);
        // wx_secret is given here because the login request must carry it as app_secret.
        LuaFuncCallActivity.initNewPlugin("wx_app_id=wx1;wx_secret=secret1;plugin_package_name=" + PLUGIN + ";pluginServiceVersion=3");

        // Two calls in a row; the throttle should let only the first one start the plugin's
        // activity.
        PluginProxy.loginToWx();
        PluginProxy.loginToWx();
        Intent login = pluginRequest(PLUGIN);
        assertEquals(6, login.getIntExtra("request", 0));
        assertEquals("secret1", login.getStringExtra("app_secret"));
        // pluginRequest already idled 500 ms, and one more second makes 1.5 s, still under 3 s. No
        // second activity start means the second call was dropped, not just delayed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull("a second login within 3 seconds", application.getNextStartedActivity());

        // Logout goes out as request 7 through the same delayed start and broadcast.
        PluginProxy.loginOutWx();
        assertEquals(7, pluginRequest(PLUGIN).getIntExtra("request", 0));
    }

    @Test
    public void pluginResultsReachTheLuaCallbacks() throws Exception {
        setUpPlugin(3);
        // Lua function ids 5 and 6. The stub bridge logs each call with its id under the tag
        // Cocos2dxLuaJavaBridge, and the asserts read those logs.
        PluginProxy.setWxLoginResultCallback(5);
        PluginProxy.setShareResultCallback(6);
        // This broadcast is sent before the RESULT permission is granted, and it must not reach
        // Lua: only two log lines are expected below, and the first is code=abc.
        activity.sendBroadcast(new Intent("com.cxx.ywyx.wxlogin").putExtra("loginParam", "from an app without the permission"));
        ShadowLooper.idleMainLooper();
        // Once granted, the test's own broadcasts count as sent by a holder of the permission that
        // the result receivers require.
        application.grantPermissions("com.cxx.ywyx.permission.RESULT");

        activity.sendBroadcast(new Intent("com.cxx.ywyx.wxlogin").putExtra("loginParam", "code=abc"));
        activity.sendBroadcast(new Intent("com.cxx.ywyx.share").putExtra("type", "1"));
        ShadowLooper.idleMainLooper();

        List<ShadowLog.LogItem> calls = ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge");
        // The callbacks run on the stub's GL thread, so the logs are polled up to 100 × 20 ms;
        // their order holds because that stub runs tasks on one thread in arrival order.
        for (int i = 0; i < 100 && calls.size() < 2; i++) {
            Thread.sleep(20);
            calls = ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge");
        }
        assertEquals(2, calls.size());
        assertEquals("callLuaFunctionWithString 5: code=abc", calls.get(0).msg);
        assertEquals("callLuaFunctionWithString 6: 1", calls.get(1).msg);
    }

    @Test
    public void missingPluginIsInstalledFromTheAssetsOnConfirm() throws Exception {
        // No plugin package is installed in this test, so the share must end in the install
        // dialog.
        LuaFuncCallActivity.startPluginService("3", "wx1", "mch1", "key1", "qq1", "http://game/page", "Title", "Summary", "com.cxx.host");

        PluginProxy.shareImgToWX("/sdcard/shot.png", "false");
        Path plugin = new File(activity.getFilesDir(), "CxxPluginB8.apk").toPath();
        // Creates an empty, owner-only copy of the plugin file in an owner-only folder, so the
        // checks below show that the asset bytes replace it and that the modes are widened.
        Files.write(plugin, new byte[0]);
        Files.setPosixFilePermissions(plugin, PosixFilePermissions.fromString("rw-------"));
        Files.setPosixFilePermissions(plugin.getParent(), PosixFilePermissions.fromString("rwx------"));

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog text asks the player to install the game feature plugin for a better game
        // experience.
        assertEquals("为了更好地游戏体验，请安装游戏功能插件", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work that the positive button posted: copying the asset into the files dir and
        // starting the installer.
        ShadowLooper.idleMainLooper();

        Intent install = application.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.parse("content://com.cxx.dfhbase.cxxprovider/files/CxxPluginB8.apk"), install.getData());
        try (InputStream asset = activity.getAssets().open("CxxPluginB8.apk")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(plugin));
        }
        // The mode change may land after the install intent, so the test polls up to 100 × 50 ms.
        // The expected text is the file's rw-r--r-- followed by the folder's rwxr-xr-x.
        for (int i = 0; i < 100 && !"rw-r--r--rwxr-xr-x".equals(permissions(plugin) + permissions(plugin.getParent())); i++) {
            Thread.sleep(50);
        }
        assertEquals("others may read, not write", "rw-r--r--rwxr-xr-x", permissions(plugin) + permissions(plugin.getParent()));
    }

    /**
     * Gives the nine-letter rwx form of a path's POSIX permissions.
     */
    private static String permissions(Path path) throws Exception {
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(path));
    }

    @Test
    public void olderPluginAsksForAnUpdate() throws Exception {
        // The installed version 2 is below the required "3", so the same share must ask for an
        // update instead.
        setUpPlugin(2);

        PluginProxy.shareImgToWX("/sdcard/shot.png", "false");

        assertEquals("为了更好地游戏体验，请更新游戏功能插件", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void sendRequestToPluginBindsItsServiceOnceThePluginIsInstalled() throws Exception {
        // The service is started while the plugin is missing, and the package is installed only
        // afterwards.
        LuaFuncCallActivity.startPluginService("3", "wx1", "mch1", "key1", "qq1", "http://game/page", "Title", "Summary", "com.cxx.host");
        installPlugin(PLUGIN, 3);
        // PACKAGE_ADDED with package:com.ywyx.b8 data is how the host learns that the plugin has
        // arrived.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PLUGIN)));
        ShadowLooper.idleMainLooper();
        final BlockingQueue<Bundle> received = new ArrayBlockingQueue<>(1);
        // Robolectric hands this binder to any bindService call for the plugin's
        // com.cxx.plugin.service action, so sendRequest calls from the host land in the queue.
        application.setComponentNameAndServiceForBindServiceForIntent(new Intent("com.cxx.plugin.service").setPackage(PLUGIN),
                new ComponentName(PLUGIN, PLUGIN + ".PluginService"), new PluginInterface.Stub() {
                    @Override
                    public void sendRequest(Bundle data) {
                        received.add(data);
                    }
                });
        // Request 8 is only a marker, used to tell this bundle apart when it arrives in the
        // binder.
        Bundle data = new Bundle();
        data.putInt("request", 8);

        ((HostPluginConnection) getStatic(PluginProxy.class, "connection")).sendRequestToPlugin(data);
        ShadowLooper.idleMainLooper();

        // The plugin is now installed, so no install dialog may appear. poll waits up to 2 s for
        // the delivery, and a null result fails the test through the getInt call.
        assertNull("asked to install the plugin", ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(8, received.poll(2, TimeUnit.SECONDS).getInt("request"));
    }

    /**
     * Installs first, then starts the service, so the version check inside startPluginService sees
     * the given version.
     */
    private void setUpPlugin(int installedVersion) {
        installPlugin(PLUGIN, installedVersion);
        LuaFuncCallActivity.startPluginService("3", "wx1", "mch1", "key1", "qq1", "http://game/page", "Title", "Summary", "com.cxx.host");
    }

    /**
     * Adds a bare PackageInfo to Robolectric's package manager; only packageName and versionCode
     * matter to the version checks.
     */
    private void installPlugin(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** After half a second the plugin's activity is started; then the request is broadcast to it, and cleared. */
    private Intent pluginRequest(String pluginPackage) throws Exception {
        // Moves the main looper 500 ms ahead so that the delayed activity start runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent started = application.getNextStartedActivity();
        assertNotNull("the plugin's activity was not started", started);
        // The activity class stays com.ywyx.b8.WxPayActivity whatever the package, as the b9 test
        // shows.
        assertEquals(new ComponentName(pluginPackage, "com.ywyx.b8.WxPayActivity"), started.getComponent());
        // LuaFuncCallActivity.m_intent holds the pending request, and the test waits up to 100 ×
        // 20 ms for it to become null before reading broadcasts.
        for (int i = 0; i < 100 && getStatic(LuaFuncCallActivity.class, "m_intent") != null; i++) {
            Thread.sleep(20);
        }
        List<Intent> broadcasts = application.getBroadcastIntents();
        // Only the newest broadcast is taken, so earlier requests in the same test do not
        // interfere.
        Intent request = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.yuwan.wx.pay.jf", request.getAction());
        assertEquals(pluginPackage, request.getPackage());
        return request;
    }

    /**
     * Both reflection helpers pass null as the receiver, so they work only on static fields.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }
}
