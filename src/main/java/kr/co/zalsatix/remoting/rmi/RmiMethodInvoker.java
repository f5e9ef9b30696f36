/*
 * Remote contract for calling a bound service's method by interface, name and parameter types,
 * with serializable arguments.
 */
package kr.co.zalsatix.remoting.rmi;

import java.rmi.Remote;

/**
 * RmiMethodInvocationExecutor 가 export 하는 remote 객체. 서비스 interface 의 method 를 이름과 parameter type 으로 호출한다.
 */
public interface RmiMethodInvoker extends Remote {

    public Object invoke(Class<?> serviceInterface, String methodName, Class<?>[] parameterTypes, Object[] arguments)
            throws Exception;

}
