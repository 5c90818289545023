// Stand-in for Google Play services GoogleApiClient: connects at once (callback posted on the main
// looper) and serves the fused location API from the platform LocationManager's GPS provider.
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(com.google.android.gms.common.ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private ConnectionCallbacks callbacks;

        public Builder(Context context) { this.context = context; }
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) { this.callbacks = callbacks; return this; }
        /** Never called back: connecting cannot fail here. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) { return this; }
        /**
         * The API is ignored, so every built client behaves the same.
         */
        public Builder addApi(Api api) { return this; }
        public GoogleApiClient build() { return new GoogleApiClient(context, callbacks); }
    }

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final Map<com.google.android.gms.location.LocationListener, LocationListener> forwarders = new HashMap<>();
    private boolean connected;

    GoogleApiClient(Context context, ConnectionCallbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public void connect() {
        if (connected) return;
        connected = true;
        if (callbacks != null) new Handler(Looper.getMainLooper()).post(() -> callbacks.onConnected(null));
    }

    /** Also ends the fused location updates. */
    public void disconnect() {
        connected = false;
        for (LocationListener forwarder : forwarders.values()) locationManager().removeUpdates(forwarder);
        forwarders.clear();
    }

    public boolean isConnected() { return connected; }

    /** FusedLocationApi.requestLocationUpdates: the same listener again replaces its request. */
    public void requestLocationUpdates(long intervalMillis, com.google.android.gms.location.LocationListener listener) {
        LocationListener forwarder = forwarders.computeIfAbsent(listener, l -> l::onLocationChanged);
        // Updates come only from the platform GPS provider, with a 0 m minimum distance. The real
        // fused API takes a LocationRequest and blends several sources.
        locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMillis, 0F,
                forwarder, Looper.getMainLooper());
    }

    /** FusedLocationApi.getLastLocation */
    public Location getLastLocation() {
        // Returns only the GPS provider's last known fix.
        return locationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
