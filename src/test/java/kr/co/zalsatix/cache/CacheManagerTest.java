/*
 * Tests one CacheManager per test: named caches and their lifetimes, entry operations and null
 * checks, the cleaner that expires unread entries, printing, and stopping the cleaner thread.
 * Every test must assign manager, because the @After method shuts it down.
 */
package kr.co.zalsatix.cache;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class CacheManagerTest {

    private CacheManager manager;

    @After
    public void shutdown() {
        manager.shutdown();
    }

    @Test
    public void getCacheGivesTheSameCacheByNameAndSetsPositiveLifetime() {
        manager = new CacheManager();
        Cache users = manager.getCache("users", 2000);
        assertSame(users, manager.getCache("users"));
        assertEquals(2000, users.getLifeTime());
        // A lifetime of 0 is not kept; the cache gets 500000 instead.
        assertEquals(500000, manager.getCache("orders", 0).getLifeTime());
    }

    @Test
    public void putGetRemoveAndClear() {
        manager = new CacheManager();
        Cache cache = manager.getCache("users");
        cache.put("a", "Alice");
        cache.put(new CacheElement("b", "Bob"));
        assertEquals("Alice", cache.getObject("a"));
        assertEquals("Bob", cache.get("b").getValue());
        cache.remove("a");
        assertNull(cache.get("a"));
        assertNull(cache.getObject("a"));
        cache.clear();
        assertNull(cache.get("b"));
        // Null elements and null keys are rejected with NullPointerException carrying these exact
        // messages.
        try {
            cache.put(null);
            fail();
        } catch (NullPointerException e) {
            assertEquals("'element' parameter must not be null", e.getMessage());
        }
        try {
            cache.get(null);
            fail();
        } catch (NullPointerException e) {
            assertEquals("'key' parameter must not be null", e.getMessage());
        }
    }

    @Test
    public void cleanerRemovesUnusedEntriesAndKeepsReadOnes() throws Exception {
        manager = new CacheManager();
        Cache cache = manager.getCache("sessions", 300);
        cache.put("unused", 1);
        cache.put("read", 2);
        // With a 300 ms lifetime, reading "read" every 100 ms for about 2.5 s keeps it fresh.
        // "unused" is never read, so it outlives its lifetime several times over and must be gone.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(100);
            assertNotNull(cache.get("read"));
        }
        assertNull(cache.getOnlyCachedElement("unused"));
        assertNotNull(cache.getOnlyCachedElement("read"));
    }

    @Test
    public void cleanerGoesOnWhenACacheIsCreatedDuringItsPass() throws Exception {
        manager = new CacheManager();
        Cache first = manager.getCache("a", 300);
        Cache second = manager.getCache("b", 300);
        // The key is put before pause is set, so only later hashCode calls block, such as the
        // cleaner's call in Cache.remove.
        PausingKey key = new PausingKey();
        first.put(key, 1);
        second.put("x", 2);
        key.pause = true;
        // While the cleaner is held inside its pass, a third cache is created, and then the pass
        // is released. "x" must still expire within about 3 s, which shows the cleaner went on
        // after the set of caches changed.
        assertTrue(key.entered.await(5, TimeUnit.SECONDS));
        manager.getCache("c");
        key.resume.countDown();
        for (int i = 0; i < 30 && second.getOnlyCachedElement("x") != null; i++) {
            Thread.sleep(100);
        }
        assertNull(second.getOnlyCachedElement("x"));
    }

    /** Holds the cleaner inside its pass, in Cache.remove, until resumed. */
    private static class PausingKey {
        /**
         * Written by the test thread and read by the cleaner inside hashCode, so it is volatile.
         */
        volatile boolean pause;
        final CountDownLatch entered = new CountDownLatch(1);
        final CountDownLatch resume = new CountDownLatch(1);

        @Override
        public int hashCode() {
            if (pause) {
                entered.countDown();
                try {
                    resume.await();
                } catch (InterruptedException e) {
                    // shutdown
                }
            }
            // A constant hash keeps the key usable in hashed maps, and equality stays identity.
            return 1;
        }
    }

    @Test
    public void printPrintsEveryEntry() {
        manager = new CacheManager();
        Cache cache = manager.getCache("users");
        cache.put("alice-key", "Alice");
        cache.put("bob-key", "Bob");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and restored in finally, so output goes back to the
        // console even if print throws.
        System.setOut(new PrintStream(printed, true));
        try {
            cache.print();
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        // \R splits on any line break, and trailing empty parts are dropped, so 2 means exactly
        // one line per entry.
        assertEquals(2, text.split("\\R").length);
        assertTrue(text.contains("alice-key") && text.contains("Alice"));
        assertTrue(text.contains("bob-key") && text.contains("Bob"));
    }

    @Test
    public void shutdownStopsTheCleanerThread() throws Exception {
        // Taking snapshots before and after construction isolates the cleaner this manager
        // started, even if other cleaners are alive; exactly one new cleaner is expected.
        Set<Thread> before = cleaners();
        manager = new CacheManager();
        Set<Thread> started = cleaners();
        started.removeAll(before);
        assertEquals(1, started.size());
        manager.shutdown();
        Thread cleaner = started.iterator().next();
        cleaner.join(3000);
        assertFalse(cleaner.isAlive());
    }

    static Set<Thread> cleaners() {
        Set<Thread> cleaners = new HashSet<Thread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("CacheCleaner") && thread.isAlive()) {
                cleaners.add(thread);
            }
        }
        return cleaners;
    }
}
