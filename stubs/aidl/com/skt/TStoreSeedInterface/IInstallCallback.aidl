// Stand-in: the callback of the T store seed install service, outside code; the methods InstallSktApk implements.
package com.skt.TStoreSeedInterface;

interface IInstallCallback {
    void installError(int errorCode, String errorValue);
    void installFail(String packageName, int returnCode);
    void installNotify(String apkURI, boolean isCoreApp, int notiType);
    void installSuccess(String packageName, int returnCode);
}
