/*
 * Task that tells one member to drop a key from its cache of the same name. A failure is logged
 * and marks the member dead, so later broadcasts skip it until a heartbeat reaches it again.
 */
package kr.co.zalsatix.cache.cluster;

import org.apache.log4j.Logger;

public class CacheReplicaRemover implements Runnable {
    private final Logger logger = Logger.getLogger(getClass());
    private Member member;
    private String cacheName;
    private Object key;

    public CacheReplicaRemover(Member member, String cacheName, Object key) {
        this.member = member;
        this.cacheName = cacheName;
        this.key = key;
    }

    @Override
    public void run() {

        try {
            logger.trace("CacheReplicaUpdator updator replica. element key=[" + key + "]");
            CacheClusterClient client = new CacheClusterClient();
            client.removeReplica(member, cacheName, key);
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
            member.setAlive(false);
        }

    }

}
