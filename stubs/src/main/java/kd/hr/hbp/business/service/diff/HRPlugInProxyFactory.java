// Stand-in for the HR base's HRPlugInProxyFactory: a proxy over the plug-ins bound to the extension point in the
// module settings, falling back to the default implementation given.
package kd.hr.hbp.business.service.diff;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;

import standin.Settings;

public final class HRPlugInProxyFactory {
    private HRPlugInProxyFactory() {
    }

    public static <T> HRPluginProxy<T> create(T defaultImpl, Class<T> type, String extPoint, Object filter) {
        List<T> plugins = new ArrayList<>();
        Object bound = Settings.binding("extensionPoints", extPoint);
        if (bound instanceof JSONArray) {
            for (Object className : (JSONArray) bound) {
                try {
                    plugins.add(type.cast(Class.forName((String) className).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create plug-in " + className, e);
                }
            }
        }
        return new HRPluginProxy<>(defaultImpl, plugins);
    }
}
