/*
 * RelativeLayout with no added behavior; its two constructors allow creation from code and
 * inflation from an XML layout.
 */
package com.zalsadex;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class WmCloudVideoView extends RelativeLayout {

    public WmCloudVideoView(Context context) {
        super(context);
    }

    public WmCloudVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
