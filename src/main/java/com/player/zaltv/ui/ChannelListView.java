/*
 * Displays channels as a one-column list or a multi-column grid, and shows, hides, fades in and
 * resizes an optional container view around it. Each key event enters dispatchKeyEvent, which
 * times DPAD_CENTER holds against a 650 ms threshold to produce long presses, and does the same
 * for left/right holds when that is enabled. The other events go on to handleKeyEvent, which tries
 * the key intercept installed by initListeners, then the GridView's own handling, then the
 * unhandled-key listener. The intercept and the next and previous buttons from setGroupControls
 * both turn left/right into GroupChangeListener calls: at a row edge in grid mode, or on any
 * left/right in list mode. The key timing fields are shared by the center and left/right paths and
 * are cleared by resetKeyState when those keys are released.
 */
package com.player.zaltv.ui;

import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.player.zaltv.PlayerActivity;
import com.player.zaltv.R;
import com.player.zaltv.util.DisplayHelper;

/**
 * Reusable GridView with navigation and group management.
 */
public class ChannelListView extends GridView implements AdapterView.OnItemLongClickListener {

    /**
     * Static, so one value is shared by every instance. setViewMode overwrites it with 4 on large
     * screens or 3 otherwise, and applies it only in grid mode.
     */
    public static int gridColumnCount = 4;

    /**
     * setViewMode accepts only these two values: list mode uses one column and a narrowed
     * container, grid mode uses gridColumnCount columns and a full-width container.
     */
    public static final int MODE_LIST = 0;
    public static final int MODE_GRID = 1;

    /**
     * A held key counts as a long press once a repeated ACTION_DOWN arrives more than this many
     * milliseconds after the first down of the press.
     */
    private static final int KEY_LONG_PRESS_DELAY = 650; // ms

    /**
     * Shown, hidden and resized by showContainer, hideContainer and setViewMode. When it is null,
     * showContainer and hideContainer toggle the grid itself.
     */
    private View container;
    private ImageButton nextGroupButton;
    private ImageButton prevGroupButton;
    private TextView groupNameView;
    private GroupChangeListener groupChangeListener;
    private UnhandledKeyListener unhandledKeyListener;
    private DpadLeftLongPressListener dpadLeftLongPressListener;
    private DpadRightLongPressListener dpadRightLongPressListener;
    private VisibilityListener visibilityListener;
    /**
     * Records the last state requested through setShown, showContainer or hideContainer.
     * isContainerVisible does not consult it.
     */
    boolean shown = true;
    boolean initialized = false;
    private boolean groupSwitchPending = false;
    private int viewMode = 0;
    /**
     * True while the most recent dispatched event was an ACTION_DOWN. It is volatile because the
     * scroll listener reads it.
     */
    volatile boolean keyDown = false;
    private OnItemLongClickListener itemLongClickListener;
    private KeyInterceptListener keyInterceptListener;
    /**
     * The selected fields below hold the latest selection reported to the listener that
     * setOnActionAwareItemSelectedListener installs.
     */
    private ActionAwareItemSelectedListener actionAwareItemSelectedListener = null;
    private AdapterView<?> selectedParent = null;
    private long selectedId = -1;
    private int selectedPosition = -1;
    private View selectedView = null;
    /**
     * While false, left/right events skip the hold timing entirely and go straight to
     * handleKeyEvent.
     */
    private boolean dpadLongPressEnabled = false;

    /**
     * Every constructor calls this. The initialized flag keeps any later call from replacing the
     * listeners and list settings.
     */
    private void initListeners() {
        if (!initialized) {
            setOnScrollListener(new OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Track scrolling that occurs during key press
                    if (firstVisibleItem != lastScrollFirstItem && keyDown) {
                        scrolledDuringKey = true;
                    }
                    // This is updated on every callback, so the next comparison sees only a new
                    // change.
                    lastScrollFirstItem = firstVisibleItem;
                }
            });

