/*
 * Base for dialogs without a title: onCreate removes the title bar and then makes the subclass's
 * createView result the whole content.
 */
package com.valriza.gui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * A dialog without a title whose whole content is the view that createView(Context) builds.
 */
public abstract class ICustomDialog extends Dialog {
    protected Context mContext;

    public ICustomDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature must be requested before setContentView; Android throws if it is requested
        // after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(createView(mContext));
    }

    /**
     * Called from onCreate with the context the dialog was built with.
     */
    protected abstract View createView(Context context);
}
