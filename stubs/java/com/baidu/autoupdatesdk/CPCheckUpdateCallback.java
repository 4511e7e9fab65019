// Stand-in for CPCheckUpdateCallback of the Baidu auto-update SDK: the answer to an update check.
package com.baidu.autoupdatesdk;

public interface CPCheckUpdateCallback {
    void onCheckUpdateCallback(AppUpdateInfo info, AppUpdateInfoForInstall infoForInstall);
}
