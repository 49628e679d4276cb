package com.baidu.hi.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.baidu.hi.utils.TaskExecutor;
import com.baidu.mapapi.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Looks up the street address of a point with the platform geocoder, off the main thread.
 */
public class LocationSearcher {
    private final Context context;

    public LocationSearcher(Context context) {
        this.context = context;
    }

    /**
     * Answers the first address line found for the point; name and address are what the user
     * already picked and stand in when the geocoder knows nothing.
     */
    public void searchAddress(final LatLng point, final String name, final String address,
                              final LocationSearchResult.AddressCallback callback) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String found = null;
                if (Geocoder.isPresent()) {
                    try {
                        List<Address> list = new Geocoder(context, Locale.getDefault())
                                .getFromLocation(point.latitude, point.longitude, 1);
                        if (list != null && !list.isEmpty() && list.get(0).getMaxAddressLineIndex() >= 0) {
                            found = list.get(0).getAddressLine(0);
                        }
                    } catch (IOException | IllegalArgumentException e) {
                        found = null;
                    }
                }
                if (found == null && address != null && !address.isEmpty()) {
                    found = name == null || name.isEmpty() ? address : name + " " + address;
                }
                if (found != null) {
                    callback.onAddressFound(found);
                } else {
                    callback.onSearchFailed();
                }
            }
        });
    }
}
