/*
 * Holds named key/value entries in a concurrent map, stamps each entry with created and
 * last-access times, and drops an entry once it has gone unused for longer than lifeTime. When a
 * ClusterManager is attached, puts, removes and local hits are pushed to the other members. The
 * replica flag marks calls that came from a member, so they are applied here without being sent
 * back out. removeOldElement is driven from outside on a timer and removes through the same path,
 * so expiry also spreads to members.
 */
package kr.co.zalsatix.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kr.co.zalsatix.cache.cluster.CacheChangeType;
import kr.co.zalsatix.cache.cluster.ClusterManager;

import org.apache.log4j.Logger;

/**
 * 저장된 CacheElement은 기본적으로 500초간 변경이나 사용되지 않으면 삭제됩니다.
 * 
 */
public class Cache {

    private final Logger logger = Logger.getLogger(getClass());
    /**
     * A concurrent map, so the cleaner thread can sweep and remove while callers read and write.
     */
    private Map<Object, CacheElement> cachedMap;
    private String name;
    private long lifeTime = 500000; // 기본 500초
    /**
     * Null means local-only; every cluster branch below checks it before sending anything.
     */
    private ClusterManager clusterManager;

    public Cache(String name) {
        this.cachedMap = new ConcurrentHashMap<Object, CacheElement>();
        this.name = name;
    }

    public Cache(String name, ClusterManager clusterManager) {
        this.cachedMap = new ConcurrentHashMap<Object, CacheElement>();
        this.name = name;
        this.clusterManager = clusterManager;
    }

    public String getName() {
        return name;
    }

    public void put(Object key, Object value) {
        CacheElement element = new CacheElement(key, value);
        put(element);
    }

    public void put(CacheElement element) {
        put(element, false);
    }

    public void put(CacheElement element, boolean replica) {
        if (element == null) {
            // throw exception
            throw new NullPointerException("'element' parameter must not be null");
        }
        // Both timestamps are reset even for an element received from a member, so a replica's age
        // counts from when it arrived here.
        element.setCreatedTime(System.currentTimeMillis());
        element.setLastAccessTime(System.currentTimeMillis());
        if (logger.isTraceEnabled()) {
            logger.trace("put element to cache = " + element.getKey());
        }
        // A put with an existing key replaces the old element.
        cachedMap.put(element.getKey(), element);
        // replica true means the element came from a member, and sending it on would echo it back.
        if (clusterManager != null && replica == false) {
            clusterManager.putElement(name, element);
        }
    }

    public Object getObject(Object key) {
        return getObject(key, false);
    }

    public Object getObject(Object key, boolean replica) {
        CacheElement ce = get(key, replica);
        if (ce != null) {
            return ce.getValue();
        } else {
            return null;
        }
    }

    public CacheElement get(Object key) {
        return get(key, false);
    }

    public CacheElement get(Object key, boolean replica) {
        if (key == null) {
            // throw exception
            throw new NullPointerException("'key' parameter must not be null");
        }
        if (logger.isTraceEnabled()) {
            logger.trace("get element to cache key= " + key);
        }
        CacheElement element = cachedMap.get(key);
        if (element != null) {
            if (logger.isTraceEnabled()) {
                logger.trace("found cache element key= " + key + ", value=" + element.getValue());
            }
            // A hit refreshes the access time so removeOldElement keeps the entry. The same time
            // is sent to members so their copies are not expired while this node still uses it.
            long currentTime = System.currentTimeMillis();
            element.setLastAccessTime(currentTime);
            if (clusterManager != null && replica == false) {
                clusterManager.changeElement(CacheChangeType.CACHE_ACCESSED, getName(), key, currentTime);
            }
        }

        // The cluster search runs only on a local miss, only for a call that did not come from a
        // member, and only when enabled. A found element is stored with replica true so it is not
        // pushed back out.
        if (element == null && clusterManager != null && replica == false && clusterManager.isEnableSearchReplica()) {
            element = clusterManager.findElement(name, key);
            if (element != null) {
                put(element, true);
            }
        }

        return element;
    }

    /**
     * Plain lookup with no access-time refresh and no cluster traffic, so it does not extend the
     * entry's life.
     */
    public CacheElement getOnlyCachedElement(Object key) {
        return cachedMap.get(key);
    }

    public void remove(Object key) {
        remove(key, false);
    }

    public void remove(Object key, boolean replica) {
        if (logger.isTraceEnabled()) {
            logger.trace("remove cache element key= " + key);
        }
        // Removing a missing key is harmless, and the member calls still go out.
        cachedMap.remove(key);
        if (clusterManager != null && replica == false) {
            clusterManager.removeElement(name, key);
        }
    }

    /**
     * Local only; members keep their copies.
     */
    public void clear() {
        if (logger.isTraceEnabled()) {
            logger.trace("remove cache elements= " + this);
        }
        cachedMap.clear();
    }

    public long getLifeTime() {
        return lifeTime;
    }

    public void setLifeTime(long lifeTime) {
        // getCache passes 0 when no lifetime is given, and this check keeps the 500000 default in
        // that case.
        if (lifeTime > 0) {
            this.lifeTime = lifeTime;
        }
    }

    public void removeOldElement() {

        // Iterating a ConcurrentHashMap while removing from it does not throw; entries added
        // during the sweep may or may not be seen.
        for (Map.Entry<Object, CacheElement> entry : cachedMap.entrySet()) {

            CacheElement ce = entry.getValue();

            // The test is strictly greater: with lifeTime 500000 and the last access at 0, the
            // entry survives a sweep at 500000 and goes at 500001.
            if (System.currentTimeMillis() - ce.getLastAccessTime() > lifeTime) {
                // Goes through remove(key) with replica false, so each member is told to drop the
                // entry too.
                remove(entry.getKey());
            }
        }
    }

    public ClusterManager getClusterManager() {
        return clusterManager;
    }

    public void setClusterManager(ClusterManager clusterManager) {
        this.clusterManager = clusterManager;
    }

    public void print() {

        // Copies the values first, so printing works on a snapshot.
        List<CacheElement> elements = new ArrayList<CacheElement>(cachedMap.values());
        for (CacheElement ele : elements) {
            System.out.println(ele);
        }

    }
}
