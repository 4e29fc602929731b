/* Stand-in for the client of the cloud storage server's dataset service (DatasetAccessHttpClient):
 * deleting a media file deletes the cloud PC's file, i.e. the file of the object id in the folder named by
 * c5video.cloud. */
package com.galdador.cloudbaselib.httpclient;

import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.stubs.LoopbackHttpServer;

import java.io.File;

public class DatasetAccessHttpClient {
    private final CcdiClient.LocalHttpInfo mLocalHttpInfo;

    public DatasetAccessHttpClient(CcdiClient.LocalHttpInfo localHttpInfo, String accountId, String appName) {
        mLocalHttpInfo = localHttpInfo;
    }

    public boolean deleteMediaFile(String objectId, String cloudPcId, String datasetType) {
        File file = LoopbackHttpServer.cloudFile(objectId);
        return mLocalHttpInfo.isValid() && file != null && file.isFile() && file.delete();
    }
}
