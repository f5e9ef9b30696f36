/*
 * Tests replication between two real nodes. Puts, removes and read access times reach the other
 * node, synchronously or asynchronously when switched off, and missing keys can be fetched from
 * members. Unreachable members are marked dead while the rest still get changes, the heartbeat
 * checker updates liveness, and shutdown frees the port. @Before builds fresh nodes for every
 * test, and @After shuts both down.
 */
package kr.co.zalsatix.cache.cluster;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kr.co.zalsatix.cache.Cache;
import kr.co.zalsatix.cache.CacheElement;
import kr.co.zalsatix.cache.CacheManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Two nodes, A and B, over real RMI on free localhost ports, each the other's member.
 */
public class ClusterTest {

    private int portA;
    private CacheManager a;
    private CacheManager b;

    @Before
    public void startNodes() throws Exception {
        // portA is kept for the tests that reach or free node A's port directly.
        portA = freePort();
        int portB = freePort();
        a = node(portA);
        b = node(portB);
        a.getClusterManager().addMember(new Member("B", url(portB)));
        b.getClusterManager().addMember(new Member("A", url(portA)));
    }

    @After
    public void shutdownNodes() {
        a.shutdown();
        b.shutdown();
    }

    @Test
    public void putsReachTheOtherNode() {
        a.getCache("users").put("u1", "Alice");
        // Reading B's local entry right after the put shows the change arrived before put
        // returned.
        assertEquals("Alice", b.getCache("users").getOnlyCachedElement("u1").getValue());
        b.getCache("users").put("u2", "Bob");
        assertEquals("Bob", a.getCache("users").getOnlyCachedElement("u2").getValue());
    }

    @Test
    public void removeOnBRemovesOnA() {
        a.getCache("users").put("u1", "Alice");
        b.getCache("users").remove("u1");
        assertNull(a.getCache("users").getOnlyCachedElement("u1"));
    }

    @Test
    public void readSetsTheAccessTimeOnTheOtherNode() {
        a.getCache("users").put("u1", "Alice");
        CacheElement replica = b.getCache("users").getOnlyCachedElement("u1");
        // Zeroing the replica's access time means the assertion passes only if the read on A sent
        // its access time to B.
        replica.setLastAccessTime(0);
        long readTime = a.getCache("users").get("u1").getLastAccessTime();
        assertEquals(readTime, replica.getLastAccessTime());
    }

    @Test
    public void missingKeyIsSearchedOnMembersUnlessTheCallIsAReplicaOne() {
        // The true flag marks this put and the getObject below as replica calls. The put stays on
        // A, and the replica read on B returns null without searching members.
        a.getCache("users").put(new CacheElement("u1", "Alice"), true);
        b.getClusterManager().setEnableSearchReplica(true);
        Cache users = b.getCache("users");
        assertNull(users.getObject("u1", true));
        // A plain get with searching enabled fetches the entry from A and keeps it in B's cache.
        assertEquals("Alice", users.get("u1").getValue());
        assertEquals("Alice", users.getOnlyCachedElement("u1").getValue());
    }

    @Test
    public void asyncPutsReachTheOtherNode() throws Exception {
        // put no longer waits for replication, so B is polled for up to 5 s.
        a.getClusterManager().setSyncReplication(false);
        a.getCache("users").put("u1", "Alice");
        Cache users = b.getCache("users");
        for (int i = 0; i < 50 && users.getOnlyCachedElement("u1") == null; i++) {
            Thread.sleep(100);
        }
        assertEquals("Alice", users.getOnlyCachedElement("u1").getValue());
    }

    @Test
    public void unreachableMembersAreMarkedDeadAndTheOthersStillGetTheChange() throws Exception {
        // One member points at a port with no server, and one has no endpoint. After each put, get
        // and remove, both must be marked dead, while A and B still apply the change.
        Member down = new Member("down", url(freePort()));
        Member noEndpoint = new Member("none", null);
        a.getClusterManager().addMember(down);
        a.getClusterManager().addMember(noEndpoint);
        Cache users = a.getCache("users");

        users.put("u1", "Alice");
        assertMarkedDeadThenRevive(down, noEndpoint);
        assertEquals("Alice", users.getOnlyCachedElement("u1").getValue());
        assertEquals("Alice", b.getCache("users").getOnlyCachedElement("u1").getValue());

        users.get("u1");
        assertMarkedDeadThenRevive(down, noEndpoint);

        users.remove("u1");
        assertMarkedDeadThenRevive(down, noEndpoint);
        assertNull(users.getOnlyCachedElement("u1"));
        assertNull(b.getCache("users").getOnlyCachedElement("u1"));
    }

    @Test
    public void heartbeatMarksDownMembersDeadAndAnsweringOnesAlive() throws Exception {
        Member answering = new Member("A", url(portA));
        answering.setAlive(false);
        Member down = new Member("down", url(freePort()));
        Map<String, Member> members = new ConcurrentHashMap<String, Member>();
        members.put(answering.getName(), answering);
        members.put(down.getName(), down);
        // answering points at node A's live server but starts dead, and down points at a port
        // nobody serves. The loop polls for up to 5 s until both flags flip, and finally shuts the
        // checker down.
        HeartbeatChecker checker = new HeartbeatChecker(members, 100);
        new Thread(checker).start();
        try {
            for (int i = 0; i < 50 && (down.isAlive() || !answering.isAlive()); i++) {
                Thread.sleep(100);
            }
        } finally {
            checker.shutdown();
        }
        assertTrue(answering.isAlive());
        assertFalse(down.isAlive());
    }

    @Test
    public void shutdownFreesThePortAndEndsTheServerThread() throws Exception {
        a.shutdown();
        // the socket is released when the accept thread wakes up, so wait for that thread first
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("RMI TCP Accept-" + portA)) {
                thread.join(3000);
                assertFalse(thread.isAlive());
            }
        }
        // Binding the port again throws if node A still holds it.
        new ServerSocket(portA).close();
    }

    private static void assertMarkedDeadThenRevive(Member... members) {
        for (Member member : members) {
            // The member's name is the failure message; reviving each member makes the next
            // operation try it again.
            assertFalse(member.getName(), member.isAlive());
            member.setAlive(true);
        }
    }

    private static CacheManager node(int port) {
        CacheManager node = new CacheManager(true);
        CacheClusterServer server = node.getClusterManager().getCacheClusterServer();
        server.setPort(port);
        server.start();
        return node;
    }

    private static String url(int port) {
        return "rmi://localhost:" + port + "/cache";
    }

    static int freePort() throws IOException {
        // The OS picks a free port, and the socket is closed so that a node can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
