/*
 * Tracks the other cluster members by name and fans each local cache event out to every member
 * currently marked alive, one task per member. With syncReplication on, the default, the tasks run
 * in the calling thread, so a put waits for every remote call. With it off, they go to a cached
 * thread pool and the caller returns at once. Lookups always run in the calling thread and stop at
 * the first member that has the key. A heartbeat thread started in the constructor keeps each
 * member's alive flag current, and shutdown stops the pool, the heartbeat and the server.
 */
package kr.co.zalsatix.cache.cluster;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kr.co.zalsatix.cache.CacheElement;
import kr.co.zalsatix.cache.CacheManager;

public class ClusterManager {

    /**
     * Concurrent map shared with the heartbeat checker, so members can be added or removed while
     * broadcasts and heartbeats iterate over it.
     */
    private Map<String, Member> members = new ConcurrentHashMap<String, Member>();
    private CacheManager cacheManager;
    private CacheClusterServer cacheClusterServer;
    private ExecutorService executor;
    /**
     * Passed to the heartbeat checker once, in the constructor.
     */
    private long aliveCheckPeriod = 10000;
    private boolean syncReplication = true;
    private HeartbeatChecker heartbeatChecker;
    // Local Cache 에서 찾을 수 없을경우 Cluster 에서 검색해서 Local Cache 에 추가
    private boolean enableSearchReplica = false;

    public ClusterManager(CacheManager cacheManager) {
        this(cacheManager, new RMICacheClusterServer(cacheManager));
    }

    /**
     * The server is stored but not started here; the heartbeat starts at once, before any member
     * is added.
     */
    public ClusterManager(CacheManager cacheManager, CacheClusterServer server) {
        this.cacheManager = cacheManager;
        executor = Executors.newCachedThreadPool();
        this.cacheClusterServer = server;
        // start heartbeat
        startHeartbeatCheck();
    }

    public void addMember(Member member) {
        if (member == null) {
            throw new NullPointerException("member is null");
        }

        // A member with the same name replaces the earlier one.
        members.put(member.getName(), member);

    }

    public void removeMember(String name) {
        if (name == null) {
            throw new NullPointerException("member name is null");
        }

        members.remove(name);

    }

    public void shutdown() {
        // Pool shutdown lets tasks already queued finish but accepts no new ones.
        executor.shutdown();
        heartbeatChecker.shutdown();
        if (cacheClusterServer != null) {
            cacheClusterServer.shutdown();
        }

    }

    public void putElement(String cacheName, CacheElement ce) {

        Set<String> keys = members.keySet();
        Iterator itr = keys.iterator();
        while (itr.hasNext()) {
            Member member = members.get(itr.next());
            // Members marked dead are skipped, so they miss updates until a heartbeat revives
            // them, and their copies may then be stale.
            if (member.isAlive()) {
                CacheReplicaCreator replicator = new CacheReplicaCreator(member, cacheName, ce);
                if (syncReplication) {
                    replicator.run();
                } else {
                    executor.execute(replicator);
                }
            }
        }
    }

    public void removeElement(String cacheName, Object key) {

        Set<String> keys = members.keySet();
        Iterator itr = keys.iterator();
        while (itr.hasNext()) {
            Member member = members.get(itr.next());
            if (member.isAlive()) {
                CacheReplicaRemover replicator = new CacheReplicaRemover(member, cacheName, key);
                if (syncReplication) {
                    replicator.run();
                } else {
                    executor.execute(replicator);
                }
            }
        }

    }

    public void changeElement(int type, String cacheName, Object key, Object value) {

        Set<String> keys = members.keySet();
        Iterator itr = keys.iterator();
        while (itr.hasNext()) {
            Member member = members.get(itr.next());
            if (member.isAlive()) {
                CacheReplicaChanger replicator = new CacheReplicaChanger(member, type, cacheName, key, value);
                if (syncReplication) {
                    replicator.run();
                } else {
                    executor.execute(replicator);
                }
            }
        }

    }

    /**
     * Members are tried one by one in map order, so which copy is returned when several hold the
     * key is not fixed; a member that errors counts as not holding the key.
     */
    public CacheElement findElement(String cacheName, Object key) {

        Set<String> keys = members.keySet();
        Iterator itr = keys.iterator();
        while (itr.hasNext()) {
            Member member = members.get(itr.next());
            if (member.isAlive()) {
                CacheReplicaCommander cmd = new CacheReplicaCommander();
                CacheElement ce = cmd.find(member, cacheName, key);
                if (ce != null) {
                    return ce;
                }
            }
        }

        return null;

    }

    private void startHeartbeatCheck() {
        // Passes the live members map rather than a copy, so later addMember calls are seen by the
        // checker.
        heartbeatChecker = new HeartbeatChecker(this.members, aliveCheckPeriod);
        Thread thread = new Thread(heartbeatChecker);
        thread.start();
    }

    public boolean isSyncReplication() {
        return syncReplication;
    }

    public void setSyncReplication(boolean syncReplication) {
        this.syncReplication = syncReplication;
    }

    public CacheClusterServer getCacheClusterServer() {
        return cacheClusterServer;
    }

    public void setCacheClusterServer(CacheClusterServer cacheClusterServer) {
        this.cacheClusterServer = cacheClusterServer;
    }

    public boolean isEnableSearchReplica() {
        return enableSearchReplica;
    }

    public void setEnableSearchReplica(boolean enableSearchReplica) {
        this.enableSearchReplica = enableSearchReplica;
    }

}
