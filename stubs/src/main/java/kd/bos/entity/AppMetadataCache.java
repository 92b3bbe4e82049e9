// Stand-in for the platform's AppMetadataCache: apps by number from the module settings ("apps": number -> id).
package kd.bos.entity;

import standin.Settings;

public final class AppMetadataCache {
    private AppMetadataCache() {
    }

    /** The app of that number, or null when the settings name none. */
    public static AppInfo getAppInfo(String appNumber) {
        Object id = Settings.binding("apps", appNumber);
        return id == null ? null : new AppInfo(String.valueOf(id), appNumber);
    }
}
