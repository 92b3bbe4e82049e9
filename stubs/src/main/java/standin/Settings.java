// Stand-in for the platform's module configuration: the module's settings (classpath hpdi/settings.json): queues, jobs, events, extension
// points, coordination scenes and app ids bound by the module.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class Settings {
    private static JSONObject settings;

    private Settings() {
    }

    public static synchronized JSONObject get() {
        if (settings == null) {
            try (InputStream in = Settings.class.getClassLoader().getResourceAsStream("hpdi/settings.json")) {
                settings = in == null ? new JSONObject() : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read hpdi/settings.json", e);
            }
        }
        return settings;
    }

    /** The object bound under section/key, or null. */
    public static Object binding(String section, String key) {
        JSONObject s = get().getJSONObject(section);
        return s == null ? null : s.get(key);
    }
}
