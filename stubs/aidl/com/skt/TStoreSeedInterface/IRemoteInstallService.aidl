// Stand-in: the interface of the T store seed install service (com.skt.skaf.Z0000TSEED/.SeedService),
// outside code; only the methods InstallSktApk calls.
package com.skt.TStoreSeedInterface;

import android.net.Uri;
import com.skt.TStoreSeedInterface.IInstallCallback;

interface IRemoteInstallService {
    void registerInstallCallback(IInstallCallback callback);
    void unRegisterInstallCallback(IInstallCallback callback);
    void installApk(in Uri apkUri);
}
