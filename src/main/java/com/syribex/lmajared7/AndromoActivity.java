/*
 * Base activity for the app's screens. onCreate puts in the subclass's layout through the abstract
 * setContentView(), then shows or hides the support action bar and its up arrow according to the
 * subclass's answers. The other abstract getters and the empty hooks are for subclasses to fill
 * in. The up arrow finishes the screen.
 */
package com.syribex.lmajared7;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens: sets the subclass's content view and the theme's toolbar (the
 * action bar), and offers the hooks the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    public static class ThemeHelper
    {
        /**
         * True when the app's theme is named after the given UI mode, for example "material".
         */
        public boolean isTheme(Context context, String uiMode)
        {
            // A theme id of 0 means no application theme is set, and it is rejected before
            // getResourceEntryName, which cannot name id 0. Example: an entry AppTheme_Material
            // with uiMode "Material" matches once both are lower-cased, so the result is true.
            int theme = context.getApplicationInfo().theme;
            return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase(Locale.US).contains(uiMode.toLowerCase(Locale.US));
        }
    }

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract void setContentView();

    /**
     * Called with toolbar colors taken from artwork; no screen here has any.
     */
    protected void onToolbarSwatchReady(int swatch, int darkSwatch)
    {
    }

    public void onDelayedAdLoad()
    {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The subclass's layout is set before the action bar is read. A null action bar, as with a
        // theme that has none, skips both the up arrow and the hiding.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            if (isToolbarEnabled())
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            else actionBar.hide();
        }
    }

    protected void setToolbarTitle(int titleResId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleResId);
        // The activity title is set as well, so it is right even when there is no action bar.
        setTitle(titleResId);
    }

    /**
     * Finishes the screen's own menu; the base adds no items of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow arrives as android.R.id.home. Finishing returns to the screen below in the
        // back stack rather than starting a parent.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
