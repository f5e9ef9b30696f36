/*
 * Starts two cache nodes in one JVM, each running its cluster server on its own port, then makes
 * each the other's member. It then shows that a put on A can be read on B, and that a remove on B
 * clears the entry on A. Both servers are started before any member is added.
 */
import kr.co.zalsatix.cache.CacheManager;
import kr.co.zalsatix.cache.cluster.CacheClusterServer;
import kr.co.zalsatix.cache.cluster.Member;

/**
 * Two cluster nodes in one JVM on localhost ports 9091 and 9092, each the other's member.
 */
public class ClusterExample {

    public static void main(String[] args) {
        CacheManager nodeA = startNode(9091);
        CacheManager nodeB = startNode(9092);
        nodeA.getClusterManager().addMember(new Member("B", "rmi://localhost:9092/cache"));
        nodeB.getClusterManager().addMember(new Member("A", "rmi://localhost:9091/cache"));

        nodeA.getCache("users").put("u1", "Alice");
        System.out.println("read on B after put on A: " + nodeB.getCache("users").getObject("u1"));
        nodeB.getCache("users").remove("u1");
        System.out.println("read on A after remove on B: " + nodeA.getCache("users").getObject("u1"));

        nodeA.shutdown();
        nodeB.shutdown();
    }

    private static CacheManager startNode(int port) {
        CacheManager node = new CacheManager(true);
        CacheClusterServer server = node.getClusterManager().getCacheClusterServer();
        server.setPort(port);
        try {
            server.start();
        } catch (IllegalStateException e) {
            // If the server cannot start, the node is shut down before the exception goes on, so a
            // failed start leaves nothing of that node running.
            node.shutdown();
            throw e;
        }
        return node;
    }
}
