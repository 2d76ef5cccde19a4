/*
 * Base for a chain of intent handlers: each subclass's dispatch either handles an intent itself or
 * passes it to the handler linked through setNextHandler, so the order of linking is the order of
 * checks. The constructor stores the context, gets the application singleton and compares this
 * instance's creation time with the config's last reset time to set isEnabled. The protected
 * helpers hand work to IntentUtil with this handler's context; forwardIntent also sends
 * currentIntent, so that field should be set first.
 */
package com.calldorado.android.actionreceiver.chain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.callerid.ResultCache;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.util.IntentUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractIntentHandler
{
	/**
	 * Implementations pass intents they do not take to nextHandler, or the chain stops at them.
	 */
	public abstract void dispatch( Intent intent );
	
	public final void setNextHandler( AbstractIntentHandler handler )
	{
		this.nextHandler = handler;
	}

	
	protected final Bundle loadBundle( String key )
	{
		return IntentUtil.loadBundle( this.context, key );
	}
	
	protected final void logMessage( String msg )
	{
		IntentUtil.logMessage( this.context, msg );
	}
	
	protected final void forwardIntent()
	{
		IntentUtil.forwardIntent( this.context, this.currentIntent, this.isEnabled );
	}
	
	protected final void clearState()
	{
		IntentUtil.clearState( this.context );
	}
	
	protected Context context;
	
	protected AbstractIntentHandler nextHandler;

	protected Intent currentIntent;

	/**
	 * Static, so one flag and one lock are shared by every handler in the process.
	 */
	public static volatile boolean sSdkInitialized = false;

	public static final ReentrantLock lock = new ReentrantLock();

	protected boolean isEnabled;

	/**
	 * Field initializers run before the constructor body, so the comparison below already sees
	 * this value.
	 */
	protected final Date creationTime = Calendar.getInstance( TimeZone.getDefault() ).getTime();

	protected final Date lastResetTime;

	protected CalldoradoApplication application;
	
	private static final String TAG = "xjX";
	
	protected static final ResultCache resultCache = new ResultCache();
	
	public AbstractIntentHandler( Context context )
	{
		super();

		this.context = context;
		this.application = CalldoradoApplication.getInstance( this.context.getApplicationContext() );

		final ClientConfig clientConfig = this.application.getClientConfig();
		// A new Date built from the millis, so later changes to the config's Date object do not
		// reach this handler.
		this.lastResetTime = new Date( clientConfig.getLastResetTime().getTime() );
		
		// Handlers only act on intents once the creation time is past the configured reset time
		this.isEnabled = this.creationTime.after( this.lastResetTime );
	}
}
