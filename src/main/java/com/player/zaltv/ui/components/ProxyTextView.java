package com.player.zaltv.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text view that passes every text it is given on to its proxy, a view outside the control view
 * that holds it.
 */
public class ProxyTextView extends TextView {
    public TextView proxy;

    public ProxyTextView(Context context) {
        super(context);
    }

    public ProxyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        if (proxy != null) {
            proxy.setText(text);
        }
    }
}
