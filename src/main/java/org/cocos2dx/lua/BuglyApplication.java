/*
 * Registers a crash-report callback when the application starts. When a crash is handled, the
 * callback collects Lua, C++ and other diagnostic strings from native code and adds them, with the
 * crash fields, to the report. The callback is attached to the strategy object, and that same
 * object is then passed to initCrashReport, so it is in place before crash reporting begins.
 */
package org.cocos2dx.lua;

import android.app.Application;
import android.util.Log;

import com.tencent.bugly.crashreport.CrashReport;

import java.util.LinkedHashMap;
import java.util.Map;

public class BuglyApplication extends Application {

    //由native层返回崩溃时的Lua堆栈、C++堆栈及其他信息
    public static native String getLuaStack();
    public static native String getCPPStack();
    public static native String getOtherInfo();

    @Override
    public void onCreate(){
        super.onCreate();
        //配置bugly
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());
        // The callback has to be set on the strategy before the initCrashReport call at the end of
        // onCreate, because that call receives this strategy.
        strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback(){

            // Holds the bytes built by the most recent onCrashHandleStart2GetExtraDatas call; each
            // call overwrites it.
            byte[] extraDatas;

            //崩溃时把错误信息及native层的堆栈信息附加到上报数据中
            public Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
                // LinkedHashMap keeps insertion order, so the fields appear in the order they are
                // put. Prefixing with "" turns a null argument into the text "null" instead of
                // storing a null value.
                LinkedHashMap<String, String> map = new LinkedHashMap<>();
                map.put("crashType", "" + crashType);
                map.put("errorType", "" + errorType);
                map.put("errorMessage", "" + errorMessage);

                Log.i("BuglyApplication", "------------------begin------------------");
                // The three native calls run inside the crash handler. Their results are both
                // logged and stored under keys named after the methods.
                String luaStack = getLuaStack();
                String cppStack = getCPPStack();
                String otherInfo = getOtherInfo();

                map.put("getLuaStack", "" + luaStack);
                map.put("getCPPStack", "" + cppStack);
                map.put("getOtherInfo", "" + otherInfo);

                Log.i("BuglyApplication", "luaStack:" + luaStack);
                Log.i("BuglyApplication", "cppStack:" + cppStack);
                Log.i("BuglyApplication", "otherInfo:" + otherInfo);

                Log.i("BuglyApplication", "------------------end------------------");

                return map;
            }

            public byte[] onCrashHandleStart2GetExtraDatas(int crashType, String errorType, String errorMessage, String errorStack) {
                try {
                    // Joins the four crash arguments into one line and encodes it as UTF-8. If
                    // encoding throws, the method returns null instead of propagating the
                    // exception.
                    extraDatas = ("crashinfo:crashType->" + crashType + " | errorType->" + errorType + " | errorMessage->" + errorMessage + " | errorStack->" + errorStack).getBytes("UTF-8");
                } catch (Exception e) {
                    extraDatas = null;
                }
                return extraDatas;
            }
        });

        // 这里把初始化方法放在Application类中了
        //1. appId: bugly分配的APP id
        //2. debug:是否是debug模式
        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false, strategy);
    }
}
