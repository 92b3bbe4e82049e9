// Stand-in for the platform's BOSRuntime: of the stand-in's apps only "bos" is a platform (BOS) app.
package kd.bos.entity;

public final class BOSRuntime {
    private BOSRuntime() {
    }

    public static boolean isBOSApp(String appId) {
        return "bos".equalsIgnoreCase(appId);
    }
}
