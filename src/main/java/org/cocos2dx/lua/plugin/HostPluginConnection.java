/*
 * Connects the game to a separately installed plugin app that does WeChat and QQ sharing, WeChat
 * login and WeChat payment. Each public request method packs its arguments into an Intent
 * addressed to the plugin package. It then re-reads the plugin's install state from PackageManager
 * and hands the Intent to LuaFuncCallActivity only when the installed version is at least the
 * required one. Otherwise it offers to install the APK bundled in assets. Results come back as
 * broadcasts and are forwarded to Lua callbacks on the GL thread. A package-install receiver and
 * an optionally bound AIDL service update the same state fields.
 */
package org.cocos2dx.lua.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.cxx.aidl.PluginInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.tools.LuaFuncCallActivity;

public class HostPluginConnection {
    private static final String TAG = "HostPluginConnection";
    /**
     * Public and non-final so that PluginProxy.init_newPlugin can replace the package and file
     * names. The Intents, the state scan and the install receiver read these fields at call time,
     * so a replacement also affects an existing instance.
     */
    public static String PLUGIN_PACKAGE_NAME = "com.ywyx.b8";
    public static String PLUGIN_FILE_NAME = "CxxPluginB8.apk";
    public static String PLUGIN_ACTIVITY_PATH = "com.ywyx.b8.WxPayActivity";
    private static final String SERVICE_FILTER = "com.cxx.plugin.service";
    /**
     * The three states: 0 when no matching package is installed, 1 when one is installed with a
     * versionCode below the required version, and 2 when its versionCode is at or above it.
     */
    private static final int PLUGIN_SERVICE_STATE_UNAVAILABLE = 0;
    private static final int PLUGIN_SERVICE_STATE_OLD = 1;
    private static final int PLUGIN_SERVICE_STATE_LATEST = 2;
    private static final String WXLOGIN_ACTION  = "com.cxx.ywyx.wxlogin";
    private static final String SHARE_ACTION  = "com.cxx.ywyx.share";
    /**
     * The result receivers are registered with this broadcast permission, so they only accept
     * broadcasts from senders that hold it.
     */
    private static final String RESULT_PERMISSION  = "com.cxx.ywyx.permission.RESULT";


    /**
     * Static Lua function ids. -1 means no callback, and callbackLuaFunc skips any id that is not
     * above 0. Each register call overwrites the id even when its receiver already exists.
     */
    private static int shareResultCallBackId = -1;
    private static int loginResultCallBackId = -1;
    private Activity context;
    private int pluginServiceVersion;
    private int pluginServiceState = PLUGIN_SERVICE_STATE_UNAVAILABLE;
    /**
     * Set by PluginServiceConnection when binding completes and cleared on disconnect;
     * sendRequestToPlugin decides between sending now and binding first by checking it for null.
     */
    private PluginInterface mService;
    private PluginServiceConnection connection = new PluginServiceConnection();
    private Timer timer = new Timer();
    /**
     * At most one request, queued by sendRequestToPlugin while the service is not bound.
     * onServiceConnected schedules it on the timer and then clears the field.
     */
    private TimerTask timerTask;
    private WXLoginResultReceiver loginResultReceiver;
    private ShareResultReceiver shareResultReceiver;

    /**
     * Reads the plugin state right away and registers the package-install receiver on the given
     * activity. The activity is kept for dialogs, installs, binding and receivers.
     */
    public HostPluginConnection(Activity activity, int serviceVersion){
        this.pluginServiceVersion = serviceVersion;
        this.context = activity;

        connectToPlugin();
        registerPluginInstallReceiver();
    }

