/*
 * A RelativeLayout that implements Checkable, so a list's checked state can show through its
 * drawables. While it is checked, state_checked is added to its drawable state, so state-based
 * backgrounds can react.
 */
package com.player.zaltv.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.RelativeLayout;

public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

	public CheckableRelativeLayout(Context context) {
		super(context);
	}

	public CheckableRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private static final int[] CHECKED_STATE_SET = {
			android.R.attr.state_checked
	};

	private boolean checked;

	public void setChecked(boolean checked) {
		// Drawables are refreshed only when the value actually changes.
		if (this.checked != checked) {
			this.checked = checked;
			refreshDrawableState();
		}
	}

	public boolean isChecked() {
		return checked;
	}

	public void toggle() {
		setChecked(!checked);
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved so that mergeDrawableStates has room for state_checked.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}
}
