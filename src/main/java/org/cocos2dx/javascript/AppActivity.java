/*
 * Connects the game script to WeChat sign-in. onCreate builds and registers the shared IWXAPI and
 * keeps the activity in a static field. login_weiXin marks an auth request as pending and sends
 * it, and listener_weiXin hands a returned code to the script on the GL thread. Both static
 * methods need onCreate to have run first, because wxApi and app start out null.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class AppActivity extends Cocos2dxActivity {

	// The app's WeChat app id (see README).
	public static final String APP_ID = "wx0000000000000000";

	public static IWXAPI wxApi;
	// request state: -1 nothing pending, 0 a pending auth (login code) request
	public static int ReqState = -1;

	private static AppActivity app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = this;
		wxApi = WXAPIFactory.createWXAPI(this, APP_ID);
		wxApi.registerApp(APP_ID);
	}

	// Called by the game script to sign in with WeChat.
	public static void login_weiXin() {
		ReqState = 0;
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		wxApi.sendReq(req);
	}

	// Hands WeChat's login code to the game script.
	public static void listener_weiXin(final String code) {
		app.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				// For code "abc" the script run is listener_weiXin('abc').
				Cocos2dxJavascriptJavaBridge.evalString("listener_weiXin('" + code + "')");
			}
		});
	}
}
