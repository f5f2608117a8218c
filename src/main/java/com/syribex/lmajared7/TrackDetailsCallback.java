/*
 * Receives a TrackDetails result through its single onResult method.
 */
package com.syribex.lmajared7;

public interface TrackDetailsCallback
{
    void onResult(TrackDetails track);
}
