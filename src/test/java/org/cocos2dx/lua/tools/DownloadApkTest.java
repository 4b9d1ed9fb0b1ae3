package org.cocos2dx.lua.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** LuaFuncCallActivity.downloadApk: the dialog, then DownloadFile fetches the update from a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadApkTest {
    private static final byte[] APK = "update apk bytes".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private LuaFuncCallActivity activity;

    @Before
    public void serveTheUpdate() throws Exception {
        // Port 0 lets the system pick a free port, which confirmDownload reads back through
        // getAddress; a backlog of 0 means the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/game.apk");
            // A length of -1 tells the server that no body follows, which is used for the 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? APK.length : -1);
            if (found) {
                exchange.getResponseBody().write(APK);
            }
            exchange.close();
        });
        server.start();
        // The activity is built only after the server is listening, so the download cannot race
        // the server's start.
        activity = Robolectric.buildActivity(LuaFuncCallActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        // stop(0) closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void confirmedUpdateIsDownloadedAndInstalled() throws Exception {
        confirmDownload("/game.apk");

        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.parse("content://com.cxx.dfhbase.cxxprovider/cache/com.cxx.dfhbase.apk"), install.getData());
        assertArrayEquals(APK, Files.readAllBytes(new File(activity.getCacheDir(), "com.cxx.dfhbase.apk").toPath()));
    }

    @Test
    public void failedDownloadClosesTheProgressAndInstallsNothing() throws Exception {
        confirmDownload("/missing.apk");

        // The 404 must leave no install intent, even though the progress dialog closed.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    /** Clicks 确认 on the update dialog and waits until the progress dialog closes. */
    private void confirmDownload(String path) throws Exception {
        // The URL is built from the port chosen at server start plus the path under test.
        LuaFuncCallActivity.downloadApk("http://127.0.0.1:" + server.getAddress().getPort() + path, "false");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog message must be the InstallNew string resource, and the positive button must
        // read 确认.
        assertEquals(activity.getString(com.cxx.dfhbase.R.string.InstallNew), shadowOf(alert).getMessage().toString());
        assertEquals("确认", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click, which should show the progress dialog and begin the
        // download.
        ShadowLooper.idleMainLooper();

        Dialog progress = ShadowDialog.getLatestDialog();
        // Polls up to 250 × 20 ms (5 s), idling the main looper each time so that the download's
        // posted UI work, including the dismiss, can run.
        for (int i = 0; i < 250 && progress.isShowing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(progress.isShowing());
    }
}
