/*
 * Receives WeChat SDK callbacks for this app, turns a share response into a result string for a
 * Unity scene object, and hands control back to the Unity activity. The SDK handle is built in
 * onCreate and reused by onNewIntent, and both pass the incoming intent to handleIntent, which
 * calls onReq or onResp.
 */
package com.brametia.moshu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Unity项目微信回调入口。
 * 必须放在 wxapi 包下，作为微信分享的回调承接 Activity。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String TAG = "WXEntryActivity";
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String UNITY_CALLBACK_OBJECT = "ThirdPartyTool";
    private static final String UNITY_CALLBACK_METHOD = "OnWeChatShareCallback";

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, APP_ID, true);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest callback rather than
        // the one that created the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // Incoming requests are not handled; the activity just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i(TAG, "wechat response errCode=" + resp.errCode + ", errStr=" + resp.errStr);

        String result;
        // Only ERR_OK and ERR_USER_CANCEL get their own result; authorization denial and every
        // other code fall into "fail", with errStr only logged.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                result = "success";
                Log.i(TAG, "分享成功");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = "cancel";
                Log.i(TAG, "用户取消分享");
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = "fail";
                Log.i(TAG, "分享被拒绝");
                break;
            default:
                result = "fail";
                Log.i(TAG, "分享失败: " + resp.errStr);
                break;
        }

        try {
            // Sent to the named GameObject and method; a delivery failure is logged and does not
            // stop the return to Unity.
            UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, UNITY_CALLBACK_METHOD, result);
            Log.i(TAG, "已通知Unity分享结果: " + result);
        } catch (Exception e) {
            Log.e(TAG, "通知Unity失败: " + e.getMessage());
        }

        returnToUnityActivity();
        finish();
    }

    private void returnToUnityActivity() {
        try {
            Intent intent = new Intent(this, UnityPlayerActivity.class);
            // REORDER_TO_FRONT brings an existing Unity activity instance forward instead of
            // stacking a new one when it is already in the task.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "returnToUnityActivity failed: " + e.getMessage());
        }
    }
}
