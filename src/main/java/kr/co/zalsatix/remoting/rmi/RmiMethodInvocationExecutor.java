/*
 * Server side of a small reflective RMI layer. Services are registered by interface with bind,
 * start creates one registry on registryPort, and this object is exported and bound under
 * serviceName so that remote callers reach invoke. Call bind and the setters before start, and
 * call start before destory, because destory uses the registry that start created.
 */
package kr.co.zalsatix.remoting.rmi;

import java.lang.reflect.InvocationTargetException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Server side: registryPort 에 RMI registry 를 만들고, serviceName 으로 이 invoker 를 bind 한다.
 */
public class RmiMethodInvocationExecutor implements RmiMethodInvoker {

    private final Logger logger = Logger.getLogger(getClass());
    private String serviceName;
    private int registryPort = Registry.REGISTRY_PORT;
    /**
     * Keyed by the exact interface class a caller passes to invoke; the map is concurrent because
     * RMI calls may run on other threads while bind runs.
     */
    private Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();
    private Registry registry;

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setRegistryPort(int registryPort) {
        this.registryPort = registryPort;
    }

    public void bind(Class<?> serviceInterface, Object service) {
        services.put(serviceInterface, service);
    }

    public void start() throws Exception {
        registry = LocateRegistry.createRegistry(registryPort);
        // The remote object is exported on the registry's own port, so one port serves both;
        // rebind replaces any earlier binding of the same name.
        registry.rebind(serviceName, UnicastRemoteObject.exportObject(this, registryPort));
        logger.debug("rmi service=[" + serviceName + "] is bound on port=[" + registryPort + "]");
    }

    public void destory() throws Exception {
        registry.unbind(serviceName);
        UnicastRemoteObject.unexportObject(this, true);
        UnicastRemoteObject.unexportObject(registry, true);
    }

    @Override
    public Object invoke(Class<?> serviceInterface, String methodName, Class<?>[] parameterTypes, Object[] arguments)
            throws Exception {
        Object service = services.get(serviceInterface);
        if (service == null) {
            throw new IllegalArgumentException("no service is bound for " + serviceInterface.getName());
        }
        try {
            return serviceInterface.getMethod(methodName, parameterTypes).invoke(service, arguments);
        } catch (InvocationTargetException e) {
            // Unwrapping InvocationTargetException lets the remote caller see the service's own
            // exception or Error.
            if (e.getTargetException() instanceof Exception) {
                throw (Exception) e.getTargetException();
            }
            throw (Error) e.getTargetException();
        }
    }
}
