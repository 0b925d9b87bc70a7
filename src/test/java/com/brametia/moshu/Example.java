/*
 * The start: plays the Unity game's part under Robolectric. It starts the Unity activity, calls
 * one public method of ShareTool or WxShareBridge with that activity and the given arguments, and
 * prints the return value and what the WeChat stand-in received; with -Danswer the stand-in then
 * answers (an errCode, or "request") into WXEntryActivity. Argument "@image" is a PNG file made
 * by the run, "@image-url" the same image served on 127.0.0.1, "@image-base64" its Base64 text.
 *   mvn -q test -Dtest=Example -Dcall=WxShareBridge.shareText -Dargs='0|hello' -Danswer=0
 */
package com.brametia.moshu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;

import com.brametia.moshu.share.WxShareBridge;
import com.brametia.moshu.standin.WeChatClient;
import com.brametia.moshu.wxapi.WXEntryActivity;
import com.rallatec.magicmathskeke1.ShareTool;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Activity unity = start(Integer.decode(System.getProperty("supportApi", "0x27000D00")));
        String[] call = System.getProperty("call", "WxShareBridge.isWXClientValid").split("\\.");
        String given = System.getProperty("args", "");
        String[] args = given.isEmpty() ? new String[0] : given.split("\\|", -1);
        Object target = call[0].equals("ShareTool") ? new ShareTool() : new WxShareBridge();
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(call[1]) && method.getParameterCount() == args.length + 1) {
                Object[] values = new Object[args.length + 1];
                values[0] = unity;
                for (int i = 0; i < args.length; i++) {
                    values[i + 1] = method.getParameterTypes()[i + 1] == int.class
                            ? Integer.parseInt(args[i]) : argument(unity, args[i]);
                }
                Object result = method.invoke(target, values);
                System.out.println(call[0] + "." + call[1] + " returned " + result);
                for (String line : awaitSend(Boolean.TRUE.equals(result))) {
                    System.out.println("WeChat received " + line);
                }
            }
        }
        String answer = System.getProperty("answer");
        if (answer != null) {
            Intent intent = answer.equals("request") ? WeChatClient.request(unity.getPackageName())
                    : WeChatClient.answer(Integer.parseInt(answer));
            Activity entry = Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
            Intent next = shadowOf(entry).getNextStartedActivity();
            System.out.println("WXEntryActivity finishing=" + entry.isFinishing() + ", started "
                    + (next == null ? "nothing" : next.getComponent().getClassName()));
        }
    }

    /** Installs WeChat at the given open-SDK level and starts the Unity activity. */
    public static Activity start(int supportApi) throws Exception {
        WeChatClient.install(supportApi);
        return Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    private static Object argument(Activity activity, String value) throws Exception {
        switch (value) {
            case "@image":
                return image(activity, 400, 300, Bitmap.CompressFormat.PNG, false).getPath();
            case "@image-url":
                return serve(Files.readAllBytes(image(activity, 400, 300, Bitmap.CompressFormat.JPEG, false).toPath()));
            case "@image-base64":
                return Base64.encodeToString(Files.readAllBytes(
                        image(activity, 120, 120, Bitmap.CompressFormat.PNG, false).toPath()), Base64.DEFAULT);
            default:
                return value;
        }
    }

    /** A real image file, a colour ramp or random pixels, written by Bitmap.compress into the app's files. */
    public static File image(Activity activity, int width, int height, Bitmap.CompressFormat format,
                             boolean noisy) throws Exception {
        Random random = new Random(width * 31 + height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                bitmap.setPixel(x, y, 0xFF000000 | (noisy ? random.nextInt(0x1000000)
                        : (x * 255 / width) << 16 | (y * 255 / height) << 8 | 0x80));
            }
        }
        File file = new File(activity.getFilesDir(), "picture-" + width + "x" + height + "." + format);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
        return file;
    }

    /** Serves body on 127.0.0.1 at a free port and returns its http address. */
    public static String serve(byte[] body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/thumb.jpg";
    }

    /** What WeChat received, waiting up to 10 s for a send posted to the UI thread when pending. */
    public static List<String> awaitSend(boolean pending) throws Exception {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 100 && (i == 0 || pending && lines.isEmpty()); i++) {
            Thread.sleep(i == 0 ? 0 : 100);
            shadowOf(Looper.getMainLooper()).idle();
            lines.addAll(WeChatClient.received());
        }
        return lines;
    }
}
