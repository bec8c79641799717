// Stand-in for the Cocos engine's Cocos2dxJavascriptJavaBridge (the engine can't be had here).
// There is no script engine, so evalString logs the script it was given: a run shows what the game received.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

	public static void evalString(String script) {
		// Nothing is evaluated, unlike the engine; tests read this tag.
		Log.d("Cocos2dxJavascriptJavaBridge", script);
	}
}
