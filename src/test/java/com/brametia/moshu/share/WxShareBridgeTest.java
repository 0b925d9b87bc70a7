package com.brametia.moshu.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;

import com.brametia.moshu.Example;
import com.brametia.moshu.standin.WeChatClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WxShareBridgeTest {

    private final WxShareBridge bridge = new WxShareBridge();
    private Activity unity;

    @Before
    public void setUp() throws Exception {
        unity = Example.start(0x27000D00);
    }

    private String sent() throws Exception {
        // Passing true makes awaitSend poll until a line arrives, up to 100 rounds, which catches
        // sends posted to the UI thread or made after a thumb download. Requiring exactly one line
        // fails on both a missing send and a duplicate one, and the assertion message shows the
        // lines.
        List<String> lines = Example.awaitSend(true);
        assertEquals(lines.toString(), 1, lines.size());
        return lines.get(0);
    }

    @Test
    public void isWXClientValidFollowsInstall() {
        assertTrue(bridge.isWXClientValid(unity));
        // Removing the com.tencent.mm package from the shadow package manager is enough to make
        // the check report false.
        shadowOf(unity.getPackageManager()).removePackage(WeChatClient.PACKAGE);
        assertFalse(bridge.isWXClientValid(unity));
    }

    @Test
    public void shareImageSendsContentUriFromApi24AndPathBefore() throws Exception {
        String path = Example.image(unity, 400, 300, Bitmap.CompressFormat.PNG, false).getPath();
        assertTrue(bridge.shareImage(unity, 1, path));
        // At SDK 35 the image goes out as a content URI under the app's fileprovider authority,
        // and the thumb is rescaled from 400x300 to 150x150 and sent as JPEG.
        assertTrue(sent().matches("SendMessageToWX .*scene=1 transaction=img\\d+ "
                + "image=content://com.brametia.moshu.fileprovider/files/picture-400x300.PNG .*thumb=150x150 JPEG .*"));
        // At level 23 the same file is expected as its plain filesystem path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        try {
            assertTrue(bridge.shareImage(unity, 0, path));
            assertTrue(sent().contains("image=" + path + " "));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void thumbIsScaledAndCompressedUnder32KB() throws Exception {
        // Random pixels compress poorly, so this image pushes the thumb against the 32 * 1024 =
        // 32768-byte limit checked below.
        String noise = Example.image(unity, 160, 160, Bitmap.CompressFormat.PNG, true).getPath();
        assertTrue(bridge.shareWebPage(unity, 0, "t", "d", "https://example.org", noise));
        String thumb = sent().replaceAll(".*thumb=", "");
        assertTrue(thumb, thumb.matches("150x150 JPEG \\d+ bytes"));
        assertTrue(thumb, Integer.parseInt(thumb.split(" ")[2]) <= 32 * 1024);
    }

    @Test
    public void badArgumentsReturnFalseAndSendNothing() throws Exception {
        // Each call here has one bad input: a null activity, an empty path, a missing file, empty
        // text or an empty URL. awaitSend(false) polls only once and expects nothing to have been
        // sent.
        assertFalse(bridge.shareImage(null, 0, "/a.png"));
        assertFalse(bridge.shareImage(unity, 0, ""));
        assertFalse(bridge.shareImage(unity, 0, "/missing.png"));
        assertFalse(bridge.shareText(unity, 0, ""));
        assertFalse(bridge.shareWebPage(unity, 0, "t", "d", ""));
        assertTrue(Example.awaitSend(false).isEmpty());
    }

    @Test
    public void shareTextSendsText() throws Exception {
        assertTrue(bridge.shareText(unity, 0, "hello"));
        // The text is also used as the description, with a null title and no thumb.
        assertTrue(sent().matches("SendMessageToWX .*scene=0 transaction=text\\d+ text=hello title=null description=hello thumb=none"));
    }

    @Test
    public void shareWebPageWithoutThumbFillsDefaults() throws Exception {
        assertTrue(bridge.shareWebPage(unity, 1, null, null, "https://example.org"));
        // A null title is replaced by a fixed default, and a null description by an empty string.
        assertTrue(sent().matches(".*scene=1 transaction=webpage\\d+ url=https://example.org title=分享 description= thumb=none"));
    }

    @Test
    public void shareWebPageDownloadsHttpThumbThenSends() throws Exception {
        String url = Example.serve(Files.readAllBytes(
                Example.image(unity, 300, 200, Bitmap.CompressFormat.JPEG, false).toPath()));
        assertTrue(bridge.shareWebPage(unity, 0, "T", "D", "https://example.org", url));
        assertTrue(sent().matches(".*url=https://example.org title=T description=D thumb=150x150 JPEG .*"));
    }
}
