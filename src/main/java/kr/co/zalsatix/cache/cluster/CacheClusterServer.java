/*
 * Base for the listening side of a cluster node. It holds the CacheManager whose caches receive
 * incoming changes and the port to listen on, which is 9090 unless setPort is called before start.
 */
package kr.co.zalsatix.cache.cluster;

import kr.co.zalsatix.cache.CacheManager;

import org.apache.log4j.Logger;

public abstract class CacheClusterServer {

    private final Logger logger = Logger.getLogger(getClass());
    protected CacheManager cacheManager;

    protected int port = 9090;

    public CacheClusterServer(CacheManager manager) {
        this.cacheManager = manager;
    }

    public abstract void start();

    public abstract void shutdown();

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

}
