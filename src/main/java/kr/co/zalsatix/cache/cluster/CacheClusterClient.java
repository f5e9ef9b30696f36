/*
 * Sends cache events to one remote member by building an RMI proxy from the member's endpoint and
 * calling the matching ClusterListener method on it. Each public method follows the same order:
 * make sure the proxy exists, cast it to ClusterListener, then make one remote call. Any failure,
 * including a missing endpoint, is thrown to the caller, which decides whether to mark the member
 * dead.
 */
package kr.co.zalsatix.cache.cluster;

import kr.co.zalsatix.cache.CacheElement;
import kr.co.zalsatix.remoting.rmi.RmiMethodInvocationProxy;

import org.apache.log4j.Logger;

public class CacheClusterClient {

    private final Logger logger = Logger.getLogger(getClass());
    private RmiMethodInvocationProxy proxy;
    private boolean setup = false;

    private long connectionTimeout = 5000;
    private long socketTimeout = 5000;

    public void checkHeartBeat(Member member) throws Exception {
        if (setup == false) {
            setupProxy(member);
        }

        // The cast holds because setupProxy registers ClusterListener as the service interface.
        ClusterListener listener = (ClusterListener) proxy.getProxy();

        listener.onHeartbeat();
    }

    public void createReplica(Member member, String cn, CacheElement ce) throws Exception {
        if (setup == false) {
            setupProxy(member);
        }

        ClusterListener listener = (ClusterListener) proxy.getProxy();

        listener.onReplicaCreated(cn, ce);
    }

    public void removeReplica(Member member, String cn, Object key) throws Exception {
        if (setup == false) {
            setupProxy(member);
        }

        ClusterListener listener = (ClusterListener) proxy.getProxy();

        listener.onReplicaRemoved(cn, key);
    }

    public void changeReplica(Member member, int type, String cn, Object key, Object value) throws Exception {
        if (setup == false) {
            setupProxy(member);
        }

        ClusterListener listener = (ClusterListener) proxy.getProxy();

        listener.onReplicaChanged(type, cn, key, value);
    }

    public CacheElement findReplica(Member member, String cn, Object key) throws Exception {

        if (setup == false) {
            setupProxy(member);
        }

        ClusterListener listener = (ClusterListener) proxy.getProxy();

        // Returns the member's own element, or null when the member does not hold the key.
        return listener.findReplica(cn, key);
    }

    private void setupProxy(Member member) throws Exception {

        // The endpoint is used unchanged as the service URL.
        String url = member.getEndpoint();
        if (url == null) {
            throw new Exception("Member 'url' is null");
        }

        proxy = new RmiMethodInvocationProxy();
        proxy.setServiceInterface(ClusterListener.class);
        proxy.setServiceUrl(url);

    }

}
