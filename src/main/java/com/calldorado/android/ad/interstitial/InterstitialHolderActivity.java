/*
 * Shows the preloaded interstitial for the zone named in the launching intent, then closes itself
 * once the ad is gone. It looks up the zone's loader through the controller and attaches a
 * listener, so closing the ad destroys the loader, removes it from the list and finishes the
 * activity. It finishes at once if there is no zone or no loader, or if show fails.
 */
package com.calldorado.android.ad.interstitial;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calldorado.android.DebugLog;

/**
 * Simple Activity to show Interstitial than finishes
 */
public class InterstitialHolderActivity extends Activity
{

	private static final String TAG = "InterstitialHolderActivity";

	private boolean fromSettings;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String zone = getIntent().getStringExtra("INTERSTITIAL_ZONE");
		// This flag is read only for logging here.
		fromSettings = getIntent().getBooleanExtra("FROM_SETTINGS", false);

		//Then show interstitial
		DebugLog.d(TAG, "zone=" + zone);
		DebugLog.d(TAG, "fromSettings=" + fromSettings);

		if (zone != null)
		{
			final InterstitialList list = InterstitialController.getInstance(this).getInterstitials();
			if (list != null && list.findByZone(zone) != null)
			{
				final InterstitialLoader interstitialSerialLoader = list.findByZone(zone);

				// Check if null
				if (interstitialSerialLoader != null)
				{
					// The listener reaches only the interstitial the loader holds right now, so it
					// has to be set before show is called.
					interstitialSerialLoader.setListener(new InterstitialListener()
					{
						@Override
						public void onShown()
						{

						}

						@Override
						public void onFailed(int errorcode)
						{

						}

						@Override
						public void onClosed()
						{
							DebugLog.d(TAG, "Finishing Interstitial holder activity. " +
									"Rearranging = " + fromSettings);
							interstitialSerialLoader.destroy();
							list.remove(interstitialSerialLoader);
							finish();
						}
					});
					if (!interstitialSerialLoader.show())
					{
						finish();
					}
				} else
				{
					DebugLog.e(TAG,
						"InterstitialSerialLoader is null. Finishing activity");
					finish();
				}
			} else
			{
				DebugLog.e(TAG,
					"Interstitial lists zone empty or null. Finishing activity");
				finish();
			}
		} else
		{
			DebugLog.e(TAG, "Zone is null, finishing...");
			finish();
		}

		// The content view is still set after an early finish. A tap anywhere on this full-screen
		// layout also finishes the activity.
		FrameLayout frameLayout = new FrameLayout(this);
		frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		frameLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		setContentView(frameLayout);
	}
}
