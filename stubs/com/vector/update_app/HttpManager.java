package com.vector.update_app;

import java.io.File;
import java.util.Map;

/**
 * Stand-in for HttpManager of the update-app library (com.vector.update_app, not served by any registry here): the
 * network adapter that the app implements (UpdateAppHttpUtil) for its update check.
 */
public interface HttpManager {

    void asyncGet(String url, Map<String, String> params, Callback callBack);

    void asyncPost(String url, Map<String, String> params, Callback callBack);

    void download(String url, String path, String fileName, FileCallback callback);

    interface Callback {
        void onResponse(String result);

        void onError(String error);
    }

    interface FileCallback {
        void onProgress(float progress, long total);

        void onResponse(File file);

        void onBefore();

        void onError(String error);
    }
}
