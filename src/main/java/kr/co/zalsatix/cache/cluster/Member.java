/*
 * Describes one cluster node by its name and the RMI URL of its cluster server; alive starts true,
 * and any holder can flip it through setAlive.
 */
package kr.co.zalsatix.cache.cluster;

/**
 * Cluster 의 한 node. endpoint 는 그 node 의 cluster server RMI URL (rmi://host:port/cache).
 */
public class Member {

    private String name;
    private String endpoint;
    private boolean alive = true;

    public Member(String name, String endpoint) {
        this.name = name;
        this.endpoint = endpoint;
    }

    public String getName() {
        return name;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public boolean isAlive() {
        return alive;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }
}
