/*
 * Publishes a ClusterListenerImpl over RMI under the service name "cache" on the configured port,
 * so other members' clients can reach this node's caches. A start failure is logged and rethrown
 * as IllegalStateException, while errors during shutdown are only logged.
 */
package kr.co.zalsatix.cache.cluster;

import kr.co.zalsatix.cache.CacheManager;
import kr.co.zalsatix.remoting.rmi.RmiMethodInvocationExecutor;

import org.apache.log4j.Logger;

public class RMICacheClusterServer extends CacheClusterServer {

    private final Logger logger = Logger.getLogger(getClass());

    private RmiMethodInvocationExecutor executor;

    public RMICacheClusterServer(CacheManager cacheManager) {
        super(cacheManager);
    }

    @Override
    public void start() {
        try { 
            executor = new RmiMethodInvocationExecutor();
            executor.setServiceName("cache");
            executor.setRegistryPort(port);
            executor.bind(ClusterListener.class, new ClusterListenerImpl(cacheManager));
            executor.start();

            logger.info("Cluster server port=[" + port + "] is started.");
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
            // Rethrown so that a failed start reaches the caller instead of only being logged.
            throw new IllegalStateException("Cluster server port=[" + port + "] is not started.", t);
        }
    }

    @Override
    public void shutdown() {
        try {
            executor.destory();
        } catch (Throwable t) {
            logger.error(t.getMessage(), t);
        }

    }
}
