// Stand-in for the platform's IClientViewProxy: the service that sends control commands to the client.
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);
}
