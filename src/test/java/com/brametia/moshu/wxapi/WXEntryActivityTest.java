package com.brametia.moshu.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brametia.moshu.Example;
import com.brametia.moshu.standin.WeChatClient;
import com.rallatec.magicmathskeke1.ShareTool;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

    @Before
    public void setUp() throws Exception {
        new ShareTool().ShareTextToWX(Example.start(0x27000D00), 0, "hi");
        WeChatClient.received();
        UnityPlayer.messages.clear();
    }

    @Test
    public void responsesReachUnityAndBringTheGameBack() {
        ActivityController<WXEntryActivity> entry = Robolectric.buildActivity(WXEntryActivity.class, WeChatClient.answer(0)).setup();
        // newIntent delivers each further response to the same activity instance. The assertion
        // shows errCodes 0, -2, -4 and -1 reaching Unity as success, cancel, fail and fail.
        entry.newIntent(WeChatClient.answer(-2));
        entry.newIntent(WeChatClient.answer(-4));
        entry.newIntent(WeChatClient.answer(-1));
        assertEquals(Arrays.asList("success", "cancel", "fail", "fail"), UnityPlayer.messages.stream()
                .map(m -> m.replace("ThirdPartyTool.OnWeChatShareCallback(", "").replace(")", "")).toList());
        Intent back = shadowOf(entry.get()).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), back.getComponent().getClassName());
        // The game is brought back by reordering its existing activity to the front.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(entry.get().isFinishing());
    }

    @Test
    public void requestJustFinishes() {
        // A launch request from WeChat, as opposed to a response, only finishes the entry: Unity
        // gets no message and no activity is started.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, WeChatClient.request("com.brametia.moshu")).setup().get();
        assertTrue(entry.isFinishing());
        assertTrue(UnityPlayer.messages.isEmpty());
        assertNull(shadowOf(entry).getNextStartedActivity());
    }
}
