// The start example: WeChat, the app, can't be had here, so this plays its part under Robolectric with
// the SDK's own classes. Run: mvn -q test -Dtest=WeiXinLoginExample [-Dapp=kldr] [-Dcode=...]
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class WeiXinLoginExample {

	static final String WX_PACKAGE = "com.tencent.mm";

	@Test
	public void loginWithWeiXin() throws Exception {
		// Sends android.util.Log output, including each script the bridge stub logs, to standard
		// out so a run shows it.
		ShadowLog.stream = System.out;
		installWeiXin();
		// Runs AppActivity.onCreate, which sets wxApi; loginState would fail without it.
		Robolectric.buildActivity(AppActivity.class).setup();
		// Read inside out: loginState sends the request first, its state goes into WeChat's
		// answer, and start opens the activity that the answer names; with no properties set, app
		// is kldr and code is code123.
		start(answerLogin(System.getProperty("app", "kldr"), 0, System.getProperty("code", "code123"), loginState()));
	}

	// Installs WeChat, signed with the certificate that the SDK checks, with its entry activity.
	static void installWeiXin() throws Exception {
		// get(null) works because the field is static, and setAccessible lets the test read it
		// past its access modifier.
		Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
		signature.setAccessible(true);
		PackageInfo info = new PackageInfo();
		info.packageName = WX_PACKAGE;
		info.signatures = new Signature[] { new Signature((String) signature.get(null)) };
		ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packageManager.installPackage(info);
		packageManager.addActivityIfNotPresent(new ComponentName(WX_PACKAGE, "com.tencent.mm.plugin.base.stub.WXEntryActivity"));
	}

	// The next activity intent started: the app's request to WeChat, or WeChat's answer to the app.
	static Intent nextStartedActivity() {
		// Removes the oldest recorded intent, so each call returns a different one, and null once
		// none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	// The game script asks for a login, as AppActivity.login_weiXin(); returns the state of the request WeChat got.
	static String loginState() {
		AppActivity.login_weiXin();
		return nextStartedActivity().getStringExtra("_wxapi_sendauth_req_state");
	}

	// WeChat's answer to a login request, sent to conm.renyouwangluo.<app>.wxapi.WXEntryActivity.
	static Intent answerLogin(String app, int errCode, String code, String state) {
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = errCode;
		resp.code = code;
		resp.state = state;
		Bundle bundle = new Bundle();
		// toBundle writes the response fields under the SDK's keys, so the receiving activity can
		// rebuild the SendAuth.Resp.
		resp.toBundle(bundle);
		return send(app, bundle);
	}

	// Sends a message from WeChat to the app's WXEntryActivity, as WeChat does; returns the intent sent.
	static Intent send(String app, Bundle bundle) {
		// The token marks the bundle as a WeChat message.
		bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
		MMessageActV2.Args args = new MMessageActV2.Args();
		// For app "kldr" the target package is conm.renyouwangluo.kldr.
		args.targetPkgName = "conm.renyouwangluo." + app;
		args.bundle = bundle;
		// The wrapper reports com.tencent.mm as its package, so the message appears to come from
		// WeChat, while the test application still starts the activity.
		Context weiXin = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public String getPackageName() {
				return WX_PACKAGE;
			}
		};
		MMessageActV2.send(weiXin, args);
		// MMessageActV2.send has just started an activity, and this collects its intent.
		return nextStartedActivity();
	}

	// Starts the activity that an intent names, as Android would.
	static Activity start(Intent intent) throws Exception {
		// The class comes from the intent's component, for example
		// conm.renyouwangluo.kldr.wxapi.WXEntryActivity, and must be on the test classpath.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs create, start and resume, so the activity has handled its intent before
		// this returns.
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
