// Stand-in for the WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory (the WeChat pay SDK is not
// served). It is billing, so it answers UNPAID: sendReq(PayReq) plays the WeChat app and starts
// <package>.wxapi.WXPayEntryActivity with a pay response (type 5) whose errCode is
// ERR_USER_CANCEL (or ERR_COMM when the request is unusable: app id not registered or different,
// no prepayId). The intent carries only a one-time token for that answer; handleIntent consumes it
// and hands the answer to the handler's onResp. A pay response without a token that sendReq issued
// (or one used before) is reported as ERR_COMM: not paid.
// Test hook: nextPayErrCode is the errCode of the next answer to a usable pay request; tests alone
// may set it to ERR_OK. It applies to one sendReq only and then goes back to ERR_USER_CANCEL.
// Main code must never touch it.
// isWXAppInstalled asks the PackageManager whether package com.tencent.mm is installed.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {

	/** Tests alone may set this to BaseResp.ErrCode.ERR_OK; it is used by one pay request. */
	public static int nextPayErrCode = BaseResp.ErrCode.ERR_USER_CANCEL;

	static final String EXTRA_RESP_TYPE = "standin.wxapi.resp_type";
	static final String EXTRA_RESP_TOKEN = "standin.wxapi.resp_token";

	/** The answers sendReq issued and no handleIntent has taken yet, by token. */
	private static final Map<String, Integer> issued = new ConcurrentHashMap<String, Integer>();

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new Api(context);
	}

	private static final class Api implements IWXAPI {
		private final Context context;
		private String registeredAppId;

		Api(Context context) {
			this.context = context;
		}

		@Override
		public boolean isWXAppInstalled() {
			try {
				context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean registerApp(String appId) {
			registeredAppId = appId;
			return true;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (!(req instanceof PayReq)) {
				return false;
			}
			PayReq pay = (PayReq) req;
			int errCode = nextPayErrCode;
			nextPayErrCode = BaseResp.ErrCode.ERR_USER_CANCEL;
			if (registeredAppId == null || !registeredAppId.equals(pay.appId)
					|| pay.prepayId == null || pay.prepayId.length() == 0) {
				errCode = BaseResp.ErrCode.ERR_COMM;
			}
			Intent intent = new Intent();
			intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity");
			intent.putExtra(EXTRA_RESP_TYPE, new PayResp().getType());
			String token = UUID.randomUUID().toString();
			issued.put(token, errCode);
			intent.putExtra(EXTRA_RESP_TOKEN, token);
			if (!(context instanceof Activity)) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			try {
				context.startActivity(intent);
				return true;
			} catch (ActivityNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || handler == null || !intent.hasExtra(EXTRA_RESP_TYPE)) {
				return false;
			}
			if (intent.getIntExtra(EXTRA_RESP_TYPE, 0) != new PayResp().getType()) {
				return false;
			}
			PayResp resp = new PayResp();
			String token = intent.getStringExtra(EXTRA_RESP_TOKEN);
			Integer errCode = token == null ? null : issued.remove(token);
			resp.errCode = errCode == null ? BaseResp.ErrCode.ERR_COMM : errCode;
			handler.onResp(resp);
			return true;
		}
	}
}
