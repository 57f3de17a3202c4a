/*
 * Scroll view that jumps to the bottom when its layout bounds change, as long as auto-scroll is
 * on; it starts on, and the enable and disable methods toggle it.
 */
package com.alsarel.tulip.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class UpdateScrollView extends ScrollView
{
    private boolean autoScroll;

    public UpdateScrollView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        autoScroll = true;
    }

    public void enableAutoScroll()
    {
        autoScroll = true;
    }

    public void disableAutoScroll()
    {
        autoScroll = false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        // changed is true only when this view's own size or position changed, so other relayouts
        // leave the scroll position alone.
        if (changed)
        {
            if (autoScroll)
            {
                this.fullScroll(FOCUS_DOWN);
            }
        }
    }
}
