/*
 * Base for debug pages: each subclass supplies a page name, an optional layout resource and a view
 * builder, and can use the shared divider.
 */
package com.calldorado.android.ui.debugDialogItems.debugFragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calldorado.android.ui.debugDialogItems.DebugActivity;

public abstract class BaseDebugFragment extends Fragment
{
	protected final int layoutResId = -1;

	public abstract String getPageName();

	protected abstract int getLayoutResId();

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View root = null;
		// -1 means no layout resource, so the subclass builds the whole view and createView's
		// return value becomes the root.
		if (getLayoutResId() == -1)
		{
			root = createView(null);
		}
		else
		{
			root = inflater.inflate(getLayoutResId(), container, false);
			// Here the inflated view is the root and createView only fills it, so its return value
			// is ignored.
			createView(root);
		}
		return root;
	}

	protected abstract View createView(View root);

	public abstract void onLayoutReady();

	protected final View createDivider()
	{
		// The host must be a DebugActivity or this cast throws; with no attached activity the
		// method returns null instead of a view.
		DebugActivity activity = (DebugActivity) getActivity();
		if (activity == null)
		{
			return null;
		}

		View divider = new View(activity);
		LinearLayout.MarginLayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
		dividerParams.setMargins(0, 50, 0, 50);
		divider.setLayoutParams(dividerParams);
		divider.setBackgroundColor(Color.BLACK);

		return divider;
	}

}
