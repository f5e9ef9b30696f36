/*
 * Runs the executor and the proxy end to end over real RMI on a free port. It checks a normal
 * result, an unchecked service exception passed through unchanged, and the failure of a call made
 * after the executor is torn down.
 */
package kr.co.zalsatix.remoting.rmi;

import static org.junit.Assert.*;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.util.function.Function;

import org.junit.Test;

public class RmiMethodInvocationTest {

    @Test
    @SuppressWarnings("unchecked")
    public void proxyCallsTheBoundServiceAndPassesOnItsExceptions() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        RmiMethodInvocationExecutor executor = new RmiMethodInvocationExecutor();
        executor.setServiceName("upper");
        executor.setRegistryPort(port);
        // Function.class is the key both sides share, and the last part of the proxy URL must
        // equal the service name.
        executor.bind(Function.class, (Function<String, String>) text -> {
            if (text.isEmpty()) {
                throw new IllegalArgumentException("empty");
            }
            return text.toUpperCase();
        });
        executor.start();
        RmiMethodInvocationProxy proxy = new RmiMethodInvocationProxy();
        proxy.setServiceInterface(Function.class);
        proxy.setServiceUrl("rmi://localhost:" + port + "/upper");
        Function<String, String> upper = (Function<String, String>) proxy.getProxy();
        try {
            assertEquals("ABC", upper.apply("abc"));
            try {
                upper.apply("");
                fail();
            } catch (IllegalArgumentException e) {
                assertEquals("empty", e.getMessage());
            }
        } finally {
            executor.destory();
        }
        // With the registry gone, the lookup throws a checked RemoteException that Function.apply
        // does not declare, so the proxy wraps it in UndeclaredThrowableException.
        try {
            upper.apply("abc");
            fail();
        } catch (UndeclaredThrowableException e) {
            assertTrue(e.getCause() instanceof RemoteException);
        }
    }
}
