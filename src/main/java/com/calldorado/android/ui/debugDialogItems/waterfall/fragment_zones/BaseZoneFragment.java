/*
 * Gives its subclasses a fixed way to build the view: onCreateView inflates the subclass's layout
 * and hands the view to setupViews before returning it.
 */
package com.calldorado.android.ui.debugDialogItems.waterfall.fragment_zones;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseZoneFragment extends Fragment {

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Passing false attaches nothing to the container, since the fragment manager does that
		// itself.
		View view = inflater.inflate(getLayoutId(), container, false);
		setupViews(view);
		return view;
	}

	protected abstract int getLayoutId();

	protected abstract View setupViews(View view);
}
