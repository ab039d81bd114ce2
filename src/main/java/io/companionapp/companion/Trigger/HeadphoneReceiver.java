/*
 * Starts Home with a "ping" extra when the broadcast it receives reports a "state" of 0. The
 * registered flag is only stored here for callers to track their own registration.
 */
package io.companionapp.companion.Trigger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.companionapp.companion.Home;

public class HeadphoneReceiver extends BroadcastReceiver {

    private Context context;

    private boolean registeredStatus;

    public HeadphoneReceiver(Context context) {
        this.context = context;

        registeredStatus = false;
    }

    public boolean isRegistered() {
        return registeredStatus;
    }

    public void setRegistered(boolean status) {
        registeredStatus = status;
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        // A missing "state" extra defaults to 1, so only an explicit 0 triggers.
        int state = intent.getIntExtra("state", 1);

        if (state == 0) {
            // The constructor's context is used, not the one passed to onReceive, so NEW_TASK is
            // needed to start an activity from it.
            Intent i = new Intent(this.context, Home.class);
            i.putExtra("areYouOk", "ping").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(i);
        }
    }
}
