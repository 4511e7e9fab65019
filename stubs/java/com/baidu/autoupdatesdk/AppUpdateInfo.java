// Stand-in for AppUpdateInfo of the Baidu auto-update SDK: the offered build's details. The
// stand-in update service never offers one, so no instance is made.
package com.baidu.autoupdatesdk;

public class AppUpdateInfo {
    private long appPathSize;
    private long appSize;
    private int appVersionCode;
    private String appChangeLog = "";
    private int forceUpdate;

    public long getAppPathSize() {
        return appPathSize;
    }

    public long getAppSize() {
        return appSize;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public String getAppChangeLog() {
        return appChangeLog;
    }

    public int getForceUpdate() {
        return forceUpdate;
    }
}
