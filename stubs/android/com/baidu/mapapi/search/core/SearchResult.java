// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves: only the members
// the app calls.
package com.baidu.mapapi.search.core;

/** Base of the search answers: error tells whether the search succeeded. */
public class SearchResult {

    public enum ERRORNO {
        NO_ERROR
    }

    /**
     * ERRORNO holds only NO_ERROR here, so error never reports a failure; in the Baidu SDK it also
     * has failure values such as RESULT_NOT_FOUND.
     */
    public ERRORNO error = ERRORNO.NO_ERROR;
}
