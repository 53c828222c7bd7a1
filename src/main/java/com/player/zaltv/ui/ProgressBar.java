package com.player.zaltv.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A progress bar that reports each change of its progress.
 */
public class ProgressBar extends android.widget.ProgressBar {
    private OnProgressBarChangedListener listener;

    public ProgressBar(Context context) {
        super(context);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnProgressBarChangedListener(OnProgressBarChangedListener listener) {
        this.listener = listener;
    }

    /**
     * The listener hears the progress after clamping to 0..max, and only when it changed. The
     * super constructor calls this before the listener can be set.
     */
    @Override
    public synchronized void setProgress(int progress) {
        int oldProgress = getProgress();
        super.setProgress(progress);
        if (listener != null && getProgress() != oldProgress) {
            listener.onProgressChanged(getProgress());
        }
    }

    public interface OnProgressBarChangedListener {
        void onProgressChanged(int progress);
    }
}
