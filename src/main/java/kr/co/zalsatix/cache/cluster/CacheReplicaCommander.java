/*
 * Asks one member for its element under a cache name and key. Any failure is logged and returned
 * as null, so the caller treats it like a miss and tries the next member; the member's alive flag
 * is left as it is.
 */
package kr.co.zalsatix.cache.cluster;

import kr.co.zalsatix.cache.CacheElement;

import org.apache.log4j.Logger;

public class CacheReplicaCommander {
    private final Logger logger = Logger.getLogger(getClass());

    public CacheReplicaCommander() {

    }

    public CacheElement find(Member member, String cacheName, Object key) {

        try {
            logger.trace("CacheReplicaCommander find replica. element key=[" + key + "]");
            CacheClusterClient client = new CacheClusterClient();
            return client.findReplica(member, cacheName, key);
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
            return null;
        }

    }
}
