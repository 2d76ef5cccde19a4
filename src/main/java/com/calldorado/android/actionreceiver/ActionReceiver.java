package com.calldorado.android.actionreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calldorado.android.DebugLog;
import com.calldorado.android.actionreceiver.chain.AbstractIntentHandler;
import com.calldorado.android.actionreceiver.chain.BannerStateHandler;
import com.calldorado.android.actionreceiver.chain.CallIntentHandler;
import com.calldorado.android.actionreceiver.chain.CommReplyReceiver;
import com.calldorado.android.actionreceiver.chain.CustomIconHandler;
import com.calldorado.android.actionreceiver.chain.HeartbeatHandler;
import com.calldorado.android.actionreceiver.chain.InitReceiverHandler;
import com.calldorado.android.actionreceiver.chain.PackageRemovedHandler;
import com.calldorado.android.actionreceiver.chain.PackageReplacedHandler;
import com.calldorado.android.actionreceiver.chain.PhoneStateHandler;
import com.calldorado.android.actionreceiver.chain.PremiumUpdateHandler;
import com.calldorado.android.actionreceiver.chain.RatingRequestHandler;
import com.calldorado.android.actionreceiver.chain.ReEngagementHandler;
import com.calldorado.android.actionreceiver.chain.SearchHandler;
import com.calldorado.android.actionreceiver.chain.SettingsIntentHandler;
import com.calldorado.android.actionreceiver.chain.SpamRequestHandler;
import com.calldorado.android.actionreceiver.chain.TargetingHandler;
import com.calldorado.android.actionreceiver.chain.TriggerSendHandler;
import com.calldorado.android.actionreceiver.chain.WicPositionHandler;

/**
 * The SDK's broadcast receiver: builds the chain of intent handlers and hands each intent to its
 * head. PhoneStateHandler, the chain's entry, comes first (it also takes the MAKE_CALL an SMS from
 * the WIC sends), CallIntentHandler after it; each handler passes what it does not take on.
 */
public class ActionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || intent.getAction() == null) {
			return;
		}
		DebugLog.d("ActionReceiver", "received " + intent.getAction());
		buildChain(context).dispatch(intent);
	}

	static AbstractIntentHandler buildChain(Context context) {
		AbstractIntentHandler[] handlers = {
				new PhoneStateHandler(context),
				new CallIntentHandler(context),
				new CommReplyReceiver(context),
				new InitReceiverHandler(context),
				new SearchHandler(context),
				new SettingsIntentHandler(context),
				new HeartbeatHandler(context),
				new TriggerSendHandler(context),
				new RatingRequestHandler(context),
				new SpamRequestHandler(context),
				new TargetingHandler(context),
				new BannerStateHandler(context),
				new PremiumUpdateHandler(context),
				new WicPositionHandler(context),
				new CustomIconHandler(context),
				new ReEngagementHandler(context),
				new PackageReplacedHandler(context),
				new PackageRemovedHandler(context)};
		for (int i = 0; i < handlers.length - 1; i++) {
			handlers[i].setNextHandler(handlers[i + 1]);
		}
		return handlers[0];
	}
}
