/*
 * Remote interface each node exposes so other members can check that it is up and can create,
 * remove, touch or look up its cache entries.
 */
package kr.co.zalsatix.cache.cluster;

import kr.co.zalsatix.cache.CacheElement;

public interface ClusterListener {

    public void onHeartbeat();

    public void onReplicaCreated(String cacheName, CacheElement ce);

    public void onReplicaRemoved(String cacheName, Object key);

    public void onReplicaChanged(int type, String cacheName, Object key, Object value);
    
    public CacheElement findReplica(String cacheName, Object key);

}
