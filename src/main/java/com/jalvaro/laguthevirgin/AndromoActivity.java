/*
 * Shared lifecycle for every screen. onCreate has the subclass build its layout, then takes the
 * Toolbar as action bar, turns on Up when a parent is reachable, tints the status bar and logs a
 * View action. onPostCreate hands the theme's toolbar colours to onToolbarSwatchReady and posts
 * onDelayedAdLoad one second later; onDestroy cancels that post. Subclasses answer the abstract
 * questions and may override the two hooks.
 */
package com.jalvaro.laguthevirgin;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: the layout, the Toolbar as action bar, Up navigation, the
 * toolbar's colours handed to the screen, and the delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long AD_DELAY_MILLIS = 1000L;
    /**
     * Created with the activity, so it posts to the thread that built the activity, the main
     * thread.
     */
    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public final void run() {
            AndromoActivity.this.onDelayedAdLoad();
        }
    };

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Must come before findViewById, or the toolbar lookup below finds nothing.
        this.setContentView();
        if (this.isToolbarEnabled()) {
            final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
            if (toolbar != null) {
                this.setSupportActionBar(toolbar);
            }
        }
        final ActionBar actionBar = this.getSupportActionBar();
        // Kept in step with onOptionsItemSelected: the Up arrow shows only when pressing it will
        // finish the screen.
        if (actionBar != null && this.isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Window.setStatusBarColor exists only from API 21, so older devices keep the theme's
        // status bar.
        if (this.getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            this.getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        Analytics.logAction(this.getActivityTypeForAnalytics(), "View", this.getActivityTitleForAnalytics());
    }

    /**
     * The screen's own onCreate has built its views by now, so it can take the toolbar's colours.
     */
    @Override
    protected void onPostCreate(final Bundle bundle) {
        super.onPostCreate(bundle);
        final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // -1 is passed as the text colour when the theme has no toolbar_theme attribute (resource
        // id 0).
        final int textColor = themeId != 0 ? ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, themeId)) : -1;
        this.onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), textColor);
        // Runs once the screen's own views are built, so onDelayedAdLoad can find its ad layout.
        this.adHandler.postDelayed(this.delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        // Without this, a screen closed within the second would still get onDelayedAdLoad after
        // being destroyed.
        this.adHandler.removeCallbacks(this.delayedAdLoad);
        super.onDestroy();
    }

    protected void onToolbarSwatchReady(final int toolbarColor, final int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(final int titleId) {
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
        else {
            this.setTitle(titleId);
        }
    }

    /**
     * The screen's menu is inflated by then; show says whether it is shown.
     */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean show) {
        super.onCreateOptionsMenu(menu);
        return show;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Up finishes this screen, which returns to the one below it in the task rather than
        // starting a parent.
        if (item.getItemId() == android.R.id.home && this.isParentReachable()) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent to go Up to: one of its parent classes other than
     * itself. The answer is worked out once.
     */
    public static class ParentActivityHelper {
        /**
         * Null until the first call; after that the first answer is returned for every later call
         * on this helper.
         */
        private Boolean reachable;

        public boolean isReachable(final AndromoActivity activity, final String style) {
            if (this.reachable == null) {
                boolean found = false;
                for (final String name : activity.getParentClassNamesArray()) {
                    // Example: in package com.jalvaro.laguthevirgin, a class named
                    // com.jalvaro.laguthevirgin.MainActivity with parents {"MainActivity"} gives
                    // false, and with {"MainActivity", "ListActivity"} gives true.
                    found |= !(activity.getPackageName() + "." + name).equals(activity.getClass().getName());
                }
                this.reachable = found;
            }
            return this.reachable;
        }
    }
}
