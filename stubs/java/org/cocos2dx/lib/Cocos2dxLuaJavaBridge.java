/*
 * Stand-in for the cocos2d-x engine's Cocos2dxLuaJavaBridge (the engine's Java side and its
 * native Lua stack, which no registry serves). No Lua runs here: the call logs the Lua
 * function id and the value that the Lua function would get.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
    private static final String TAG = "Cocos2dxLuaJavaBridge";

    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.i(TAG, "callLuaFunctionWithString " + luaFunctionId + ": " + value);
        return 0;
    }
}
