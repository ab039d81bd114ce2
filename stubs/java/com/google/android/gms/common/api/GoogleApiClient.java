// Stand-in for Google Play services' GoogleApiClient: always connects, once the main looper runs (then onConnected), and keeps its Context.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.ConnectionResult;
import java.util.ArrayList;
import java.util.List;

public final class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) { this.context = context; }

        /**
         * The API is ignored in this stub, unlike Play services, where a client can only use the
         * APIs added to it here.
         */
        public Builder addApi(Api<?> api) { return this; }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) { callbacks.add(listener); return this; }

        // Never called: the stand-in always connects.
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { return this; }

        public GoogleApiClient build() { return new GoogleApiClient(context, callbacks); }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable notifyConnected;
    private boolean connected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = new ArrayList<>(callbacks);
        notifyConnected = () -> {
            connected = true;
            for (ConnectionCallbacks c : this.callbacks) c.onConnected(null);
        };
    }

    public Context getContext() { return context; }

    public void connect() {
        if (connected || handler.hasCallbacks(notifyConnected)) return;
        handler.post(notifyConnected);
    }

    public void disconnect() {
        connected = false;
        handler.removeCallbacks(notifyConnected);
    }

    public boolean isConnected() { return connected; }
}
