// Stand-in for the platform's ServiceFactory: a platform service interface answered by a proxy whose calls run
// through standin.Remote (app "inte" for kd.bos.inte services, else "bos"; service = the interface's simple name).
package kd.bos.service;

import java.lang.reflect.Proxy;

import standin.Remote;

public class ServiceFactory {

    public static <T> T getService(Class<T> cls) {
        String app = cls.getName().startsWith("kd.bos.inte.") ? "inte" : "bos";
        return cls.cast(Proxy.newProxyInstance(cls.getClassLoader(), new Class<?>[]{cls},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return "equals".equals(method.getName()) ? proxy == args[0]
                                : "hashCode".equals(method.getName()) ? System.identityHashCode(proxy) : cls.getName();
                    }
                    return Remote.invoke(app, cls.getSimpleName(), method.getName(), args);
                }));
    }
}