            // In single choice mode, setItemChecked in selectItem unchecks the previously checked
            // item.
            setChoiceMode(CHOICE_MODE_SINGLE);
            setScrollingCacheEnabled(false);
            setFastScrollAlwaysVisible(true);
            initialized = true;
            // This intercept is the first stage of handleKeyEvent, and returning true keeps the
            // key from the GridView. A later call to setOnKeyInterceptListener replaces it.
            setOnKeyInterceptListener(new ChannelListView.KeyInterceptListener() {
                @Override
                public boolean onKeyIntercept(KeyEvent event) {
                    if (viewMode != MODE_LIST) {
                        // Handle group controls and flipping between groups

                        boolean handled = false;

                        int position = getSelectedItemPosition();
                        // This is the 1-based column of the selection. When only one item is
                        // visible the divisor is 1, so that item counts as both the first and the
                        // last column. Example: with 4 columns, position 6 gives 6 % 4 + 1 = 3.
                        int positionInRow = position % (getLastVisiblePosition() == getFirstVisiblePosition() ? 1 : getNumColumns()) + 1;


                        // Right goes to the next group from the last column, or from the last
                        // visible item when the final row is short. Example: with 4 columns,
                        // position 7 gives column 4.
                        if ((positionInRow == (getLastVisiblePosition() == getFirstVisiblePosition() ? 1 : getNumColumns()) || getLastVisiblePosition() == position)) {
                            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && groupChangeListener != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                                groupSwitchPending = true;
                                handled = groupChangeListener.onNextGroup();
                            }
                        }
                        // Left from the first column asks for the previous group. For example,
                        // position 8 in a 4-column grid gives column 1.
                        if (positionInRow == 1) {
                            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && groupChangeListener != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                                groupSwitchPending = true;
                                handled = groupChangeListener.onPrevGroup();
                            }
                        }

                        // A false result lets the GridView move the selection within the row as
                        // usual.
                        return handled;
                    }

                    else {
                        // A single column has no sideways moves, so in list mode every left/right
                        // down switches group.
                        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT && groupChangeListener != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                            groupSwitchPending = true;
                            return groupChangeListener.onNextGroup();
                        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && groupChangeListener != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                            groupSwitchPending = true;
                            return groupChangeListener.onPrevGroup();
                        }
                    }
                    // Key releases and all other keys fall through to the GridView.
                    return false;
                }
            });
        }
    }

    public void setOnDpadLeftLongPressListener(DpadLeftLongPressListener listener) {
        this.dpadLeftLongPressListener = listener;
    }

    public void setOnDpadRightLongPressListener(DpadRightLongPressListener listener) {
        this.dpadRightLongPressListener = listener;
    }


    public ChannelListView(Context context) {
        super(context);
        initListeners();
    }

    public ChannelListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners();
    }

    public ChannelListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initListeners();
    }

    /**
     * This only records the flag and does not change visibility.
     */
    public void setShown(boolean visibility) {
        shown = visibility;
    }



    /**
     * Returns exisiting view on screen if present, otherwise create a new view so that multiple views of the same item is not present on screen
     */
    public final View getViewAtPosition(int pos) {
        // Children exist only for positions from firstPosition to firstPosition + childCount - 1,
        // at index pos - firstPosition. Example: firstPosition 10 with 8 children covers 10..17,
        // so pos 12 returns child 2, while pos 20 gets a fresh adapter view built without a
        // recycled view.
        int firstPosition = getFirstVisiblePosition();
        int wantedChild = pos - firstPosition;
        int lastPosition = firstPosition + getChildCount() - 1;

        if (pos < firstPosition || pos > lastPosition)
            return getAdapter().getView(pos, null, this);
        else
            return getChildAt(wantedChild);
    }

    public int getViewMode() {
        return viewMode;
    }

    public final int getColumnNumber(int position) {
        // Example: with 3 columns, position 5 gives 5 % 3 + 1 = 3, the last column.
        int columnNumber = (position % getNumColumns()) + 1;
        return columnNumber;
    }




    @Override
    public void onTouchModeChanged(boolean isInTouchMode) {
        super.onTouchModeChanged(isInTouchMode);
        // The adapter must be a ChannelListAdapter, which is told whether the device is now in
        // touch or key mode.
        ChannelListAdapter adapter = (ChannelListAdapter) getAdapter();
        adapter.setTouchMode(isInTouchMode);
    }

    public void setOnActionAwareItemSelectedListener(ActionAwareItemSelectedListener listener) {
        actionAwareItemSelectedListener = listener;
        // This replaces any earlier OnItemSelectedListener with one that only records the selected
        // parent, id, position and view.
        setOnItemSelectedListener(new OnItemSelectedListener() {
            public final void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                selectedParent = parent;
                selectedId = id;
                selectedPosition = position;
                selectedView = view;
            }

            public final void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    public void setViewMode(int viewMode) {
        // An invalid mode throws before any state or preference changes.
        if (viewMode != MODE_GRID && viewMode != MODE_LIST) {
            throw new IllegalArgumentException("Supported modes are MODE_GRID and MODE_LIST");
        }

        // The column count is recomputed from the screen size on every call, even in list mode.
        if (DisplayHelper.isLargeScreen(getContext())) {
            gridColumnCount = 4;
        } else {
            gridColumnCount = 3;
        }


        this.viewMode = viewMode;
        boolean isGridMode = this.viewMode == MODE_GRID;
        try {
            // Stores whether grid mode is on, as a boolean under the key named by the string
            // resource. apply writes it asynchronously, and any failure is ignored.
            PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext())
                    .edit()
                    .putBoolean(getContext().getString(R.string.pref_viewModeGrid), isGridMode)
                    .apply();
        } catch (Exception ex) {

        }

        // Without a container, only viewMode and the preference change, and the column count stays
        // as it was.
        if (getContainer() != null) {
            if (this.viewMode == MODE_GRID) {
                try {
                    // Any exception from the cast or the refresh, including a null adapter, is
                    // ignored, so the layout change still happens.
                    ChannelListAdapter adapter = (ChannelListAdapter) getAdapter();
                    adapter.refreshLayout();
                } catch (Exception ex) {
                }
                // The existing layout params are edited in place to fill the parent's width.
                getContainer().getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
                setNumColumns(gridColumnCount);
                PlayerActivity.isRunning = false;
            } else {
	            PlayerActivity.isRunning = false;
                setNumColumns(1);

                try {
                    ChannelListAdapter adapter = (ChannelListAdapter) getAdapter();
                    // The static ChannelListAdapter.currentViewMode is restored from the adapter's
                    // saved mode, and views are redrawn only when the two differ.
                    if (adapter.savedViewMode != ChannelListAdapter.currentViewMode) {
                        ChannelListAdapter.currentViewMode = adapter.savedViewMode;
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                }

                // The dimension resource is converted to pixels and truncated to an int.
                int width = (int) getResources().getDimension(R.dimen.channel_vertical_grid_width);
                getContainer().getLayoutParams().width = width;
            }
        }
    }

    /**
     * This view registers itself as the real listener so it can filter by touch mode, and clears
     * it with a null listener. In key mode the DPAD_CENTER hold in dispatchKeyEvent produces long
     * clicks instead.
     */
    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        // The caller's listener is kept, and this view is registered with the GridView so
        // onItemLongClick can filter by mode.
        itemLongClickListener = listener;
        super.setOnItemLongClickListener(listener == null ? null : this);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // In key mode this returns false; long clicks there come from the DPAD_CENTER hold timing
        // in dispatchKeyEvent.
        if (this.isInTouchMode())
            return itemLongClickListener.onItemLongClick(parent, view, position, id);
        else return false;
    }

    /**
     * Without a container the grid itself is made visible. The adapter is refreshed with the
     * current touch mode before the 500 ms fade-in.
     */
    public final void showContainer() {
        // Only this branch sets shown, requests focus, notifies the visibility listener and
        // animates.
        if (container != null) {
            container.setVisibility(View.VISIBLE);
            requestFocus();
            shown = true;

            if (visibilityListener != null) {
                visibilityListener.onVisibilityChanged(true);
            }

            if (getAdapter() != null) {
                ((ChannelListAdapter) getAdapter()).setTouchMode(this.isInTouchMode());
                ((ChannelListAdapter) getAdapter()).notifyDataSetChanged();
            }

            // The container fades from transparent to opaque over 500 ms, slowing toward the end.
            Animation anim = new AlphaAnimation(0.0f, 1.0f);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(500);
            container.startAnimation(anim);
        } else {
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * With a container, only that view's own visibility flag is checked. Without one, isShown also
     * requires every ancestor to be visible.
     */
    public final boolean isContainerVisible() {
        if (container != null) {
            return container.getVisibility() == View.VISIBLE;
        } else {
            return isShown();
        }
    }

    public void setOnUnhandledKeyListener(UnhandledKeyListener listener) {
        unhandledKeyListener = listener;
    }

    public void setOnRequestGroupChangeListener(GroupChangeListener listener) {
        groupChangeListener = listener;
    }

    public void setGridViewVisibilityChangeListener(VisibilityListener listener) {
        visibilityListener = listener;
    }

    public final void selectItem(final int position) {
        setItemChecked(position, true);
        // The item is checked first, so in single choice mode it becomes the only checked item,
        // and then it is selected.
        setSelection(position);

        if (isInTouchMode()) {
            try {

                // The second setSelection runs after work already queued on the calling thread's
                // Looper. Without a Looper the Handler constructor throws, and the exception is
                // swallowed.
                new Handler().post(new Runnable() {
                    public final void run() {

                        setSelection(position);

                    }
                });

            } catch (java.lang.Exception e) {
            }
        }
    }

    public View getContainer() {
        return container;
    }

    public void setContainer(View container) {
        this.container = container;
    }

    /**
     * Any argument may be null. The buttons request a group change and ignore the listener's
     * return value.
     */
    public void setGroupControls(ImageButton nextGroupButton, ImageButton prevGroupButton, TextView groupNameView) {
        this.nextGroupButton = nextGroupButton;
        this.prevGroupButton = prevGroupButton;
        this.groupNameView = groupNameView;

        if (this.nextGroupButton != null) {
            this.nextGroupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (groupChangeListener != null) {
                        groupSwitchPending = true;
                        groupChangeListener.onNextGroup();
                    }
                }
            });
        }

        if (this.prevGroupButton != null) {
            this.prevGroupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (groupChangeListener != null) {
                        groupSwitchPending = true;
                        groupChangeListener.onPrevGroup();
                    }
                }
            });
        }
    }

    /**
     * GONE removes the view from layout. The pending group switch is cleared, and no animation
     * runs.
     */
    public final void hideContainer() {
        shown = false;
        groupSwitchPending = false;
        if (container != null) {
            container.setVisibility(View.GONE);

            if (visibilityListener != null) {
                visibilityListener.onVisibilityChanged(false);
            }
        } else {
            setVisibility(View.GONE);

            if (visibilityListener != null) {
                visibilityListener.onVisibilityChanged(false);
            }
        }
    }

    /**
     * The three stages short-circuit: each runs only if the earlier ones returned false, and the
     * unhandled-key listener's answer becomes the result.
     */
    private boolean handleKeyEvent(KeyEvent evt) {
        // Handle key events locally
        return (keyInterceptListener != null && keyInterceptListener.onKeyIntercept(evt)) ||
                super.dispatchKeyEvent(evt) ||
                (unhandledKeyListener != null && unhandledKeyListener.onUnhandledKey());
    }

    /**
     * Enabling this makes left/right presses wait for release or for the hold threshold, so the
     * grid no longer moves on each down.
     */
    public void setEnableDpadLongPressListeners(boolean enable) {
        dpadLongPressEnabled = enable;
    }

    // Key state used to tell repeated presses from a long press (hold and release)
    private int lastAction = -1;
    /**
     * Public so that outside code can read whether the latest event was an auto-repeat.
     */
    public boolean keyNotRepeat = true;
    private long keyDownTime = 0;
    private boolean longPressFired = false;
    private boolean scrolledDuringKey = false;
    private int lastScrollFirstItem = -1;
    @Override
    public boolean dispatchKeyEvent(final KeyEvent evt) {
        int action = evt.getAction();
        int keyCode = evt.getKeyCode();

        // Recomputed for every event, so ACTION_UP and ACTION_MULTIPLE both count as not down.
        keyDown = action == KeyEvent.ACTION_DOWN;

        // keyNotRepeat = true if this key is not a repeat
        if (keyDown && lastAction == KeyEvent.ACTION_DOWN) {
            keyNotRepeat = false;
        } else {
            keyNotRepeat = true;
        }
        lastAction = action;

        if (!keyDown) {
            // Key released, reset for next press
            scrolledDuringKey = false;
        }

        // Left/right with a listener go only through handleDpadEvent. A null result means the hold
        // passed the threshold, and the listener's return value is used.
        if (dpadLongPressEnabled) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && dpadRightLongPressListener != null) {
                Boolean result = handleDpadEvent(KeyEvent.KEYCODE_DPAD_RIGHT, evt);
                if (result == null) {
                    return dpadRightLongPressListener.onDpadRightLongPress();
                }
                return result;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && dpadLeftLongPressListener != null) {
                Boolean result = handleDpadEvent(KeyEvent.KEYCODE_DPAD_LEFT, evt);
                if (result == null) {
                    return dpadLeftLongPressListener.onDpadLeftLongPress();
                }
                return result;
            }
        }

        boolean handled;
        // The first down stamps keyDownTime, and repeats keep that stamp. The long press fires on
        // the first repeat more than 650 ms later and clears the stamp, so holding on fires again.
        // Example: with repeats every 50 ms from 0, it fires at 700, restamps at 750 and fires
        // again at 1450.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            handled = false;
            if (action == KeyEvent.ACTION_DOWN) {
                if (keyDownTime == 0) {
                    keyDownTime = System.currentTimeMillis();
                }
                if (System.currentTimeMillis() - keyDownTime > KEY_LONG_PRESS_DELAY) {
                    longPressFired = true;
                    keyDownTime = 0;
                    // The long click is reported with a null parent and id 0, and a null view when
                    // nothing is selected. Receivers must rely on the view and position only.
                    return itemLongClickListener != null ?
                            itemLongClickListener.onItemLongClick(null,
                                    getSelectedItemPosition() == INVALID_POSITION ? null
                                            : getViewAtPosition(getSelectedItemPosition()),
                                    getSelectedItemPosition(), 0) : handleKeyEvent(evt);
                }
            }
            // After a long press the release is consumed, so the GridView does not also treat it
            // as a click. Otherwise the state is reset and the release passes on.
            if (action == KeyEvent.ACTION_UP) {
                if (longPressFired) {
                    handled = true;
                    resetKeyState();
                    return handled;
                }
                resetKeyState();
            }
            // Downs below the threshold also reach the GridView, so a normal press behaves as
            // usual.
            handled = handleKeyEvent(evt);
        } else {
            handled = handleKeyEvent(evt);
        }

        return handled;

    }

    /**
     * Returns null when a hold crosses the threshold and true for earlier downs, which are
     * swallowed. On release it returns true after a long press; otherwise it replays one synthetic
     * down, so a short press acts only once, on release, however many repeats came before.
     */
    private Boolean handleDpadEvent(int keyCode, KeyEvent evt) {
        Boolean result;
        boolean handled;
        int action = evt.getAction();
        if (action == KeyEvent.ACTION_DOWN) {
            if (keyDownTime == 0) {
                keyDownTime = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - keyDownTime > KEY_LONG_PRESS_DELAY) {
                longPressFired = true;
                keyDownTime = 0;
                return null;
            }
        }

        if (action == KeyEvent.ACTION_UP) {
            if (longPressFired) {
                handled = true;
                resetKeyState();
            } else {
                resetKeyState();
                // The replayed event carries only the action and key code, with no timestamps or
                // repeat count. The real release is not passed on.
                KeyEvent syntheticEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
                handled = handleKeyEvent(syntheticEvent);
            }
            result = handled;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * The center and left/right paths share these fields, so releasing one key also clears the
     * other's timing.
     */
    private void resetKeyState() {
        keyDownTime = 0;
        longPressFired = false;
    }

    public void setOnKeyInterceptListener(KeyInterceptListener listener) {
        keyInterceptListener = listener;
    }

    /**
     * Returning true ends handleKeyEvent before the GridView sees the event.
     */
    public interface KeyInterceptListener {
        boolean onKeyIntercept(KeyEvent event);
    }

    /**
     * Called only when both the intercept and the GridView returned false. Its return value
     * becomes the dispatch result.
     */
    public interface UnhandledKeyListener {
        boolean onUnhandledKey();
    }

    public interface GroupChangeListener {
        // Should return true if the event is handled
        boolean onNextGroup();

        boolean onPrevGroup();
    }

    /**
     * Called with true from showContainer only when a container is set, and with false from
     * hideContainer in both cases.
     */
    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    public interface ActionAwareItemSelectedListener {
    }

    /**
     * The return value is dispatchKeyEvent's result for the down that crossed the hold threshold.
     */
    public interface DpadLeftLongPressListener {
        boolean onDpadLeftLongPress();
    }

    public interface DpadRightLongPressListener {
        boolean onDpadRightLongPress();
    }

    /**
     * The name is compared exactly and case-sensitively to pick the style. Nothing happens without
     * a name view.
     */
    public void setGroupName(String name) {
        if (groupNameView != null) {
            groupNameView.setText(name);
            if (name.equals("Favorites")) {
                DisplayHelper.applyFavoritesStyle(getContext(), groupNameView);
            } else {
                DisplayHelper.applyDefaultStyle(getContext(), groupNameView);
            }
        }
    }

    public void setHasNextGroup(boolean hasNext) {
        if (nextGroupButton != null) {
            // INVISIBLE keeps the button's space, so the group name does not shift.
            nextGroupButton.setVisibility(hasNext ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setHasPrevGroup(boolean hasPrev) {
        if (prevGroupButton != null) {
            prevGroupButton.setVisibility(hasPrev ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
