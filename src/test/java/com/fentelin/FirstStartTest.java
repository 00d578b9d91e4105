package com.fentelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.welcome2.WelcomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstStartTest {

    @Test
    public void firstStartOfTheLauncherEndsOnTheTermsScreen() {
        RadarMapActivity map = Robolectric.buildActivity(RadarMapActivity.class).setup().get();
        Intent next = Shadows.shadowOf(map).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(map.isFinishing());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        Fragment shown = welcome.getSupportFragmentManager().findFragmentById(R.id.content);
        assertTrue(shown instanceof WelcomeFragment);
    }
}
