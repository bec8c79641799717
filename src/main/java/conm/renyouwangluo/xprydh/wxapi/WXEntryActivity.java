package conm.renyouwangluo.xprydh.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.javascript.AppActivity;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// After a restart of the app's process wxApi is null; make one so the response is still handled.
			if (AppActivity.wxApi == null) {
				AppActivity.wxApi = WXAPIFactory.createWXAPI(this, AppActivity.APP_ID);
			}
			// An intent that is not WeChat's, or that fails, leaves no response: close the blank activity.
			if (!AppActivity.wxApi.handleIntent(getIntent(), this)) {
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	public void onReq(BaseReq req) {
		Log.d("AD_TAG", "onPayFinish, errCode = ");
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d("AD_TAG", "微信回调" + resp.errCode);

		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			// request state 0 means a pending auth (login code) request
			if(AppActivity.ReqState == 0) {
				SendAuth.Resp rp = (SendAuth.Resp) resp;
				String code = rp.code;
				AppActivity.listener_weiXin(code);
			}
			break;
		case BaseResp.ErrCode.ERR_COMM:
			Log.e("AD_TAG", "发送返回");
			break;
		case BaseResp.ErrCode.ERR_SENT_FAILED:
			Log.e("AD_TAG", "发送返回");
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			Log.e("AD_TAG","请求被拒绝");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			Log.e("AD_TAG", "发送取消");
			if(AppActivity.ReqState == 0) {
				Log.e("AD_TAG","请求被拒绝");
			}else{
				Log.e("AD_TAG","请求被拒绝");
			}
			break;
		default:
			Log.e("AD_TAG", "发送返回");
			break;
		}
		// Cleared after every response, success or not, so a later response is not treated as a
		// pending auth request.
		AppActivity.ReqState = -1;
		// No layout is set, so the activity closes once the response is handled.
		finish();
	}
}
