// Stand-in for AppUpdateInfoForInstall of the Baidu auto-update SDK: a build already downloaded and
// waiting to be installed. The stand-in update service never has one.
package com.baidu.autoupdatesdk;

public class AppUpdateInfoForInstall {
    private String installPath = "";

    public String getInstallPath() {
        return installPath;
    }
}
