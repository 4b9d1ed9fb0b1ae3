/*
 * Static entry point, called from Lua, for plugin sharing, login and payment. An init method
 * stores app ids and share texts and creates one shared HostPluginConnection. Every action method
 * forwards to that connection, so an init method has to run first. There are two init paths: plain
 * arguments, or a parameter string split by ParseParamString on ";". init_ShareData can replace
 * the share texts later.
 */
package org.cocos2dx.lua.plugin;

import android.app.Activity;
import android.util.Log;

import java.util.Calendar;
import java.util.Hashtable;

import org.cocos2dx.lua.tools.ParseParamString;

public class PluginProxy {
    private static HostPluginConnection connection;
    private static String wx_app_id;
    private static String wx_secret;
    private static String wx_mch_id;
    private static String wx_api_key;
    private static String qq_app_id;
    private static String webpage_url;
    private static String shareTitle;
    private static String shareSummary;
    public static String hostPackageName;
    /**
     * Time of the last accepted loginToWx call. Starting at 0 lets the first call through.
     */
    private static long lastClickTime = 0;

    public static void init(Activity activity, int version, String wx_app_id, String wx_mch_id, String wx_api_key, String qq_app_id, String webpage_url, String share_title, String share_summary, String package_name){
        PluginProxy.wx_app_id = wx_app_id;
        PluginProxy.wx_mch_id = wx_mch_id;
        PluginProxy.wx_api_key = wx_api_key;
        PluginProxy.qq_app_id = qq_app_id;
        PluginProxy.webpage_url = webpage_url;
        PluginProxy.shareTitle = share_title;
        PluginProxy.shareSummary = share_summary;
        PluginProxy.hostPackageName = package_name;
        // The connection is created only once. Later init calls update the stored fields but keep
        // the first connection and its required version.
        if(connection == null)
            connection = new HostPluginConnection(activity, version);
    }
    /**
     * Also replaces the plugin package and file names before the connection is built. Missing keys
     * become null. If "pluginServiceVersion" is missing or not an integer, Integer.parseInt throws
     * before any connection is created.
     */
    public static void init_newPlugin(Activity activity, String params){
        if(params != null){
           Hashtable<String, String> hashParams = ParseParamString.parse(params, ";");
           if(hashParams != null){
                PluginProxy.wx_app_id = hashParams.get("wx_app_id");
               PluginProxy.wx_secret = hashParams.get("wx_secret");
                PluginProxy.wx_mch_id = hashParams.get("wx_mch_id");
                PluginProxy.wx_api_key = hashParams.get("wx_api_key");
                PluginProxy.qq_app_id = hashParams.get("qq_app_id");
                PluginProxy.hostPackageName = hashParams.get("hostPackageName");
                HostPluginConnection.PLUGIN_PACKAGE_NAME =  hashParams.get("plugin_package_name");
                HostPluginConnection.PLUGIN_FILE_NAME =  hashParams.get("plugin_file_name");
                final int version = Integer.parseInt(hashParams.get("pluginServiceVersion"));
                if(connection == null)
                    connection = new HostPluginConnection(activity, version);
            }

        }

    }
    /**
     * Replaces only the share URL and texts. Keys that are missing from the parsed string become
     * null.
     */
    public static void init_ShareData(String params){
        if(params != null){
            Hashtable<String, String> hashParams = ParseParamString.parse(params, ";");
            if(hashParams != null){
                PluginProxy.webpage_url = hashParams.get("webpage_url");
                PluginProxy.shareTitle = hashParams.get("shareTitle");
                PluginProxy.shareSummary = hashParams.get("shareSummary");
            }

        }

    }
    public static void setWxLoginResultCallback(int luaCallBackId){
        connection.registerLoginResultReceiver(luaCallBackId);
    }
    public static void setShareResultCallback(int luaCallBackId){
        connection.registerShareResultReceiver(luaCallBackId);
    }
    /**
     * Boolean.parseBoolean is true only for "true", ignoring case. Any other text, including null,
     * gives false.
     */
    public static void shareWebPageToWX(String img_path, String isTimeline){
        connection.shareWebPageToWX(wx_app_id, img_path,webpage_url, shareTitle, shareSummary, Boolean.parseBoolean(isTimeline), hostPackageName);
    }
    public static void shareImgToWX(String img_path, String isTimeline){
        connection.shareImgToWX(wx_app_id, img_path, Boolean.parseBoolean(isTimeline), hostPackageName);
    }
    public static void shareWebPageToQQ(String img_path, String isQzone){
        connection.shareWebPageToQQ(qq_app_id, shareTitle, webpage_url, shareSummary, img_path, Boolean.parseBoolean(isQzone), hostPackageName);

    }
    /**
     * A Qzone image share is sent as a webpage share that reuses the stored URL, title and summary
     * with this image. Only a plain QQ share uses the image-only request.
     */
    public static void shareImgToQQ(String img_path, String qzoneFlag){
        final boolean isQzone = Boolean.parseBoolean(qzoneFlag);
        if(isQzone){
            connection.shareWebPageToQQ(qq_app_id, shareTitle, webpage_url, shareSummary, img_path, isQzone, hostPackageName);
        }else{
            connection.shareImgToQQ(qq_app_id, img_path, isQzone, hostPackageName);
        }

    }
    /**
     * Maps the arguments onto payByWX as name to body, pw to attach, num to out_trade_no, money to
     * price and payid to notify_url. Logging happens after the request is forwarded.
     */
    public static void on_click_wx(String typeid,String money,String num,String pw,String name,String payid){
        payByWX(name, pw, num, money, payid);
        Log.i("WXPayWrapper", money);
    }
    public static final int MIN_CLICK_DELAY_TIME = 3000;

    /**
     * Drops calls that come within 3000 ms of the last accepted one. For example, a call at 10000
     * is accepted, one at 12000 (difference 2000) is ignored, and one at 13500 (difference 3500)
     * is accepted.
     */
    public static void loginToWx(){
        long currentTime = Calendar.getInstance().getTimeInMillis();
        if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime;
            connection.loginWx(wx_app_id, wx_secret);
        }


    }
    public static void loginOutWx(){

        connection.loginOutWx();
    }



    /**
     * The price must be an integer string. It is multiplied by 100 before sending, so "6" becomes
     * "600", while text such as "6.5" makes Integer.parseInt throw.
     */
    private static void payByWX(String body, String attach, String out_trade_no, String price, String notify_url){

        connection.payByWX(wx_app_id, wx_mch_id, wx_api_key, notify_url, body, attach, out_trade_no, String.valueOf(Integer.parseInt(price) * 100));
    }

}
