// Stand-in for Google Play services SupportMapFragment: an AndroidX Fragment with a plain View that
// hands its GoogleMap to the activity on the main looper, as the real asynchronous call does.
package com.google.android.gms.maps;

import androidx.fragment.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(0xFFD8E8D0); // a plain land colour where the map would be
        return view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** Read accessor for the start command and the tests. */
    public GoogleMap getMap() { return map; }
}
