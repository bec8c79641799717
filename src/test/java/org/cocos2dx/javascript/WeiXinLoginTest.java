/*
 * Checks the WeChat login round trip through AppActivity and each app's WXEntryActivity, with the
 * WeiXinLoginExample helpers playing WeChat. setUp clears AppActivity's static fields, installs
 * WeChat and starts AppActivity, so each test begins registered with nothing pending. Outcomes are
 * read from the queue of started intents, from AppActivity.ReqState, from whether the entry
 * activity is finishing, and from the log lines the bridge stub writes for each script.
 */
package org.cocos2dx.javascript;

import static org.cocos2dx.javascript.WeiXinLoginExample.answerLogin;
import static org.cocos2dx.javascript.WeiXinLoginExample.installWeiXin;
import static org.cocos2dx.javascript.WeiXinLoginExample.loginState;
import static org.cocos2dx.javascript.WeiXinLoginExample.nextStartedActivity;
import static org.cocos2dx.javascript.WeiXinLoginExample.send;
import static org.cocos2dx.javascript.WeiXinLoginExample.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.GetMessageFromWX;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WeiXinLoginTest {

	@Before
	public void setUp() throws Exception {
		// Statics outlive a test in the same JVM; resetting them keeps one test's pending request
		// from leaking into the next.
		AppActivity.wxApi = null;
		AppActivity.ReqState = -1;
		installWeiXin();
		Robolectric.buildActivity(AppActivity.class).setup();
	}

	// What the game script was given.
	private static List<String> scripts() {
		// The bridge stub logs under this tag, so each entry is one evalString call, oldest first.
		return ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	@Test
	public void startRegistersTheAppWithWeiXin() {
		assertNotNull(AppActivity.wxApi);
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The registration from AppActivity.onCreate is expected to be the most recent broadcast.
		assertEquals("com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER", broadcasts.get(broadcasts.size() - 1).getAction());
	}

	@Test
	public void loginSendsAnAuthRequestToWeiXin() {
		AppActivity.login_weiXin();
		Intent request = nextStartedActivity();
		assertEquals(0, AppActivity.ReqState);
		assertEquals("com.tencent.mm.plugin.base.stub.WXEntryActivity", request.getComponent().getClassName());
		// The default 0 makes this check fail when the extra is absent.
		assertEquals(1, request.getIntExtra("_wxapi_command_type", 0));
		assertEquals("snsapi_userinfo", request.getStringExtra("_wxapi_sendauth_req_scope"));
		// The request names the package of the app under test, here the kldr app.
		assertEquals("conm.renyouwangluo.kldr", request.getStringExtra("_mmessage_appPackage"));
	}

	@Test
	public void loginAnswerHandsTheCodeToTheGameInEachApp() throws Exception {
		// Only the answer names the target app, so one AppActivity drives every app's entry
		// activity in turn; each pass starts a new login, so ReqState is 0 again.
		for (String app : new String[] { "kldr", "xprydh", "tzdz", "wqsnh", "yjrz", "xxzlw" }) {
			Activity entry = start(answerLogin(app, BaseResp.ErrCode.ERR_OK, "code-" + app, loginState()));
			assertEquals("conm.renyouwangluo." + app + ".wxapi.WXEntryActivity", entry.getClass().getName());
			// The entry activity must be exported, since WeChat starts it from another process.
			assertTrue(entry.getPackageManager().getActivityInfo(new ComponentName(entry, entry.getClass()), 0).exported);
			assertEquals("listener_weiXin('code-" + app + "')", scripts().get(scripts().size() - 1));
			// Once the code is handed over, the pending request must be cleared.
			assertEquals(-1, AppActivity.ReqState);
			assertTrue(entry.isFinishing());
		}
	}

	@Test
	public void otherAnswersAndAnOkWithNothingPendingAreOnlyLogged() throws Exception {
		int[] errCodes = { BaseResp.ErrCode.ERR_USER_CANCEL, BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_SENT_FAILED,
				BaseResp.ErrCode.ERR_COMM, BaseResp.ErrCode.ERR_UNSUPPORT };
		// Each failing answer must still clear the pending request and close the entry activity,
		// without reaching the script.
		for (int errCode : errCodes) {
			Activity entry = start(answerLogin("kldr", errCode, null, loginState()));
			assertEquals(-1, AppActivity.ReqState);
			assertTrue(entry.isFinishing());
		}
		// ReqState is already -1 here, so an OK answer with code "late" has no pending request to
		// match and must not reach the script.
		Activity entry = start(answerLogin("kldr", BaseResp.ErrCode.ERR_OK, "late", null));
		assertTrue(entry.isFinishing());
		assertTrue(scripts().isEmpty());
	}

	@Test
	public void requestFromWeiXinIsOnlyLogged() throws Exception {
		Bundle bundle = new Bundle();
		// This is a request from WeChat rather than an answer to a login.
		new GetMessageFromWX.Req().toBundle(bundle);
		Activity entry = start(send("kldr", bundle));
		assertTrue(ShadowLog.getLogsForTag("AD_TAG").stream().anyMatch(log -> log.msg.startsWith("onPayFinish")));
		assertTrue(scripts().isEmpty());
		// Unlike an answer, a request leaves the entry activity open.
		assertFalse(entry.isFinishing());
	}

	@Test
	public void startNotFromWeiXinOrAfterARestartIsClosed() throws Exception {
		String state = loginState();
		// Started directly, with no WeChat extras, the entry activity must close at once.
		Activity plain = start(new Intent(RuntimeEnvironment.getApplication(), conm.renyouwangluo.kldr.wxapi.WXEntryActivity.class));
		assertTrue(plain.isFinishing());
		// A new process: nothing static is set.
		AppActivity.wxApi = null;
		AppActivity.ReqState = -1;
		// The state matches the earlier request, yet with the statics cleared, the OK answer must
		// still not reach the script.
		Activity restarted = start(answerLogin("kldr", BaseResp.ErrCode.ERR_OK, "lost", state));
		assertTrue(ShadowLog.getLogsForTag("AD_TAG").stream().anyMatch(log -> log.msg.equals("微信回调0")));
		assertTrue(restarted.isFinishing());
		assertTrue(scripts().isEmpty());
	}
}
