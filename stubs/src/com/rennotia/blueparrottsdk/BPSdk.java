/*
 * Stand-in for the headset SDK's entry point (a device SDK that can't be had): it keeps the customer
 * UUID and hands out one headset object per process.
 */
package com.rennotia.blueparrottsdk;

import android.content.Context;

public class BPSdk {
    private static String sCustomerUUID;
    private static BPHeadset sHeadset;

    public static void setCustomerUUID(String uuid) {
        sCustomerUUID = uuid;
    }

    public static synchronized BPHeadset getBPHeadset(Context context) {
        if (sHeadset == null) {
            sHeadset = new BPHeadset(context.getApplicationContext(), sCustomerUUID);
        }
        return sHeadset;
    }
}
