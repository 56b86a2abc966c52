// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: only the members
// the app calls.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class ReverseGeoCodeResult extends SearchResult {

    private final String address;

    ReverseGeoCodeResult(String address) {
        this.address = address;
    }

    /**
     * Coordinate text from GeoCoder, not the street address the Baidu service gives.
     */
    public String getAddress() {
        return address;
    }
}
