package com.mivorio.dev27966.app215569;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate sets the screen's content view and, when the screen asks for it,
 * installs the layout's toolbar as the action bar, so both are ready before the subclass's onCreate
 * body runs. The toolbar colours are handed to onToolbarSwatchReady from onPostCreate, after that
 * body has inflated the screen's controls, and onDelayedAdLoad runs a while after creation.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY = 2000L;

    private final Handler handler = new Handler();
    private Toolbar toolbar;
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells a screen (the activity passed) whether it has a parent to go up to: one of the classes
     * named by its getParentClassNamesArray() is an activity of this app. The style names the look the caller
     * is drawn in; this app has the one material look, so it does not change the answer.
     */
    public static class ParentResolver {
        public boolean isReachable(Activity activity, String style) {
            return ((MivorioActivity) activity).findParentIntent() != null;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Called once the screen's views exist, with the toolbar's background colour (-1 when it has
     * none) and its foreground colour (-1: take it from the toolbar theme).
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Runs a while after creation; screens load their ads here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Ends a screen's onCreateOptionsMenu. The base adds no items of its own, so the inflater and
     * the flag for them have nothing to add; the menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up (the home button) goes to the first parent class that resolves, and only when the screen
     * says its parent is reachable.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent parent = findParentIntent();
            if (parent != null) {
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private Intent findParentIntent() {
        for (String className : getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(this, className);
            if (getPackageManager().resolveActivity(intent, 0) != null) {
                return intent;
            }
        }
        return null;
    }
}
