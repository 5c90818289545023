// Stand-in for Google Play services GoogleApiClient (shortened name common.api.f): connects at
// once (callback posted on the main looper) and serves the fused location API from the platform
// LocationManager's GPS provider.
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
    /** ConnectionCallbacks (shortened names f.b and f.b_2). */
    public interface b_2 {
        /** onConnected */
        void e(android.os.Bundle connectionHint);
        /** onConnectionSuspended */
        void a(int cause);
    }

    /** OnConnectionFailedListener */
    public interface c {
        void h(b.a.a.a.b.a_2 result);
    }

    public static class Builder {
        private final Context context;
        private b_2 callbacks;

        public Builder(Context context) { this.context = context; }
        /** addConnectionCallbacks */
        public Builder b(b_2 callbacks) { this.callbacks = callbacks; return this; }
        /** addOnConnectionFailedListener: never called back, connecting cannot fail here. */
        public Builder c(c listener) { return this; }
        /** addApi */
        public Builder a(Api api) { return this; }
        public GoogleApiClient build() { return new GoogleApiClient(context, callbacks); }
    }

    private final Context context;
    private final b_2 callbacks;
    private final Map<com.google.android.gms.location.c, LocationListener> forwarders = new HashMap<>();
    private boolean connected;

    GoogleApiClient(Context context, b_2 callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    /** connect */
    public void d() {
        if (connected) return;
        connected = true;
        if (callbacks != null) new Handler(Looper.getMainLooper()).post(() -> callbacks.e(null));
    }

    /** disconnect: also ends the fused location updates. */
    public void e() {
        connected = false;
        for (LocationListener forwarder : forwarders.values()) locationManager().removeUpdates(forwarder);
        forwarders.clear();
    }

    /** isConnected */
    public boolean j() { return connected; }

    /** FusedLocationApi.requestLocationUpdates: the same listener again replaces its request. */
    public void requestLocationUpdates(long intervalMillis, com.google.android.gms.location.c listener) {
        LocationListener forwarder = forwarders.computeIfAbsent(listener, l -> l::onLocationChanged);
        locationManager().requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMillis, 0F,
                forwarder, Looper.getMainLooper());
    }

    /** FusedLocationApi.getLastLocation */
    public Location getLastLocation() {
        return locationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
