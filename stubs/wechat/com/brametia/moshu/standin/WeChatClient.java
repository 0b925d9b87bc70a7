/*
 * Stand-in for the WeChat client app (a host not rebuilt here), for runs under Robolectric.
 * install() makes package com.tencent.mm installed with the signature the real SDK checks, read
 * from the SDK at run time, and serves the SDK's provider calls; received() decodes what the SDK
 * sent with the SDK's own classes; answer() and request() reply into the app's WXEntryActivity
 * through the SDK's own message channel and return the intent that starts it.
 */
package com.brametia.moshu.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.LaunchFromWX;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public final class WeChatClient {

    public static final String PACKAGE = "com.tencent.mm";
    private static final ComponentName LAUNCHER = new ComponentName(PACKAGE, PACKAGE + ".ui.LauncherUI");
    private static final String SDK_VERSION_KEY = "_build_info_sdk_int_";

    private static int supportApi;
    private static final List<String> tokens = new ArrayList<>();
    private static final List<String> received = new ArrayList<>();
    /** Type, transaction and sending package of the last request taken, which answer() answers. */
    private static int lastType;
    private static String lastTransaction;
    private static String lastPackage;

    private WeChatClient() {
    }

    /** Installs the client reporting supportApi as its open-SDK level, forgetting earlier runs. */
    public static void install(int supportApi) throws Exception {
        WeChatClient.supportApi = supportApi;
        tokens.clear();
        received.clear();
        lastType = 0;
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[] {new Signature((String) signature.get(null))};
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).installPackage(info);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(LAUNCHER, launcher);
        Robolectric.setupContentProvider(Provider.class, "com.tencent.mm.sdk.comm.provider");
        Robolectric.setupContentProvider(Provider.class, "com.tencent.mm.sdk.plugin.provider");
    }

    /** What the SDK has handed over since the last call, one decoded line per request. */
    public static List<String> received() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null || !PACKAGE.equals(intent.getComponent().getPackageName())) {
                continue;
            }
            if (LAUNCHER.equals(intent.getComponent())) {
                received.add("opened WeChat");
            } else {
                received.add(decode(intent));
            }
        }
        List<String> out = new ArrayList<>(received);
        received.clear();
        return out;
    }

    private static String decode(Intent intent) {
        String content = intent.getStringExtra("_mmessage_content");
        String appPackage = intent.getStringExtra("_mmessage_appPackage");
        byte[] checksum = a.a(content, intent.getIntExtra("_mmessage_sdkVersion", 0), appPackage);
        if (!tokens.contains(intent.getStringExtra("_message_token"))
                || !Arrays.equals(checksum, intent.getByteArrayExtra("_mmessage_checksum"))) {
            return "refused: token or checksum does not match";
        }
        Bundle bundle = intent.getExtras();
        lastType = bundle.getInt("_wxapi_command_type");
        lastTransaction = bundle.getString("_wxapi_basereq_transaction");
        lastPackage = appPackage;
        if (lastType == new SendAuth.Req().getType()) {
            SendAuth.Req req = new SendAuth.Req(bundle);
            return "SendAuth from " + appPackage + ": scope=" + req.scope + " state=" + req.state
                    + " transaction=" + req.transaction;
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req(bundle);
        WXMediaMessage msg = req.message;
        return "SendMessageToWX from " + appPackage + ": scene=" + req.scene + " transaction="
                + req.transaction + " " + media(msg.mediaObject) + " title=" + msg.title
                + " description=" + msg.description + " thumb=" + thumb(msg.thumbData);
    }

    private static String media(WXMediaMessage.IMediaObject object) {
        if (object instanceof WXTextObject) {
            return "text=" + ((WXTextObject) object).text;
        }
        if (object instanceof WXImageObject) {
            return "image=" + ((WXImageObject) object).imagePath;
        }
        return "url=" + ((WXWebpageObject) object).webpageUrl;
    }

    /** Size, format and byte count of a thumb, as decoded from its bytes; "none" when absent. */
    private static String thumb(byte[] data) {
        if (data == null) {
            return "none";
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        String format = (data.length > 1 && data[0] == (byte) 0x89 && data[1] == 'P') ? "PNG"
                : (data.length > 1 && data[0] == (byte) 0xFF && data[1] == (byte) 0xD8) ? "JPEG" : "unknown";
        return bitmap == null ? "undecodable " + data.length + " bytes"
                : bitmap.getWidth() + "x" + bitmap.getHeight() + " " + format + " " + data.length + " bytes";
    }

    /** Answers the last request with errCode; returns the intent that starts the app's entry. */
    public static Intent answer(int errCode) {
        BaseResp resp = lastType == new SendAuth.Req().getType() ? new SendAuth.Resp()
                : lastType == new SendMessageToWX.Req().getType() ? new SendMessageToWX.Resp()
                : new WXLaunchMiniProgram.Resp();
        resp.errCode = errCode;
        resp.transaction = lastTransaction;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        return send(lastPackage, bundle);
    }

    /** Sends a launch request from WeChat to appPackage; returns the intent that starts its entry. */
    public static Intent request(String appPackage) {
        LaunchFromWX.Req req = new LaunchFromWX.Req();
        req.messageAction = "open";
        Bundle bundle = new Bundle();
        req.toBundle(bundle);
        return send(appPackage, bundle);
    }

    private static Intent send(String appPackage, Bundle bundle) {
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = appPackage;
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        Context wechat = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        };
        MMessageActV2.send(wechat, args);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The client's provider: open-SDK level, send tokens and mini-program launches. */
    public static class Provider extends ContentProvider {

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            switch (uri.getLastPathSegment()) {
                case "sharedpref":
                    MatrixCursor prefs = new MatrixCursor(new String[] {"_id", "key", "type", "value"});
                    // The level reported is whatever install() was given, not one read from an
                    // installed WeChat build.
                    prefs.addRow(new Object[] {1, SDK_VERSION_KEY, 1, String.valueOf(supportApi)});
                    return prefs;
                case "genTokenForOpenSdk":
                    String token = UUID.randomUUID().toString();
                    tokens.add(token);
                    MatrixCursor cursor = new MatrixCursor(new String[] {"token"});
                    cursor.addRow(new Object[] {token});
                    return cursor;
                case "launchWXMiniprogram":
                    lastType = new WXLaunchMiniProgram.Req().getType();
                    lastTransaction = null;
                    lastPackage = getContext().getPackageName();
                    received.add("WXLaunchMiniProgram for " + args[0] + ": userName=" + args[1]
                            + " path=" + args[2] + " type=" + args[3]);
                    return null;
                default:
                    return null;
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
