package com.pritavex.sdk.framework;

/**
 * The current state of the battery on a reported device.
 * 
 */
enum BatteryState
{
    /**
     * The codes do not follow declaration order: Charging is 4 and Discharging is 2.
     */
    TUDeviceBatteryStateUnknown(1), TUDeviceBatteryStateCharging(4), TUDeviceBatteryStateDischarging(2), TUDeviceBatteryStateNotCharging(3),
    /**
     * 5. The device is fully charged.
     */
    TUDeviceBatteryStateFull(5);

    /**
     * The numeric code is what getCode reports, not the ordinal.
     */
    private int in;

    private BatteryState(int s){
        this.in = s;
    }

    protected final int getCode(){
        return in;
    }
}
