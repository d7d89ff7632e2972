package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's layout, uses its toolbar as the action bar, takes Up to the
 * parent screen and records a page view.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    // Fully-qualified class names of the screens Up goes to; the first one is used
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    // Sets the screen's layout, which holds the toolbar
    protected abstract void setContentView();

    /**
     * Called once the screen is created, with the toolbar's background colour and the title text
     * colour; -1 stands for no colour (the text colour is then read from the toolbar theme).
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, because the toolbar below is looked up inside it.
        setContentView();

        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // Up is shown only when isParentReachable holds; onOptionsItemSelected applies the
            // same test before acting on Up.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }

        // The page view is recorded under the screen's type (for example "Audio"), not its title.
        Analytics.trackPageView(getActivityTypeForAnalytics());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the screen's own onCreate, when its views are in place
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && toolbar.getBackground() instanceof ColorDrawable) {
            // A swatch is reported only for a plain colour background; any other drawable, or a
            // missing toolbar, skips the callback.
            onToolbarSwatchReady(((ColorDrawable) toolbar.getBackground()).getColor(), -1);
        }
    }

    protected void setToolbarTitle(int resId) {
        // The activity title goes on to the support action bar when there is one
        setTitle(resId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu(Menu) after it has inflated its own items; the base adds
     * no common items of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // The framework's result decides whether the menu is displayed.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Goes to the first parent by class name. CLEAR_TOP with SINGLE_TOP reuses an existing
            // instance of it in the task instead of stacking a new one, and finish() removes this
            // screen.
            Intent intent = new Intent().setClassName(this, getParentClassNamesArray()[0]);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent to go Up to: the first of its parent class names is an
     * activity that can be loaded. The style names the navigation style ("material": Up in the
     * toolbar), the only one there is.
     */
    public static class NavigationHelper {

        public boolean canReachParent(AndromoActivity activity, String style) {
            String[] parents = activity.getParentClassNamesArray();
            if (parents == null || parents.length == 0) {
                return false;
            }
            try {
                // The class must both load and extend Activity; a name that loads but is not an
                // activity also yields false.
                return android.app.Activity.class.isAssignableFrom(Class.forName(parents[0]));
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }
}
