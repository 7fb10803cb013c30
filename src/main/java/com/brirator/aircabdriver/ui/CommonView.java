/*
 * Wraps a root view so subclasses can toggle it between VISIBLE and GONE; GONE also frees its
 * layout space.
 */
package com.brirator.aircabdriver.ui;

import android.app.Activity;
import android.view.View;

public class CommonView {

    View rootView;


    public CommonView(View rootView, final Activity activity) {
        this.rootView = rootView;
    }

    public void show(boolean isShowing) {
        if (isShowing) {
            rootView.setVisibility(View.VISIBLE);
        } else {
            rootView.setVisibility(View.GONE);
        }
    }
}
