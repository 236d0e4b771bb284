package dailyweather.forecast.weatherlive.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Tells the lock screen about calls: while a call rings or is on, the lock screen is hidden and not
 * shown again until the line is idle.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            ServiceLockScreen.setCallActive(true);
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            ServiceLockScreen.setCallActive(false);
        }
    }
}
