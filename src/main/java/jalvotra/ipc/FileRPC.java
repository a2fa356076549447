/*
 * Passes interface method calls between processes through the IPC request and response calls in
 * Utils. On the calling side, a proxy from getProxy turns each call into a four-element array:
 * declaring interface name, method name, parameter types and arguments. xchg sends this array,
 * reads the reply with ipc_get_response, and rethrows any exception the reply carries. On the
 * serving side, the worker thread started by the constructor polls for requests every 200 ms,
 * invokes the object registered by addHandler under that interface name, and sends back the result
 * or the exception.
 */
package jalvotra.ipc;

import jalvotra.Utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

public class FileRPC implements InvocationHandler {

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // The declaring class is sent, so a method inherited from a superinterface is looked up
        // under the handler registered for that superinterface.
        return xchg(new Object[]{method.getDeclaringClass().getName(), method.getName(),
                    method.getParameterTypes(), args});
    }

    public Object getProxy(Class iface) {
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class[]{iface}, this);
    }

    private Object xchg(Object arg) throws Throwable {
        Utils.ipc_send_request(arg);
        Utils.IPC_Data.Response response = Utils.ipc_get_response();
        // A missing reply yields null, whatever the method's return type.
        if (response == null) {
            return null;
        }
        if (response.getException() != null) {
            throw response.getException();
        }
        return response.getResponse();
    }
    private Hashtable handlers = new Hashtable();

    public void addHandler(Class iface, Object obj) {
        handlers.put(iface.getName(), obj);
    }

    private Object invokeCall(Object args) throws Throwable {
        if (!(args instanceof Object[])) {
            throw new Exception("internal error -- an array is required");
        }
        Object[] parts = (Object[])args;
        if (parts.length != 4) {
            throw new Exception("internal error -- the array should have 3 elements");
        }
        String interfaceName = (String) parts[0];
        String methodName = (String) parts[1];
        Object handler = handlers.get(interfaceName);
        if (handler == null) {
            throw new Exception("internal error -- no handler for " + interfaceName);
        }

        if (!(parts[2] == null || (parts[2] instanceof Class[]))) {
            throw new Exception("internal error -- an array of classes is required");
        }

        Class cls = Class.forName(interfaceName);
        // The sent parameter types select the exact overload. getDeclaredMethod finds only methods
        // that the named interface declares itself.
        Class[] argcs = (Class[])parts[2];

        Method m = null;
        try {
            m = cls.getDeclaredMethod(methodName, argcs);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        if (m == null) {
            throw new Exception("internal error -- required method is not found");
        }
        // An exception thrown by the handler arrives wrapped in InvocationTargetException, and
        // that wrapper is what the caller has rethrown.
        return m.invoke(handler, (Object[])(parts[3]));
    }

    Thread worker = null;

    public FileRPC() {
        worker = new Thread() {

            public void run() {
                while (true) {
                    try {
                        sleep(200);
                    } catch (InterruptedException ex) {
                        // Interrupting the worker while it sleeps ends the thread; setDaemon keeps
                        // it from holding the JVM open.
                        return;
                    }
                    Object request = Utils.ipc_get_request();
                    if (request != null) {
                        try {
                            Utils.IPC_Data.Response response = new Utils.IPC_Data.Response();
                            try {
                                response.setResponse(invokeCall(request));
                            } catch (Throwable t) {
                                response.setException(t);
                            }
                            Utils.ipc_send_response(response);
                        } catch (Throwable t) {
                        }
                    }
                }
            }
        };
        worker.setDaemon(true);
        worker.start();
    }
}
