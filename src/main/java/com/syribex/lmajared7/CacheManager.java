package com.syribex.lmajared7;

/**
 * Implemented by the service that keeps the audio caches.
 */
public interface CacheManager
{
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
