/*
 * Task that copies one element to one member's cache of the same name. It can run in the caller's
 * thread or in a pool. On any failure it logs and marks the member dead, which keeps the member
 * out of broadcasts until the next successful heartbeat.
 */
package kr.co.zalsatix.cache.cluster;

import kr.co.zalsatix.cache.CacheElement;

import org.apache.log4j.Logger;

public class CacheReplicaCreator implements Runnable {
    private final Logger logger = Logger.getLogger(getClass());
    private Member member;
    private String cacheName;
    private CacheElement cacheElement;

    public CacheReplicaCreator(Member member, String cacheName, CacheElement cacheElement) {
        this.member = member;
        this.cacheName = cacheName;
        this.cacheElement = cacheElement;
    }

    @Override
    public void run() {

        try {
            logger.trace("CacheReplicator putElement. element=[" + cacheElement + "]");
            CacheClusterClient client = new CacheClusterClient();
            client.createReplica(member, cacheName, cacheElement);
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
            member.setAlive(false);
        }

    }

}
