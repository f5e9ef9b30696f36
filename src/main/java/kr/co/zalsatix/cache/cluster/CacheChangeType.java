/*
 * Integer codes for the kind of change sent through onReplicaChanged.
 */
package kr.co.zalsatix.cache.cluster;

public class CacheChangeType {

    public static int CACHE_ACCESSED = 0;

}
