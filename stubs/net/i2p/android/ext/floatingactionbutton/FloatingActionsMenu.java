package net.i2p.android.ext.floatingactionbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the i2p floating action menu (net.i2p.android.ext:floatingactionbutton, not
 * served): a column of the action buttons it holds above its own toggle button; the toggle
 * shows (expands) or hides (collapses) the actions and tells the update listener.
 */
public class FloatingActionsMenu extends LinearLayout {

    public interface OnFloatingActionsMenuUpdateListener {
        void onMenuExpanded();

        void onMenuCollapsed();
    }

    private boolean expanded;
    private OnFloatingActionsMenuUpdateListener listener;
    private FloatingActionButton toggle;

    public FloatingActionsMenu(Context context) {
        this(context, null);
    }

    /**
     * Unlike the library, fab_ attributes such as the expand direction are not read.
     */
    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        toggle = new FloatingActionButton(getContext());
        toggle.setContentDescription("+");
        toggle.setImageResource(android.R.drawable.ic_input_add);
        toggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        addView(toggle);
        showActions(false);
    }

    private void showActions(boolean show) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != toggle) {
                child.setVisibility(show ? VISIBLE : GONE);
            }
        }
    }

    public void setOnFloatingActionsMenuUpdateListener(OnFloatingActionsMenuUpdateListener l) {
        listener = l;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Actions appear and vanish at once, without the library's animation.
     */
    public void expand() {
        if (!expanded) {
            expanded = true;
            showActions(true);
            if (listener != null) {
                listener.onMenuExpanded();
            }
        }
    }

    public void collapse() {
        if (expanded) {
            expanded = false;
            showActions(false);
            if (listener != null) {
                listener.onMenuCollapsed();
            }
        }
    }

    public void toggle() {
        if (expanded) {
            collapse();
        } else {
            expand();
        }
    }
}
