package app.callerid;

import com.calldorado.android.ad.AdBufferItem;

/**
 * Interface for notifying listeners of the presence of an ad
 */
public interface AdListener2 {

    /**
     * Called with the ad item that has become available.
     */
    void onAdReceived(AdBufferItem adBufferItem);
}
