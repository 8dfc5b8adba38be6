/*
 * Checks the order in which the base screen does its work, using a test screen shaped like the
 * audio screens. The test screen records what it can already see during onCreate and in the
 * toolbar swatch callback. The first test then asserts that the content view and toolbar exist
 * before the subclass body runs, and that the swatch comes after the inflated controls. Up is
 * enabled only when one of the parent class names resolves to an activity of the app, and it then
 * opens the first such parent and finishes the screen.
 */
package com.mivorio.dev27966.app215569;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.ViewStub;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {
    public static class ParentScreen extends Activity {
    }

    /** A screen as the audio screens are written: content view and stub, parent check, swatch. */
    public static class TestScreen extends MivorioActivity {
        /**
         * Static, so every TestScreen shares the one resolver.
         */
        private static final MivorioActivity.ParentResolver parentResolver = new MivorioActivity.ParentResolver();
        boolean stubFoundInOnCreate;
        boolean actionBarInOnCreate;
        boolean controlsInSwatch;
        int swatchBackground;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.no_track);
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            stubFoundInOnCreate = stub != null;
            actionBarInOnCreate = getSupportActionBar() != null;
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id, which the swatch
            // callback looks up.
            stub.setInflatedId(-1);
            stub.inflate();
        }

        @Override
        protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
            controlsInSwatch = findViewById(R.id.music_controls) instanceof LinearLayout;
            swatchBackground = backgroundColor;
        }

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean isParentReachable() {
            return parentResolver.isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            // The first name never resolves, so Up has to fall through to ParentScreen.
            return new String[] {"com.mivorio.dev27966.app215569.NoSuchScreen", ParentScreen.class.getName()};
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "Test";
        }
    }

    @Test
    public void contentViewAndToolbarComeBeforeTheScreenBodyAndTheSwatchAfterIt() {
        TestScreen screen = Robolectric.buildActivity(TestScreen.class).setup().get();

        assertTrue(screen.stubFoundInOnCreate);
        assertTrue(screen.actionBarInOnCreate);
        assertTrue(screen.controlsInSwatch);
        // The swatch callback receives the theme's primary color as its background.
        assertEquals(ThemeUtils.resolveColor(screen, R.attr.colorPrimary), screen.swatchBackground);
        assertEquals(screen.getString(R.string.no_track), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        // ParentScreen is no activity of the app here, so there is no Up
        assertEquals(0, screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void upGoesToTheFirstParentThatResolves() {
        // Registering ParentScreen with the package manager is what makes it resolve, so Up is
        // shown.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(new ComponentName(RuntimeEnvironment.getApplication(), ParentScreen.class));
        TestScreen screen = Robolectric.buildActivity(TestScreen.class).setup().get();
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Pressing home starts the parent that resolved and finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);

        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(ParentScreen.class.getName(), started.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
