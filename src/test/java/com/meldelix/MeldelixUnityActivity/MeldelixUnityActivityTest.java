package com.meldelix.MeldelixUnityActivity;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeldelixUnityActivityTest {

    @Test
    public void startsFromTheManifestAsUnitysActivity() {
        MeldelixUnityActivity activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MeldelixUnityApplication);
        assertSame(activity, UnityPlayer.currentActivity);
    }
}
