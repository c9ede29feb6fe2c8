package com.evdero.baseutils;

import android.view.View;

/**
 * The view that shows the game page, as BaseActivity drives it.
 */
public abstract class BaseBrowser {
    public abstract void loadUrl(String url);

    /** Runs the script in the loaded page. */
    public abstract void executeJavascript(String javascript);

    public abstract View getView();

    public abstract void onPause();

    public abstract void onResume();
}
