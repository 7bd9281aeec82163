/*
 * Broadcast receiver that only logs the intent's TEST_VAL double extra, which reads as 1 when the
 * extra is absent; it starts no wakeful service.
 */
package pl.com.valrerio.ashley;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class AlarmReceiver extends WakefulBroadcastReceiver {

    private static final String DEBUG_TAG = "AlarmReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        double test = intent.getDoubleExtra("TEST_VAL", 1);
        Log.d(DEBUG_TAG, "onReceive. TEST_VAL=" + test);
    }
}
