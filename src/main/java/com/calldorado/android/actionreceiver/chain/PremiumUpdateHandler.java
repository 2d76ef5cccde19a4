/*
 * Chain link that starts GoogleSyncService on the PREMIUMUPDATE action; other actions, and every
 * intent while disabled, go to the next handler.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;

import com.calldorado.android.DebugLog;
import com.calldorado.android.GoogleSyncService;

public class PremiumUpdateHandler extends AbstractIntentHandler
{
	private static final String TAG = "vgq";

	public PremiumUpdateHandler( Context context )
	{
		super( context );
	}
	
	@Override
	public final void dispatch( Intent intent )
	{
		if ( intent.getAction().equals( "com.calldorado.android.intent.PREMIUMUPDATE" ) && this.isEnabled )
		{
			DebugLog.logDebug( TAG, " processing intent ..." );
			this.currentIntent = intent;
		
			this.currentIntent.getExtras();
			
			final Intent googleSyncIntent =	new Intent( this.context,
				GoogleSyncService.class );
			// Start failures are printed and kept inside dispatch, and the intent is not passed
			// on.
			try
			{
				this.context.startService( googleSyncIntent );
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}
		else
		{
			if ( this.nextHandler != null )
			{
				this.nextHandler.dispatch( intent );
			}
		}
		
		return;
	}
}
