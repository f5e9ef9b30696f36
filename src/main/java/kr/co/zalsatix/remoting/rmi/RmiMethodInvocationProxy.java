/*
 * Builds a dynamic proxy for serviceInterface. Each call on the proxy is sent, as a method name,
 * parameter types and arguments, to the RmiMethodInvoker bound at serviceUrl.
 */
package kr.co.zalsatix.remoting.rmi;

import java.lang.reflect.Proxy;
import java.rmi.Naming;

/**
 * Client side: serviceInterface 의 proxy 를 만들고, 그 호출을 serviceUrl 의 RmiMethodInvoker 로 보낸다.
 */
public class RmiMethodInvocationProxy {

    private Class<?> serviceInterface;
    private String serviceUrl;

    public void setServiceInterface(Class<?> serviceInterface) {
        this.serviceInterface = serviceInterface;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public Object getProxy() {
        // The URL is looked up again on every call, so a call made after the server is gone fails
        // at the lookup.
        return Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[] { serviceInterface },
                (proxy, method, args) -> ((RmiMethodInvoker) Naming.lookup(serviceUrl)).invoke(serviceInterface,
                        method.getName(), method.getParameterTypes(), args));
    }
}
