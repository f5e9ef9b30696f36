/*
 * Applies calls received from other members to the local CacheManager. Each call looks up the
 * cache by name, creating it with the default lifetime if it is missing. Each passes replica true,
 * so the change is applied here without being sent back to the cluster, where it would loop
 * between members.
 */
package kr.co.zalsatix.cache.cluster;

import kr.co.zalsatix.cache.Cache;
import kr.co.zalsatix.cache.CacheElement;
import kr.co.zalsatix.cache.CacheManager;

import org.apache.log4j.Logger;

public class ClusterListenerImpl implements ClusterListener {

    private final Logger logger = Logger.getLogger(getClass());
    private CacheManager cacheManager;

    public ClusterListenerImpl(CacheManager manager) {
        this.cacheManager = manager;
    }

    @Override
    public void onHeartbeat() {
        // do nothing
    }

    @Override
    public void onReplicaCreated(String cacheName, CacheElement ce) {
        if (cacheManager == null) {
            return;
        }

        Cache cache = cacheManager.getCache(cacheName);
        cache.put(ce, true);

    }

    @Override
    public void onReplicaRemoved(String cacheName, Object key) {
        if (cacheManager == null) {
            return;
        }

        Cache cache = cacheManager.getCache(cacheName);
        cache.remove(key, true);

    }

    @Override
    public void onReplicaChanged(int type, String cacheName, Object key, Object value) {
        if (cacheManager == null) {
            return;
        }

        Cache cache = cacheManager.getCache(cacheName);
        // Uses the plain lookup so this change does not count as a local access and trigger
        // another broadcast; a key not held here is ignored.
        CacheElement ele = cache.getOnlyCachedElement(key);
        if (ele != null) {
            if (CacheChangeType.CACHE_ACCESSED == type) {
                // The sender passes its access time as a long boxed to Long; other type codes are
                // ignored.
                ele.setLastAccessTime((Long) value);
            }
        }
    }

    @Override
    public CacheElement findReplica(String cacheName, Object key) {

        if (cacheManager == null) {
            return null;
        }

        Cache cache = cacheManager.getCache(cacheName);

        // replica true keeps this lookup from broadcasting an access or searching the cluster in
        // turn, but it still refreshes the local access time.
        return cache.get(key, true);

    }

}
