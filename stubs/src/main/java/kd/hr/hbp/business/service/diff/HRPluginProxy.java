// Stand-in for the HR base's HRPluginProxy: calls the plug-ins bound to an extension point in the module settings
// ("extensionPoints": point -> class names), or the default implementation when none is bound.
package kd.hr.hbp.business.service.diff;

import java.util.List;
import java.util.function.Function;

public class HRPluginProxy<T> {
    private final T defaultImpl;
    private final List<T> plugins;

    HRPluginProxy(T defaultImpl, List<T> plugins) {
        this.defaultImpl = defaultImpl;
        this.plugins = plugins;
    }

    /** Runs the call on each bound plug-in in order (or on the default when none is bound); returns the last result. */
    public <R> R callReplaceIfPresent(Function<T, R> call) {
        if (plugins.isEmpty()) {
            return defaultImpl == null ? null : call.apply(defaultImpl);
        }
        R result = null;
        for (T plugin : plugins) {
            result = call.apply(plugin);
        }
        return result;
    }
}
