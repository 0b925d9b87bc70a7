/*
 * Sends images, plain text and web pages to WeChat through the open SDK and reports whether each
 * request was handed over. Every public share method checks its arguments, builds a fresh API
 * handle through createApi, wraps a media object in a WXMediaMessage and a SendMessageToWX.Req
 * tagged with the scene, and returns the result of sendReq. Thumbnails, whether read from a local
 * file or downloaded, are scaled to a square and JPEG-compressed toward a byte cap by the shared
 * helpers. The instance keeps no state between calls, so the methods need no particular call
 * order.
 */
package com.brametia.moshu.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WxShareBridge {

    private static final String TAG = "WxShareBridge";
    /**
     * Passed both to the factory and to registerApp, so the handle and its registration always use
     * the same id.
     */
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Authority used to turn local image files into content URIs on Android N and later; it has to
     * match a provider declared for the app.
     */
    private static final String FILE_PROVIDER = "com.brametia.moshu.fileprovider";
    /**
     * Thumbnails are forced to this width and height in pixels, so non-square images are stretched
     * rather than cropped.
     */
    private static final int THUMB_SIZE = 150;
    /**
     * Byte cap that compressThumbToLimit aims for: 32 * 1024 = 32768 bytes.
     */
    private static final int THUMB_LIMIT = 32 * 1024;

    /** 微信客户端是否可用 */
    public boolean isWXClientValid(Activity context) {
        // Each check builds and registers a new handle; nothing is cached between calls.
        IWXAPI api = createApi(context);
        return api != null && api.isWXAppInstalled();
    }

    /**
     * 分享图片到微信
     * @param context Activity
     * @param scene 0=好友，1=朋友圈
     * @param imgPath 本地图片路径
     */
    public boolean shareImage(Activity context, int scene, String imgPath) {
        // A null activity or an empty or null path fails fast with false, before any SDK handle is
        // created.
        if (context == null || TextUtils.isEmpty(imgPath)) {
            Log.e(TAG, "shareImage invalid args");
            return false;
        }
        File file = new File(imgPath);
        if (!file.exists()) {
            Log.e(TAG, "shareImage file not found: " + imgPath);
            return false;
        }

        IWXAPI api = createApi(context);
        WXImageObject imgObj = new WXImageObject();
        // On Android N and later this becomes a content URI string with read access granted to the
        // WeChat package; earlier versions pass the absolute path.
        imgObj.setImagePath(getShareableImagePath(context, file));

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        // The thumbnail is decoded from the original path, not the shareable URI; it is null when
        // the file does not decode as a bitmap, and the message is still sent.
        msg.thumbData = buildImageThumb(imgPath);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = scene;

        // True only means the request was handed to the client; the user's final outcome is
        // reported separately through the SDK response.
        boolean ok = api.sendReq(req);
        Log.i(TAG, "shareImage result=" + ok + ", scene=" + scene);
        return ok;
    }

    /**
     * 分享文本到微信
     */
    public boolean shareText(Activity context, int scene, String text) {
        if (context == null || TextUtils.isEmpty(text)) {
            Log.e(TAG, "shareText invalid args");
            return false;
        }

        IWXAPI api = createApi(context);
        WXTextObject textObj = new WXTextObject();
        textObj.text = text;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = text;

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("text");
        req.message = msg;
        req.scene = scene;

        boolean ok = api.sendReq(req);
        Log.i(TAG, "shareText result=" + ok + ", scene=" + scene);
        return ok;
    }

    /**
     * 分享网页到微信
     */
    public boolean shareWebPage(Activity context, int scene, String title,
                               String description, String webpageUrl) {
        // Delegates with a null image, which takes the synchronous branch and sends without a
        // thumbnail.
        return shareWebPage(context, scene, title, description, webpageUrl, null);
    }

    /**
     * 分享网页到微信，支持在线缩略图
     */
    public boolean shareWebPage(final Activity context, final int scene, final String title,
                               final String description, final String webpageUrl, final String imageUrl) {
        if (context == null || TextUtils.isEmpty(webpageUrl)) {
            Log.e(TAG, "shareWebPage invalid args");
            return false;
        }

        // Values without an http or https scheme are treated as local file paths and decoded on
        // the calling thread; an empty value sends with no thumbnail.
        if (TextUtils.isEmpty(imageUrl) || !isNetworkUrl(imageUrl)) {
            byte[] thumbData = TextUtils.isEmpty(imageUrl) ? null : buildImageThumb(imageUrl);
            return sendWebPage(context, scene, title, description, webpageUrl, thumbData);
        }

        // Network thumbnails are fetched on a plain background thread, since network access on the
        // main thread is refused by default; the send is posted back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final byte[] thumbData = downloadThumb(imageUrl);
                // If the download fails, thumbData is null and the page is still shared, just
                // without a thumbnail.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendWebPage(context, scene, title, description, webpageUrl, thumbData);
                    }
                });
            }
        }).start();
        Log.i(TAG, "shareWebPage async thumb download, scene=" + scene + ", url=" + webpageUrl + ", imageUrl=" + imageUrl);
        // Returns true as soon as the thread starts; the sendReq result of this async path is only
        // logged, so a failed send is not visible to the caller.
        return true;
    }

    private boolean sendWebPage(Activity context, int scene, String title,
                               String description, String webpageUrl, byte[] thumbData) {
        IWXAPI api = createApi(context);
        WXWebpageObject webpageObj = new WXWebpageObject();
        webpageObj.webpageUrl = webpageUrl;

        WXMediaMessage msg = new WXMediaMessage(webpageObj);
        // A missing title becomes the default label and a missing description an empty string, so
        // these fields never carry null.
        msg.title = emptyToDefault(title, "分享");
        msg.description = emptyToDefault(description, "");
        // A null thumbnail leaves the message's own default in place.
        if (thumbData != null) {
            msg.thumbData = thumbData;
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = scene;

        boolean ok = api.sendReq(req);
        Log.i(TAG, "shareWebPage result=" + ok + ", scene=" + scene + ", url=" + webpageUrl);
        return ok;
    }

    /**
     * Both timeouts are 5000 ms, so a stalled server costs about 5 s to connect plus up to 5 s per
     * blocking read before null comes back.
     */
    private byte[] downloadThumb(String imageUrl) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(imageUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.connect();

            InputStream inputStream = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            connection.disconnect();

            // A body that is not a decodable image yields null without throwing.
            if (bitmap == null) return null;
            Bitmap thumb = Bitmap.createScaledBitmap(bitmap, THUMB_SIZE, THUMB_SIZE, true);
            bitmap.recycle();
            byte[] data = compressThumbToLimit(thumb);
            thumb.recycle();
            return data;
        } catch (Exception e) {
            Log.e(TAG, "downloadThumb failed: " + e.getMessage());
            if (connection != null) connection.disconnect();
            return null;
        }
    }

    private boolean isNetworkUrl(String value) {
        String lower = value.toLowerCase();
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    private IWXAPI createApi(Activity context) {
        // The third argument turns on the SDK's signature check; registerApp runs on every
        // creation so each request goes out under the configured id.
        IWXAPI api = WXAPIFactory.createWXAPI(context, APP_ID, true);
        api.registerApp(APP_ID);
        return api;
    }

    private String getShareableImagePath(Activity context, File file) {
        // Below API 24 the raw absolute path is shared; from 24 on a FileProvider content URI is
        // built instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return file.getAbsolutePath();
        }
        Uri uri = FileProvider.getUriForFile(context, FILE_PROVIDER, file);
        // Read permission goes to the WeChat client package so it can open the content URI.
        context.grantUriPermission("com.tencent.mm", uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri.toString();
    }

    private byte[] buildImageThumb(String imgPath) {
        Bitmap bmp = BitmapFactory.decodeFile(imgPath);
        // Returns null when the file is missing or not a decodable image.
        if (bmp == null) return null;
        Bitmap thumb = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        bmp.recycle();
        byte[] data = compressThumbToLimit(thumb);
        thumb.recycle();
        return data;
    }

    private byte[] compressThumbToLimit(Bitmap thumb) {
        // Starts at quality 85 and steps down by 15 while the JPEG exceeds THUMB_LIMIT and quality
        // is above 20: 85, 70, 55, 40, 25, then 10, after which the loop stops even if the bytes
        // are still over the cap, so at most six encodings run.
        int quality = 85;
        byte[] data = compressThumb(thumb, quality);
        while (data != null && data.length > THUMB_LIMIT && quality > 20) {
            quality -= 15;
            data = compressThumb(thumb, quality);
        }
        return data;
    }

    private byte[] compressThumb(Bitmap thumb, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // JPEG output carries no alpha channel; the in-memory stream holds no system resource to
        // release.
        thumb.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        return baos.toByteArray();
    }

    private String buildTransaction(String type) {
        // Type prefix followed by the current time in milliseconds, so "img" plus the clock value
        // for image shares.
        return type + System.currentTimeMillis();
    }

    private String emptyToDefault(String value, String defaultValue) {
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }
}
