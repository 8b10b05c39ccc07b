/*
 * Binder-side creator: every delegate request returns the one shared
 * DocumentSkewCorrectionImpl.instance, which is also kept in the public remoteDscDelegate field.
 */
package com.huawei.hms.mlkit.dsc;

import android.os.RemoteException;

import com.huawei.hms.mlkit.dsc.common.IRemoteDscCreator;
import com.huawei.hms.mlkit.dsc.common.IRemoteDscDelegate;

public class DocumentSkewCorrectionCreator extends IRemoteDscCreator.Stub {

    public IRemoteDscDelegate remoteDscDelegate = null;

    @Override
    public IRemoteDscDelegate newRemoteDocumentSkewCorrectionDelegate() throws RemoteException {
        remoteDscDelegate = DocumentSkewCorrectionImpl.instance;
        return remoteDscDelegate;
    }
}
