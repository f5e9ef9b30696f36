/*
 * Holds one cache entry: a key and value fixed at construction, plus a created time and a
 * last-access time that stay 0 until set. It is Serializable so that entries can be sent between
 * cluster nodes, which needs the key and value to be serializable too.
 */
package kr.co.zalsatix.cache;

import java.io.Serializable;

/**
 * Cache 에 저장되는 key, value 와 생성, 마지막 사용 시간. Cluster 로 전송되므로 Serializable.
 */
public class CacheElement implements Serializable {

    private static final long serialVersionUID = 1L;
    private Object key;
    private Object value;
    private long createdTime;
    private long lastAccessTime;

    public CacheElement(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    public Object getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    public void setLastAccessTime(long lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }

    @Override
    public String toString() {
        return "CacheElement [key=" + key + ", value=" + value + "]";
    }
}
