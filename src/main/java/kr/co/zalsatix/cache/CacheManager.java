/*
 * Keeps one Cache per name, creating it on first request, and runs a background thread that sweeps
 * every cache for expired entries about once a second until shutdown. When built as distributed,
 * it owns a single ClusterManager and hands it to every cache it creates, so all caches share one
 * member list and one network path. shutdown stops the sweeper and then the cluster side.
 */
package kr.co.zalsatix.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kr.co.zalsatix.cache.cluster.ClusterManager;

import org.apache.log4j.Logger;

/**
 * Remove Cached element if it is not used.
 * 
 * 
 */
public class CacheManager {

    private final Logger logger = Logger.getLogger(getClass());
    private Thread cleanerThread;
    private Map<String, Cache> caches = new ConcurrentHashMap<String, Cache>();
    private boolean shutdown = false;
    private boolean distributed = false;
    private ClusterManager clusterManager;

    public CacheManager() {
        this(false);
    }

    public CacheManager(boolean distributed) {
        // The sweeper starts before distributed is set; it only reads the caches map, which is
        // still empty at this point.
        startCleaner();
        this.distributed = distributed;
        if (this.distributed) {
            clusterManager = new ClusterManager(this);
        }
    }

    private void startCleaner() {
        Cleaner cleaner = new Cleaner();
        cleanerThread = new Thread(cleaner, "CacheCleaner");
        cleanerThread.start();
    }

    public Cache getCache(String name) {
        return getCache(name, 0);
    }

    /**
     * get Cache instance
     * 
     * @param name
     * @param lifetime
     *            (ms)
     * @return
     */
    public Cache getCache(String name, long lifetime) {

        Cache cache;
        // Locking makes the check and the create one step, so two callers asking for a new name at
        // once get the same Cache.
        synchronized (caches) {
            if (caches.containsKey(name)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(name + " cache is already prepared.");
                }
                cache = caches.get(name);
            } else {
                cache = new Cache(name);
                if (logger.isDebugEnabled()) {
                    logger.debug(name + " cache is created.");
                }
                // lifetime applies only when the cache is first created; a later call with another
                // value returns the existing cache unchanged. getCache(name) passes 0, which
                // Cache.setLifeTime ignores, so the cache keeps its default.
                if (lifetime >= 0) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(name + " cache's lifetime set to " + lifetime + " ms");
                    }
                    cache.setLifeTime(lifetime);
                }

                if (distributed) {
                    cache.setClusterManager(clusterManager);
                }

                caches.put(name, cache);
            }
        }

        return cache;
    }

    public void shutdown() {
        shutdown = true;
        // The interrupt ends the one-second wait at once, so the loop exits without finishing the
        // sleep.
        cleanerThread.interrupt();
        if (distributed) {
            clusterManager.shutdown();
        }
    }

    private class Cleaner implements Runnable {

        @Override
        public void run() {
            while (!shutdown) {
                for (Cache cache : caches.values()) {
                    if (shutdown)
                        break;
                    cache.removeOldElement();
                }
                if (shutdown)
                    break;

                // Waits on the Cleaner itself; nothing here notifies it, so the wait either times
                // out after 1000 ms or ends on interrupt.
                synchronized (this) {
                    try {
                        wait(1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }
    }

    public ClusterManager getClusterManager() {
        return clusterManager;
    }
}
