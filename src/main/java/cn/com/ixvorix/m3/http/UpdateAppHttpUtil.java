/*
 * Adapts OkHttpUtils to the update library's HttpManager interface, so that library can run its
 * GET, POST and file-download requests through it. Each method builds one OkHttpUtils request and
 * passes an anonymous callback that forwards results to the caller's callback. GET and POST hand
 * over the body as a string, while download streams to a file and reports progress on the way. All
 * three failure paths turn the exception and response into one text through validateError.
 */
package cn.com.ixvorix.m3.http;

import com.vector.update_app.HttpManager;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 更新应用网络请求适配器
 *
 */
public class UpdateAppHttpUtil implements HttpManager {
    //异步GET请求
    @Override
    public void asyncGet(String url, Map<String, String> params, final Callback callBack) {
        // The params map is appended to the URL as query parameters, and the response body reaches
        // callBack as a single string.
        OkHttpUtils.get()
                .url(url)
                .params(params)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Response response, Exception e, int id) {
                        // A failure reaches the caller as text only, in the form built by
                        // validateError, never as the raw exception.
                        callBack.onError(validateError(e, response));
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        callBack.onResponse(response);
                    }

                });
    }

    //异步POST请求
    @Override
    public void asyncPost(String url, Map<String, String> params, final Callback callBack) {
        // Same flow as asyncGet, except that params are sent as form fields in the request body.
        OkHttpUtils.post()
                .url(url)
                .params(params)
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Response response, Exception e, int id) {
                        callBack.onError(validateError(e, response));
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        callBack.onResponse(response);
                    }

                });
    }

    //文件下载
    @Override
    public void download(String url, String path, String fileName, final FileCallback callback) {
        // FileCallBack writes the body to the file fileName inside directory path, then hands the
        // finished File to onResponse.
        OkHttpUtils.get()
                .url(url)
                .build()
                .execute(new FileCallBack(path, fileName) {
                    //下载中
                    @Override
                    public void inProgress(float progress, long total, int id) {
                        // Forwards FileCallBack's progress fraction and total byte count unchanged
                        // to the update callback.
                        callback.onProgress(progress, total);
                    }

                    //下载完成
                    @Override
                    public void onResponse(File file, int id) {
                        callback.onResponse(file);
                    }

                    //下载前
                    @Override
                    public void onBefore(Request request, int id) {
                        // The base FileCallBack setup runs before the caller is told the download
                        // is starting.
                        super.onBefore(request, id);
                        callback.onBefore();
                    }

                    //下载失败
                    @Override
                    public void onError(Call call, Response response, Exception e, int id) {
                        callback.onError(validateError(e, response));
                    }


                });

    }

    /**
     * The error text for the callbacks: the HTTP code and message when the server answered, else the exception.
     */
    private String validateError(Exception error, Response response) {
        // A server reply takes priority over the exception: a 404 gives "HTTP 404 Not Found", and
        // with no response, such as a connection failure, the exception's toString is used.
        if (response != null) {
            return "HTTP " + response.code() + " " + response.message();
        }
        return error.toString();
    }
}
