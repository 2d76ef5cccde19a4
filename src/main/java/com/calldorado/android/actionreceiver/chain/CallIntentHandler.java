/*
 * Chain link that answers the MAKE_CALL action by opening the dialer with the intent's "phone"
 * extra; other actions, and every intent while disabled, go to the next handler.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calldorado.android.DebugLog;

public class CallIntentHandler extends AbstractIntentHandler
{
	private static final String TAG = "six";

	public CallIntentHandler( Context context )
	{
		super( context );
	}
	
	@Override
	public final void dispatch( Intent intent )
	{
		// A MAKE_CALL intent that arrives while disabled takes the else branch and moves down the
		// chain.
		if ( intent.getAction().equals( "com.calldorado.android.intent.MAKE_CALL" ) && this.isEnabled )
		{
			DebugLog.logDebug( TAG, " processing intent ..." );
			this.currentIntent = intent;
		
			String phoneNumber = this.currentIntent.getStringExtra( "phone" );
			// Without the extra nothing happens, and the intent is not passed on either.
			if( phoneNumber != null )
			{
				DebugLog.logDebug( TAG, "tel:" + phoneNumber );
			
				Intent callIntent = new Intent( Intent.ACTION_DIAL );
				// For phone "5551234" the data is tel:5551234; ACTION_DIAL only fills in the
				// dialer and does not place the call.
				callIntent.setData( Uri.parse( "tel:" + phoneNumber ) );
		
				// Required to start an activity from outside an Activity context
				callIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
				
				this.context.startActivity( callIntent );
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
