/*
 * Task that sends one change for a key, such as a new access time, to one member. A failed call is
 * logged and the member is marked dead, so later broadcasts skip it until a heartbeat succeeds
 * again.
 */
package kr.co.zalsatix.cache.cluster;

import org.apache.log4j.Logger;

public class CacheReplicaChanger implements Runnable {
    private final Logger logger = Logger.getLogger(getClass());
    private Member member;
    private int type;
    private String cacheName;
    private Object key;
    private Object value;

    public CacheReplicaChanger(Member member, int type, String cacheName, Object key, Object value) {
        this.member = member;
        this.type = type;
        this.cacheName = cacheName;
        this.key = key;
        this.value = value;
    }

    @Override
    public void run() {

        try {
            logger.trace("CacheReplicaChanger change replica. element key=[" + key + "], value=[" + value + "]");
            CacheClusterClient client = new CacheClusterClient();
            client.changeReplica(member, type, cacheName, key, value);
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
            member.setAlive(false);
        }

    }

}
