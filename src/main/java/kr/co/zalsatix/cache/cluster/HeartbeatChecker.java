/*
 * Runs in its own thread and, every checkPeriod ms, sends a heartbeat to each member through a
 * pool, so a slow member does not hold up the rest. A successful call marks the member alive and a
 * failure marks it dead. This is the only path that sets a member back to alive after a
 * replication failure.
 */
package kr.co.zalsatix.cache.cluster;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class HeartbeatChecker implements Runnable {

    private final Logger logger = Logger.getLogger(getClass());

    private ExecutorService executor;
    private volatile boolean running = true;
    private Map<String, Member> members;

    // 10 sec
    private long checkPeriod = 10000;

    public HeartbeatChecker(Map<String, Member> members, long checkPeriod) {
        this.members = members;
        this.checkPeriod = checkPeriod;
        executor = Executors.newCachedThreadPool();
    }

    @Override
    public void run() {

        while (running) {
            // Takes a snapshot of the members at the start of each round; members added mid-round
            // are picked up in the next round.
            List<Member> list = new ArrayList<Member>(members.values());
            for (Member member : list) {
                HeartbeatRunner runner = new HeartbeatRunner();
                runner.setMember(member);
                executor.execute(runner);
            }

            try {
                // An interrupt only ends this sleep early; the loop keeps going until running is
                // false.
                Thread.sleep(checkPeriod);
            } catch (Exception e) {
                // do nothing
            }
        }

    }

    public void shutdown() {
        // The loop sees this on its next check, at most one checkPeriod later.
        running = false;
        executor.shutdown();
    }

    private void checkHeartbeat(Member member) {
        try {
            CacheClusterClient client = new CacheClusterClient();
            client.checkHeartBeat(member);
            member.setAlive(true);
            logger.trace("cluster node=[" + member.getName() + "] is alive");
        } catch (Throwable t) {
            // Only the message is logged at error level, so a member that stays down logs once per
            // round.
            logger.error(t.getMessage());
            logger.trace("cluster node=[" + member.getName() + "] is dead");
            member.setAlive(false);
        }

    }

    private class HeartbeatRunner implements Runnable {

        private Member member;

        @Override
        public void run() {
            checkHeartbeat(member);
        }

        public Member getMember() {
            return member;
        }

        public void setMember(Member member) {
            this.member = member;
        }

    }

}
