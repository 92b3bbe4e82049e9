// Stand-in for the platform's ClientViewProxy: control commands meant for the client, kept in order so they can be
// read back.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.IClientViewProxy;

public class ClientViewProxy implements IClientViewProxy {

    public record ControlMethod(String key, String methodName, List<Object> args) {
    }

    private final List<ControlMethod> controlMethods = new ArrayList<>();

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        controlMethods.add(new ControlMethod(key, methodName, Arrays.asList(args)));
    }

    public List<ControlMethod> getControlMethods() {
        return controlMethods;
    }
}
