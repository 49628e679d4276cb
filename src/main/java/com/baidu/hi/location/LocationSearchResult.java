package com.baidu.hi.location;

/**
 * What an address search hands back.
 */
public class LocationSearchResult {
    public interface AddressCallback {
        void onAddressFound(String address);

        void onSearchFailed();
    }
}
