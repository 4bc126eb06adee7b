package com.lansavio.home.taskarou.menu.ui;

import android.content.Context;

/**
 * Base of the pie controls: keeps the context that its subclasses work in.
 */
public abstract class PieControlBase {
    protected Context mContext;

    public PieControlBase(Context context) {
        mContext = context;
    }

    public abstract boolean onOpen();
}
