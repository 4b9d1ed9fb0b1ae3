/*
 * Hosts the Cocos2d-x game activity and exposes static methods that reach plugins and trigger an
 * APK update without needing an instance. onCreate stores this instance in the static activity
 * field and creates the Handler used by goto_wx_Plugin. It also copies bundled share images to
 * external storage on a background thread and hides the system bars. The bars are hidden again on
 * resume and whenever the window regains focus. The static methods read activity and handler, so
 * they need onCreate to have run first.
 */
package org.cocos2dx.lua.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.cxx.dfhbase.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lua.plugin.HostPluginConnection;
import org.cocos2dx.lua.plugin.PluginProxy;

public class LuaFuncCallActivity extends Cocos2dxActivity
{

	private final static String PLUGIN_PACKAGE_NAME = "cxx.com.yybrnn";

	private static Handler handler;
	private static Activity activity;
	/**
	 * Set by goto_wx_Plugin and cleared again once the timer has sent the broadcast.
	 */
	private static Intent m_intent = null;                            // 微信返回数据时需要用

	private final static String[] FIXED_SHARE_IMGS = {"brand.png"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		Tools.InitTools(this);
		initShareFolder(FIXED_SHARE_IMGS);
		//prepare pluggin
		startPlug(activity);
		//hide  navigation bar firstly
		hideNavigationBar();
	}

	protected void hideNavigationBar() {
		int uiFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
				| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		// IMMERSIVE_STICKY exists only from KitKat on; older systems get LOW_PROFILE, which dims
		// the bars instead of keeping them hidden.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			uiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		} else {
			uiFlags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
		}
		getWindow().getDecorView().setSystemUiVisibility(uiFlags);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			hideNavigationBar();
		}
	}

	private void startPlug(final Activity mactivity) {
		// A Handler built with no Looper binds to the current thread, which is the UI thread in
		// onCreate, so handleMessage runs there.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The plugin activity is started first, and the Intent carried in msg.obj is
				// broadcast 500 ms later; the timer is cancelled after that single run so its
				// thread ends.
				ComponentName componentName = new ComponentName(HostPluginConnection.PLUGIN_PACKAGE_NAME, HostPluginConnection.PLUGIN_ACTIVITY_PATH);
				Intent intent = new Intent();
				intent.setComponent(componentName);
				mactivity.startActivity(intent);
				final Intent request = (Intent) msg.obj;
				final Timer timer = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						mactivity.sendBroadcast(request);
						m_intent = null;
						timer.cancel();
					}
				};
				timer.schedule(task, 500L);
			}
		};
	}

	// 执行跳转到插件微信处理部分
	public static void goto_wx_Plugin(Intent intent) {
		m_intent = intent;
		// From this call to the broadcast takes about one second: 500 ms of message delay here
		// plus 500 ms on the timer.
		handler.sendMessageDelayed(handler.obtainMessage(0, intent), 500);
	}

	// 插件管理 -- 初始化
	public static void startPluginService(String pluginServiceVersion, String wx_app_id, String wx_mch_id, String wx_api_key, String qq_app_id, String webpage_url, String shareTitle, String shareSummary, String hostPackageName) {
		// pluginServiceVersion must be a decimal integer string, otherwise parseInt throws
		// NumberFormatException.
		PluginProxy.init(LuaFuncCallActivity.activity, Integer.parseInt(pluginServiceVersion), wx_app_id, wx_mch_id, wx_api_key, qq_app_id, webpage_url, shareTitle, shareSummary, hostPackageName);
	}

	// 初始化新的玩法插件
	public static void initNewPlugin(String params) {
		PluginProxy.init_newPlugin(LuaFuncCallActivity.activity, params);
	}

	public static void downloadApk(final String down_url, final String supportResumeFromBreak) {
		LogCxx.i("downLoadApk", "down_url" + down_url);
		// Posting to the UI thread lets callers on any thread show the confirmation dialog; only
		// the positive button starts the download.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				String string = activity.getString(R.string.InstallNew);
				builder.setTitle(R.string.Update).setMessage(string);
				builder.setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						DownloadFile downloadFile = new DownloadFile(activity);
						// parseBoolean returns true only for "true" in any letter case; any other
						// text, including null, turns resuming off.
						downloadFile.downloadFile(down_url, Boolean.parseBoolean(supportResumeFromBreak));
					}
				});
				builder.create().show();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Tools releases its web view before the superclass tears the activity down.
		Tools.destroyWebView();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		hideNavigationBar();
	}

	private static final String SHARE_FOLDER = "/com.cxx/share/";
	/**
	 * Evaluated once, when the class is loaded.
	 */
	private static final String SDCARD_ROOT = Environment.getExternalStorageDirectory().getPath();
	/**
	 * 分享截屏的默认位置
	 *
	 * @param img_names 要创建的固定分享图名
	 */
	private void initShareFolder(final String[] img_names) {
		final File shareFolderPath = new File(SDCARD_ROOT + SHARE_FOLDER);
		// If external storage is not mounted, nothing is created or copied.
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			if (!shareFolderPath.exists()) {
				shareFolderPath.mkdirs();
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					File file;
					InputStream ins;
					FileOutputStream fos;
					int length;
					byte[] buffer = new byte[1024];
					// Each image is copied from the assets share folder in 1024-byte chunks; a
					// failed copy is printed and the loop moves to the next name, but the first
					// image that already exists stops the loop, skipping any names after it.
					for (String img_name : img_names) {
						file = new File(shareFolderPath, img_name);
						if (!file.exists()) {
							try {
								ins = LuaFuncCallActivity.activity.getAssets().open("share/" + img_name);
								fos = new FileOutputStream(file);
								while ((length = ins.read(buffer)) != -1) {
									fos.write(buffer, 0, length);
								}
								fos.flush();
								fos.close();
								ins.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							break;
						}
					}
				}
			}).start();

		}
	}
}
