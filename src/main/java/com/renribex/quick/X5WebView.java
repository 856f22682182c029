/*
 * Gives the X5 WebView the (Context, AttributeSet) constructor through which layout inflation
 * creates views declared in XML.
 */
package com.renribex.quick;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

/**
 * The game's web view: Tencent's X5 WebView, built from activity_main.
 */
public class X5WebView extends WebView {

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
