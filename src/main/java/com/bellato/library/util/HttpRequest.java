/*
 * Runs one RestClient call off the main thread and reports the outcome to an optional callback.
 * Callers chain setParams, then optionally addBody, then run. run uses the shared thread pool
 * executor, so several requests can be in flight at once.
 */
package com.bellato.library.util;

import android.os.AsyncTask;

public class HttpRequest extends AsyncTask<String, Void, RestClient> {


    /**
     * backgroundTask runs on the worker thread right after the call. postExecuteTask runs later on
     * the main thread with the same three values.
     */
    public interface HttpCallback {
        void postExecuteTask(int result, String resultBody, String error);

        void backgroundTask(int result, String resultBody, String error);
    }

    private HttpCallback callback;
    private RestClient client;
    private RestClient.RequestMethod method;
    private String body;

    public HttpRequest setParams(RestClient client, RestClient.RequestMethod method, HttpCallback callback) {
        this.client = client;
        this.method = method;
        this.callback = callback;
        return this;
    }

    public HttpRequest addBody(String body) {
        this.body = body;
        return this;
    }

    public HttpRequest run() {
        executeOnExecutor(THREAD_POOL_EXECUTOR);
        return this;
    }

    @Override
    protected RestClient doInBackground(String... params) {
        // Any exception, including one thrown by backgroundTask, is swallowed and the client is
        // still returned. postExecuteTask then reports whatever code, data and error the client
        // holds.
        try {
            // Common headers
            client.AddHeader("Accept", "application/json, text/plain, text/xml, */*");
            client.AddHeader("Authorization", "1234567890");
            client.Execute(method, body);
            if (callback != null) {
                callback.backgroundTask(client.responseCode, client.responseData, client.errorMessage);
            }
        } catch (Exception e) {
            // Do nothing!!
        }
        return client;
    }

    @Override
    protected void onPostExecute(RestClient client) {
        if (callback != null) {
            callback.postExecuteTask(client.responseCode, client.responseData, client.errorMessage);
        }
    }

}
