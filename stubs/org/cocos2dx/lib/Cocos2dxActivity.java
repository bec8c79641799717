// Stand-in for the Cocos engine's Cocos2dxActivity (the engine can't be had here): a plain Activity
// with the one member the app calls. There is no GL thread, so runOnGLThread runs the task at once.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

	public void runOnGLThread(Runnable runnable) {
		// Runs on the caller's thread before returning, unlike the engine, which queues it.
		runnable.run();
	}
}
