/*
 * Passes an alarm broadcast on to CGame.handleAlarm, but only while CGame option 7 is enabled.
 */
package com.tencent.qqxlzhangqu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver
{

    public AlarmReceiver()
    {
    }

    public void onReceive(Context context, Intent intent)
    {
        if(CGame.isOptionEnabled(7))
            CGame.handleAlarm();
    }
}
