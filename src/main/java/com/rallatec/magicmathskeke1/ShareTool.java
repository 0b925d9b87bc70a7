/*
 * Exposes WeChat actions to a Unity caller: opening the client, launching a mini program, sharing
 * images, web pages and text, requesting login authorization and checking installation. Each
 * public method builds a new SDK handle into the api field, overwriting the previous one, fills
 * the matching request object and sends it; sendReq results are discarded except where a boolean
 * is returned. No registerApp call is made in this class, and image shares may switch the path to
 * a FileProvider URI before sending.
 */
package com.rallatec.magicmathskeke1;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ShareTool {

    public static final String AppId = "YOUR_WECHAT_APP_ID";
    private static final int THUMB_SIZE = 150;
    private IWXAPI api;

    public boolean Openwx(Activity currentActivity){
        // Two-argument factory form, without the signature-check flag the share methods pass.
        api = WXAPIFactory.createWXAPI(currentActivity, AppId);
        return  api.openWXApp();
    }


    public void OpenMiniProgram(Activity currentActivity,String userName,String path,int miniprogramType) {
        api = WXAPIFactory.createWXAPI(currentActivity, AppId);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName; // 填小程序原始id
        req.path = path; //拉起小程序页面的可带参路径，不填默认拉起小程序首页
        req.miniprogramType = miniprogramType;// 可选打开 开发版，体验版和正式版
        // The send result is not returned; the log lines only echo the inputs.
        api.sendReq(req);
        Log.w("Unity",AppId);
        Log.w("Unity",userName);
        Log.w("Unity",path);
        Log.w("Unity"," "+miniprogramType);
    }

    public void ShareImageToWX(Activity currentActivity, int scene, String imgPath){
        api = WXAPIFactory.createWXAPI(currentActivity, AppId, true);
        String imagePath = imgPath;
        // 微信版本支持 FileProvider 共享时改用 content uri
        if (api.getWXAppSupportAPI()>= 0x27000D00 && checkAndroidNotBelowN()){
            // getFileUri returns null for a missing file, and that null becomes the image path.
            imagePath = getFileUri(currentActivity,new File(imagePath));
        }
        WXImageObject imgObj = new WXImageObject();
        imgObj.setImagePath(imagePath);

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        // The thumbnail always comes from the original file path, even when the shared path is a
        // URI; a file that is missing or does not decode leaves the message without one.
        Bitmap bmp = BitmapFactory.decodeFile(imgPath);
        if (bmp != null) {
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
            bmp.recycle();
            // The scaled copy is PNG-encoded and recycled by bmpToByteArray; no byte cap is applied
            // here.
            msg.thumbData = bmpToByteArray(thumbBmp, true);
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);

    }

    public void ShareWebPageToWX(Activity currentActivity,int scene,String title,String description,String url,String thumbBase64){
        api = WXAPIFactory.createWXAPI(currentActivity, AppId, true);
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        // The thumbnail arrives as a Base64 string and is decoded with default flags, which
        // tolerate line breaks.
        msg.thumbData = Base64.decode(thumbBase64, Base64.DEFAULT);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    public void ShareTextToWX(Activity currentActivity, int scene, String text){
        api = WXAPIFactory.createWXAPI(currentActivity, AppId, true);
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = text;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text");
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);

    }
    public void LoginWithWX(Activity currentActivity){
        api=WXAPIFactory.createWXAPI(currentActivity, AppId, true);
        SendAuth.Req req = new SendAuth.Req();
        // Asks for the user-info scope; the state string is fixed, so every login request carries
        // the same value back.
        req.scope = "snsapi_userinfo";
        req.state = "wechat_sdk_demo_test";
        api.sendReq(req);
    }

    public boolean IsWXClientValid(Activity currentActivity){
        api = WXAPIFactory.createWXAPI(currentActivity, AppId, true);
        return api.isWXAppInstalled();

    }

    private static String buildTransaction(final String type) {
        // A null type yields just the millisecond time; otherwise the type is prefixed, as in
        // "text" followed by the time.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so quality only sets how hard zlib works; 100 stores the pixels
        // uncompressed, which puts a 150 px thumb past the SDK's 64 KB cap.
        bmp.compress(Bitmap.CompressFormat.PNG, 90, output);
        // With needRecycle set, the caller's bitmap is unusable after this call; its pixels are
        // already written to the stream.
        if (needRecycle) {
            bmp.recycle();
        }

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;

    }

    public boolean checkAndroidNotBelowN(){
        // True only on API level 30 or higher.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    public String getFileUri(Activity currentActivity,File file){
        if (file!=null && file.exists()){
            // The authority has to match a provider declared for this package, or getUriForFile
            // throws IllegalArgumentException.
            Uri contentUri = FileProvider.getUriForFile(currentActivity,"com.rallatec.magicmathskeke1.fileprovider",file);
            // Grants the WeChat client package read access to the URI before it is placed in the
            // request.
            currentActivity.grantUriPermission("com.tencent.mm",contentUri,Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Log.d("contentUri",contentUri.toString());
            return contentUri.toString();
        }
        // A null or missing file produces null instead of a URI string.
        return null;
    }
}
