/*
 * Network callback that AdLoadingJobService registers when network debug is on; it logs each
 * default-network event. onAvailable, onLost and onUnavailable also build a NetworkModel from a
 * random id, the event name, the current network type and speed, and the time, add it to the
 * service's adHistory and save the list. Capability and link changes are only logged. The list
 * lives in the service's field, so the service and this callback share one history.
 */
package com.calldorado.android.ad;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.callerid.NetworkModel;

import com.calldorado.android.DebugLog;
import com.calldorado.android.ui.debugDialogItems.AdvertisingIdTask;
import com.calldorado.util.ViewUtils;

import java.util.UUID;

final class ConnectivityCallback extends ConnectivityManager.NetworkCallback {
    /**
     * Used as the Context for network queries and to reach the service's history list.
     */
    final AdLoadingJobService service;

    ConnectivityCallback(AdLoadingJobService service) {
        this.service = service;
    }

    @Override
    public final void onAvailable(Network network) {
        super.onAvailable(network);

        DebugLog.logInfo(AdLoadingJobService.TAG, "onAvailable network info = " + network.toString());

        // Builds text such as "WIFI Speed:1000Kbps" when the type is WIFI and the speed is 1000;
        // there is no space before Kbps.
        String speed = ViewUtils.getNetworkType(service) + " Speed:" +
                ViewUtils.getNetworkSpeed(service) + "Kbps";

        // A fresh UUID for each event keeps entries apart even when their timestamps are equal.
        NetworkModel nModel = new NetworkModel(UUID.randomUUID().toString(),
                "onAvailable", speed, null, System.currentTimeMillis());

        // Loads the saved list if the history is still null, so the add below has a list to append
        // to.
        if (service.adHistory == null) {
            service.adHistory = AdvertisingIdTask.loadNetworkList(service);
        }

        service.adHistory.add(nModel);
        // The whole list, not just the new entry, is passed to every save.
        AdvertisingIdTask.saveNetworkList(service, service.adHistory);
    }

    @Override
    public final void onLosing(Network network, int maxMsToLive) {
        // maxMsToLive is how long the network is expected to last; this event is logged but not
        // added to the history.
        super.onLosing(network, maxMsToLive);

        DebugLog.logInfo(AdLoadingJobService.TAG, "onLosing network info = " + network.toString()
                + "\nmaxMsToLive=" + maxMsToLive);
    }

    @Override
    public final void onLost(Network network) {
        super.onLost(network);

        DebugLog.logInfo(AdLoadingJobService.TAG, "onLost network info = " + network.toString());

        String speed = ViewUtils.getNetworkType(service) + " Speed:" +
                ViewUtils.getNetworkSpeed(service) + "Kbps";

        NetworkModel nModel = new NetworkModel(UUID.randomUUID().toString(),
                "onLost", speed, null, System.currentTimeMillis());


        if (service.adHistory == null) {
            service.adHistory = AdvertisingIdTask.loadNetworkList(service);
        }

        service.adHistory.add(nModel);
        AdvertisingIdTask.saveNetworkList(service, service.adHistory);
    }

    @Override
    public final void onUnavailable() {
        // onUnavailable gets no Network, so in the history only the event name marks it.
        super.onUnavailable();

        DebugLog.logInfo(AdLoadingJobService.TAG, "onUnavailable");

        String speed = ViewUtils.getNetworkType(service) + " Speed:" +
                ViewUtils.getNetworkSpeed(service) + "Kbps";

        NetworkModel nModel = new NetworkModel(UUID.randomUUID().toString(),
                "onUnavailable", speed, null, System.currentTimeMillis());

        if (service.adHistory == null) {
            service.adHistory = AdvertisingIdTask.loadNetworkList(service);
        }

        service.adHistory.add(nModel);
        AdvertisingIdTask.saveNetworkList(service, service.adHistory);
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        // Capability changes can fire often; they are only logged and not added to the history.
        super.onCapabilitiesChanged(network, networkCapabilities);

        DebugLog.logInfo(AdLoadingJobService.TAG, "onCapabilitiesChanged network info = " + network.toString()
                + "\nnetworkCapabilities=" + networkCapabilities.toString());
    }

    @Override
    public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        super.onLinkPropertiesChanged(network, linkProperties);

        DebugLog.logInfo(AdLoadingJobService.TAG, "onLinkPropertiesChanged network info = " + network.toString()
                + "\nlinkProperties=" + linkProperties.toString());
    }
}
