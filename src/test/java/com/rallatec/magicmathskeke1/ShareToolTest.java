package com.rallatec.magicmathskeke1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Base64;

import com.brametia.moshu.Example;
import com.brametia.moshu.standin.WeChatClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareToolTest {

    private final ShareTool tool = new ShareTool();
    private Activity unity;

    @Before
    public void setUp() throws Exception {
        unity = Example.start(0x27000D00);
    }

    private String sent() throws Exception {
        // Joining the lines with newlines lets one comparison cover all sends; a second send would
        // show up as an extra line and break the exact matches.
        return String.join("\n", Example.awaitSend(false));
    }

    @Test
    public void openwxStartsWeChat() throws Exception {
        assertTrue(tool.Openwx(unity));
        assertEquals("opened WeChat", sent());
    }

    @Test
    public void openMiniProgramAsksForTheProgram() throws Exception {
        tool.OpenMiniProgram(unity, "gh_abc", "pages/index?id=1", 2);
        assertTrue(sent().startsWith("WXLaunchMiniProgram for YOUR_WECHAT_APP_ID: userName=gh_abc path=pages/index?id=1 type=2"));
    }

    @Test
    public void shareImageUsesContentUriOnlyForNewWeChatOnApi30() throws Exception {
        String path = Example.image(unity, 400, 300, Bitmap.CompressFormat.PNG, false).getPath();
        tool.ShareImageToWX(unity, 1, path);
        // Here the thumb stays PNG at 150x150, where the bridge sends JPEG.
        assertTrue(sent().matches("SendMessageToWX .*scene=1 transaction=img\\d+ image=content://"
                + "com.rallatec.magicmathskeke1.fileprovider/files/picture-400x300.PNG .*thumb=150x150 PNG .*"));
        // At level 29 the plain path is expected even though the client is new enough.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
        try {
            tool.ShareImageToWX(unity, 0, path);
            assertTrue(sent().contains("image=" + path + " "));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        // A client level one below 0x27000D00 also gets the plain path at SDK 35. install clears
        // the received lines, so only this send is read.
        WeChatClient.install(0x27000D00 - 1);
        tool.ShareImageToWX(unity, 0, path);
        assertTrue(sent().contains("image=" + path + " "));
        File notes = new File(unity.getFilesDir(), "notes.png");
        Files.write(notes.toPath(), "not an image".getBytes());
        // With invalid image data disallowed, Robolectric's BitmapFactory gives null for these
        // text bytes. The share then goes out with the plain path and no thumb. The flag is not
        // reset within this test.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        tool.ShareImageToWX(unity, 0, notes.getPath());
        assertTrue(sent().endsWith("image=" + notes.getPath() + " title=null description=null thumb=none"));
    }

    @Test
    public void shareWebPageDecodesBase64Thumb() throws Exception {
        byte[] png = Files.readAllBytes(Example.image(unity, 120, 120, Bitmap.CompressFormat.PNG, false).toPath());
        tool.ShareWebPageToWX(unity, 0, "T", "D", "https://example.org", Base64.encodeToString(png, Base64.DEFAULT));
        // The decoded Base64 bytes are passed through unchanged: the thumb is the same 120x120 PNG
        // and its byte count equals png.length.
        assertTrue(sent().matches(".*transaction=webpage\\d+ url=https://example.org title=T description=D thumb=120x120 PNG "
                + png.length + " bytes"));
    }

    @Test
    public void shareTextSendsText() throws Exception {
        tool.ShareTextToWX(unity, 1, "hi");
        assertTrue(sent().matches("SendMessageToWX .*scene=1 transaction=text\\d+ text=hi title=null description=hi thumb=none"));
    }

    @Test
    public void loginAsksForUserInfo() throws Exception {
        tool.LoginWithWX(unity);
        // Login asks for the snsapi_userinfo scope with a fixed state and no transaction, and is
        // sent from the application's package, com.brametia.moshu.
        assertEquals("SendAuth from com.brametia.moshu: scope=snsapi_userinfo state=wechat_sdk_demo_test transaction=null", sent());
    }

    @Test
    public void isWXClientValidFollowsInstall() {
        assertTrue(tool.IsWXClientValid(unity));
        shadowOf(unity.getPackageManager()).removePackage(WeChatClient.PACKAGE);
        assertFalse(tool.IsWXClientValid(unity));
    }
}
