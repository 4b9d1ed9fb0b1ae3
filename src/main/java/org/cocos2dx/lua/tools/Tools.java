/*
 * InitTools hands the game's activity to LoginInfo.init, and destroyWebView has an empty body.
 */
package org.cocos2dx.lua.tools;

import android.app.Activity;

public class Tools {
	// 用游戏的Activity准备工具：收集设备信息
	public static void InitTools(Activity activity) {
		LoginInfo.init(activity);
	}

	// 这些文件中没有打开WebView，无需销毁
	public static void destroyWebView() {
	}
}
