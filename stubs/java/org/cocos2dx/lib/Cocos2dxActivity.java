/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity (the engine's Java side, which no
 * registry serves). The engine's GL view and native library are not rebuilt here: the
 * game's activity runs as a plain Activity.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