    /**
     * Only refreshes the cached state and does not bind anything. The request methods call it
     * first so that an install or removal since the last check is seen.
     */
    private void connectToPlugin(){
        pluginServiceState = readPluginServiceState();
    }
    /**
     * Posts to the UI thread so that callers on other threads can show the dialog. An UNAVAILABLE
     * state selects the first message and any other state the second. The positive button copies
     * and installs the bundled APK, and the negative one just dismisses.
     */
    private void alertToInstallPlugin(final int state){
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String msg;
                if(state == PLUGIN_SERVICE_STATE_UNAVAILABLE)
                    msg = "为了更好地游戏体验，请安装游戏功能插件";
                else
                    msg = "为了更好地游戏体验，请更新游戏功能插件";
                AlertDialog dialog = new AlertDialog.Builder(context)
                        .setTitle("提示")
                        .setMessage(msg)
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                installPluginApk();
                            }
                        })
                        .setNegativeButton("取消",null)
                        .create();
                dialog.show();
            }
        });


    }
    /**
     * Binds by action within the plugin package. BIND_AUTO_CREATE creates the service if needed,
     * and the binder arrives asynchronously in PluginServiceConnection.
     */
    private void startPluginService(){
        Intent intent = new Intent(SERVICE_FILTER);
        intent.setPackage(PLUGIN_PACKAGE_NAME);
        context.bindService(intent,connection, Context.BIND_AUTO_CREATE);
    }
    /**
     * Each public request method sets its own "request" extra: shareImgToWX 1, shareWebPageToWX 2,
     * shareImgToQQ 3, shareWebPageToQQ 4, payByWX 5, loginWx 6, loginOutWx 7. All of them use the
     * same action and package.
     */
    public void shareWebPageToWX(String wx_app_id, String img_path, String webpageUrl, String title, String description, boolean isTimeline, String hostPackageName){
        Intent intent = new Intent();
        intent.setAction("com.yuwan.wx.pay.jf");
        intent.setPackage(PLUGIN_PACKAGE_NAME);
        intent.putExtra("request", 2);
        intent.putExtra("app_id", wx_app_id);
        intent.putExtra("isTimeline", isTimeline);
        intent.putExtra("img_path", img_path);
        intent.putExtra("webpageUrl", webpageUrl);
        intent.putExtra("host", hostPackageName);
        // For a timeline share the two texts are swapped. For example, title "A" and description
        // "B" are sent as "title"=B and "description"=A. A non-timeline share sends them as given.
        if(!isTimeline){
            intent.putExtra("title",title);
            intent.putExtra("description",description);
        }else{
            intent.putExtra("title",description);
            intent.putExtra("description",title);
        }
        // The state is refreshed just before the check, so a freshly installed or upgraded plugin
        // is used without restarting. Any state below LATEST shows the install or update dialog
        // instead.
        connectToPlugin();
        if(pluginServiceState == PLUGIN_SERVICE_STATE_LATEST) {
            LuaFuncCallActivity.goto_wx_Plugin(intent);
        }else
            alertToInstallPlugin(pluginServiceState);
    }
    public void shareImgToWX(String wx_app_id, String img_path, boolean isTimeline, String hostPackageName){
        Intent intent = new Intent();
        intent.setAction("com.yuwan.wx.pay.jf");
        intent.setPackage(PLUGIN_PACKAGE_NAME);
        intent.putExtra("request", 1);
        intent.putExtra("app_id", wx_app_id);
        intent.putExtra("isTimeline", isTimeline);
        intent.putExtra("img_path", img_path);
        intent.putExtra("host", hostPackageName);
        connectToPlugin();
        if(pluginServiceState == PLUGIN_SERVICE_STATE_LATEST) {
            LuaFuncCallActivity.goto_wx_Plugin(intent);
        }else
            alertToInstallPlugin(pluginServiceState);
    }
    /**
     * Unlike the WeChat methods, the QQ requests put the image path under "imageUrl" and the
     * target under "isQzone".
     */
    public void shareWebPageToQQ(String qq_app_id, String title, String targetUrl, String summary, String img_path, boolean isQzone, String hostPackageName){
        Intent intent = new Intent();
        intent.setAction("com.yuwan.wx.pay.jf");
        intent.setPackage(PLUGIN_PACKAGE_NAME);
        intent.putExtra("request", 4);
        intent.putExtra("app_id", qq_app_id);
        intent.putExtra("title", title);
        intent.putExtra("targetUrl", targetUrl);
        intent.putExtra("summary", summary);
        intent.putExtra("imageUrl", img_path);
        intent.putExtra("isQzone", isQzone);
        intent.putExtra("host", hostPackageName);
        connectToPlugin();
        if(pluginServiceState == PLUGIN_SERVICE_STATE_LATEST) {
            LuaFuncCallActivity.goto_wx_Plugin(intent);
        }else
            alertToInstallPlugin(pluginServiceState);
    }
    public void shareImgToQQ(String qq_app_id, String img_path, boolean isQzone, String hostPackageName){

        Intent intent = new Intent();
        intent.setAction("com.yuwan.wx.pay.jf");
        intent.setPackage(PLUGIN_PACKAGE_NAME);
        intent.putExtra("request", 3);
        intent.putExtra("app_id", qq_app_id);
        intent.putExtra("imageUrl", img_path);
        intent.putExtra("isQzone", isQzone);
        intent.putExtra("host", hostPackageName);
        connectToPlugin();
        if(pluginServiceState == PLUGIN_SERVICE_STATE_LATEST) {
            LuaFuncCallActivity.goto_wx_Plugin(intent);
        }else
            alertToInstallPlugin(pluginServiceState);
    }
    /**
     * The price string goes out unchanged as "total_fee". PluginProxy.payByWX has already
     * multiplied it by 100 before this call.
     */
    public void payByWX(String wx_app_id, String mch_id, String api_key, String notify_url, String body, String attach, String out_trade_no, String price){
        Intent intent=new Intent();
        intent.setAction("com.yuwan.wx.pay.jf");
        intent.setPackage(PLUGIN_PACKAGE_NAME);
        intent.putExtra("request",5);
        intent.putExtra("app_id",wx_app_id);
        intent.putExtra("mch_id",mch_id);
        intent.putExtra("api_key",api_key);
        intent.putExtra("notify_url",notify_url);
        intent.putExtra("body",body);
        intent.putExtra("attach",attach);
        intent.putExtra("out_trade_no",out_trade_no);
        intent.putExtra("total_fee",price);
        connectToPlugin();
        if(pluginServiceState == PLUGIN_SERVICE_STATE_LATEST) {
            LuaFuncCallActivity.goto_wx_Plugin(intent);
        }else
            alertToInstallPlugin(pluginServiceState);
    }
    public void loginWx(String wx_app_id, String wx_secret){
        Intent intent=new Intent();
        intent.setAction("com.yuwan.wx.pay.jf");
        intent.setPackage(PLUGIN_PACKAGE_NAME);
        intent.putExtra("request",6);

        intent.putExtra("app_id",wx_app_id);
        intent.putExtra("app_secret",wx_secret);

        connectToPlugin();
        if(pluginServiceState == PLUGIN_SERVICE_STATE_LATEST) {
            LuaFuncCallActivity.goto_wx_Plugin(intent);
        }else
            alertToInstallPlugin(pluginServiceState);
    }

    /**
     * Unlike the other requests, this one does nothing when the plugin is missing or outdated: no
     * dialog is shown.
     */
    public void loginOutWx(){
        Intent intent=new Intent();
        intent.setAction("com.yuwan.wx.pay.jf");
        intent.setPackage(PLUGIN_PACKAGE_NAME);
        intent.putExtra("request",7);

        connectToPlugin();
        if(pluginServiceState == PLUGIN_SERVICE_STATE_LATEST) {
            LuaFuncCallActivity.goto_wx_Plugin(intent);
        }
    }

    /**
     * Uses the cached state without refreshing it. When bound, it sends the Bundle over AIDL and
     * only prints a RemoteException. When unbound, it starts binding and stores a task that calls
     * this method again with the same data. After onServiceConnected schedules that task 18 ms
     * later, mService is set and the retry sends. A second call before binding completes replaces
     * the queued task.
     */
    public void sendRequestToPlugin(final Bundle data){
        if(pluginServiceState == PLUGIN_SERVICE_STATE_LATEST){
            if(mService != null){
                try {
                    mService.sendRequest(data);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }else{
                startPluginService();
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        sendRequestToPlugin(data);
                    }
                };
            }
        }else{
            alertToInstallPlugin(pluginServiceState);
        }

    }

    /**
     * Scans every installed package for a case-insensitive name match, and the first match decides
     * the state. For example, with pluginServiceVersion 3, an installed versionCode 2 gives OLD,
     * while 3 or 5 gives LATEST. If nothing matches or the query throws, the state stays
     * UNAVAILABLE.
     */
    private int readPluginServiceState(){
        int state = PLUGIN_SERVICE_STATE_UNAVAILABLE;
        PackageManager manager = context.getPackageManager();
        try{
            List<PackageInfo> infos = manager.getInstalledPackages(0);
            PackageInfo info;
            for(int i = 0; i < infos.size();i++){
                info = infos.get(i);
                if(info.packageName.equalsIgnoreCase(PLUGIN_PACKAGE_NAME)){
                    if(info.versionCode < pluginServiceVersion) {
                        state = PLUGIN_SERVICE_STATE_OLD;
                        break;
                    }else{
                        state = PLUGIN_SERVICE_STATE_LATEST;
                        break;
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return state;


    }
    private boolean installPluginApk(){

        boolean ret = false;
        //从assets目录中复制插件文件
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            //获取assets目录下的插件文件输入流对象
            is = context.getAssets().open(PLUGIN_FILE_NAME);
            //输出到的目录及文件名称
            File outFile = new File(context.getFilesDir(),PLUGIN_FILE_NAME);
            fos = context.openFileOutput(PLUGIN_FILE_NAME, Context.MODE_PRIVATE);
            byte[] temp = new byte[1024];
            int i = 0;
            // read returns -1 at end of stream. Writing only i bytes keeps the last, partial
            // 1024-byte chunk from being padded.
            while ((i = is.read(temp)) != -1) {
                fos.write(temp, 0, i);
            }
            fos.flush();
            fos.close();
            is.close();
            //安装APK
            chmod("644",outFile.getAbsolutePath());
            chmod("755",getFolderPath(outFile.getAbsolutePath()));
            final int version = context.getApplicationInfo().targetSdkVersion;
            if (version < Build.VERSION_CODES.N) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.parse("file://" + outFile.getAbsolutePath()), "application/vnd.android.package-archive");
                context.startActivity(intent);
            } else {
                install(outFile);
            }
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
    /**
     * Cuts the path at its last slash, so "/a/b/c.apk" becomes "/a/b". A path with no slash is
     * returned unchanged.
     */
    private String getFolderPath(String filePath){
        String folderPath = filePath;
        int pos = filePath.lastIndexOf("/");
        if(pos != -1){
            folderPath = filePath.substring(0,pos);
        }
        return folderPath;
    }
    private void install(File file) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startInstall(file);
        } else {
            startInstall(file);

        }
    }
    /**
     * Below runtime N, a plain file URI with FLAG_ACTIVITY_NEW_TASK is used. From N on, the URI
     * comes from FileProvider under the authority "<package>.cxxprovider", which must match a
     * declared provider or getUriForFile throws. The read-URI grant lets the installer open the
     * content URI.
     */
    private void startInstall(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String type = "application/vnd.android.package-archive";
        Uri uri;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
           uri = Uri.fromFile(file);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String authority = context.getPackageName() + ".cxxprovider";
            uri = FileProvider.getUriForFile(context, authority, file);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, type);
        context.startActivity(intent);
    }

    /**
     * Builds one shell-style command string for Runtime.exec. An IOException is printed and
     * otherwise ignored.
     */
    private void chmod(String permission,String path){
        try {
            String command = "chmod "+permission+" "+path;
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(command);
        }catch (IOException e){
            e.printStackTrace();
        }
    }
    /**
     * The "package" data scheme is needed because these system broadcasts carry a package: URI,
     * and a filter without a data scheme would not match them.
     */
    private void registerPluginInstallReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        filter.addAction("android.intent.action.PACKAGE_REPLACED");
        filter.addDataScheme("package");
        PluginStateReceiver pluginStateReceiver = new PluginStateReceiver();
        context.registerReceiver(pluginStateReceiver,filter);
    }

    /**
     * The callback id is updated on every call, but the receiver is registered only once per
     * instance. Later calls therefore just swap which Lua function receives results.
     */
    public void registerLoginResultReceiver(int callbackId){
        loginResultCallBackId = callbackId;
        if(loginResultReceiver != null)
            return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(WXLOGIN_ACTION);
        loginResultReceiver = new WXLoginResultReceiver();
        context.registerReceiver(loginResultReceiver,filter,RESULT_PERMISSION,null);
    }
    public void registerShareResultReceiver(int callbackId){
        shareResultCallBackId = callbackId;
        if(shareResultReceiver != null)
            return;
        IntentFilter filter = new IntentFilter();
        filter.addAction(SHARE_ACTION);
        shareResultReceiver = new ShareResultReceiver();
        context.registerReceiver(shareResultReceiver,filter,RESULT_PERMISSION,null);
    }


    /**
     * Marks the plugin LATEST whenever its package is added or replaced, without comparing
     * versions. Each request method re-reads the real state from PackageManager before acting
     * anyway.
     */
    private class PluginStateReceiver extends BroadcastReceiver {
        //跳过data中的"package:"前缀
        private static final int PACKAGE_NAME_START_INDEX = 8;
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("android.intent.action.PACKAGE_ADDED")
                    || intent.getAction().equals("android.intent.action.PACKAGE_REPLACED")){
                // The data string looks like "package:com.example.app". Dropping the first 8
                // characters ("package:") leaves "com.example.app".
                String data = intent.getDataString().substring(PACKAGE_NAME_START_INDEX);
                if(data.equals(PLUGIN_PACKAGE_NAME)){
                    pluginServiceState =  PLUGIN_SERVICE_STATE_LATEST;
                }
            }
        }
    }


    /**
     * Forwards the "loginParam" extra, which may be null, to the Lua login callback.
     */
    private  class WXLoginResultReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(WXLOGIN_ACTION)){

                String loginParam = intent.getStringExtra("loginParam");
                callbackLuaFunc(loginResultCallBackId, loginParam);
            }
        }
    }
    /**
     * Forwards the "type" extra to the Lua share callback.
     */
    private  class ShareResultReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(SHARE_ACTION)){

                String type = intent.getStringExtra("type");

                callbackLuaFunc(shareResultCallBackId, type);
            }
        }
    }


    /**
     * Posts to the GL thread so the Lua call runs where the engine runs Lua. Ids of 0 or below,
     * including the default -1, are skipped, so results that arrive before a callback is
     * registered are dropped.
     */
    private static void callbackLuaFunc(final int funcId, final String param){
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if(funcId > 0)
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(funcId, param);
            }
        });
    }

    /**
     * On connect, wraps the binder as PluginInterface. If a request was queued, it schedules that
     * request 18 ms later on the timer thread and clears the slot so it runs only once.
     */
    private class PluginServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = PluginInterface.Stub.asInterface(service);
            Log.w(TAG,"onServiceConnected");
            if(timerTask != null){
                timer.schedule(timerTask,18L);
                timerTask = null;

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;

            Log.w(TAG,"onServiceDisconnected");
        }
    }

}
