package com.calldorado.android.ad.interstitial;

import android.content.Context;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.Targeting;
import com.calldorado.android.ad.AdManager;
import com.calldorado.android.ad.interfaces.AdLoadedCallback;
import com.calldorado.data.AdProfile;

/**
 * Base for one provider's interstitial; the loader creates it through a factory, sets callbacks,
 * then calls initialize.
 */
public abstract class AbstractInterstitial
{

	private static final String TAG = "Bb7";

	// Context
	protected Context context;
	// Resolved when the object is created, before any context has been assigned
	protected CalldoradoApplication application = CalldoradoApplication.getInstance(context);
	/**
	 * Also fixed at construction time, so it reflects the application obtained above, not any
	 * later context.
	 */
	protected ClientConfig clientConfig = application.getClientConfig();

	// Provider related
	protected AdProfile adProfile;
	protected AdManager adManager;

	// Current status
	protected boolean shown = false;

	protected AdLoadedCallback adCallback;
	protected Targeting callback;
	protected InterstitialListener listener;

	/**
	 * Initializes the Interstitial
	 *
	 * @param context
	 */
	public abstract void initialize(Context context);

	// Called by the loader when it is destroyed
	public abstract void load();

	/**
	 * Show this Interstitial
	 */
	public abstract boolean show();

	// is the Interstitial expired?
	public abstract boolean isExpired();

	final public void setCallback(Targeting callback)
	{
		this.callback = callback;
	}

	final public void setListener(InterstitialListener listener)
	{
		this.listener = listener;
	}

	final public boolean isShown()
	{
		return shown;
	}
}
