/*
 * Runs one RequestSender call off the main thread and hands its result to an APIInterface
 * callback. The argument array chooses the call: five arguments always mean a login, otherwise the
 * first argument picks an operation and the rest are its string parameters. PreExecute fires
 * before the work starts, and PostExecute fires with the result, or with null when the task is
 * cancelled.
 */
package com.cydavex.argusmobile.utils;

import android.os.AsyncTask;

import com.cydavex.argusmobile.models.LogLevel;

public class APICall<T> extends AsyncTask<Object, Void, T> {

    final static private String TAG = "APICall.java";
    /**
     * Must be set through setAPICallback before execute, because each lifecycle hook calls it
     * directly.
     */
    private APIInterface api;

    public enum request_option{
        PATCH_REQUEST, SEND_LOGIN,
        CONNECTION_SUCCESSFUL, GET_TEMPLATES, GET_RECORD, GET_RECORDS,
        GET_IMAGE
    }

    public void setAPICallback(APIInterface apiInterface)
    {
        LogLevel.verbose(TAG, "#### setAPICallback ####");
        api = apiInterface;
    }

    @Override
    protected T doInBackground(Object... args) {

        LogLevel.verbose(TAG, "#### doInBackground ####");

        // 5: LOGIN
        if(args.length == 5){
            return (T) RequestSender.sendLoginRequest(args[1].toString(), args[2].toString(), args[3].toString(), args[4].toString());
        }

        // For example, execute(GET_RECORD, a, b) reaches getRecord(a, b).
        switch ((request_option) args[0])
        {
            case PATCH_REQUEST: return (T) RequestSender.setLocationPatchRequest(args[1].toString(), args[2].toString(), args[3].toString());
            case CONNECTION_SUCCESSFUL: return (T) RequestSender.isURLConnectionSuccessful(args[1].toString());
            case GET_TEMPLATES: return (T) RequestSender.getTemplates(args[1].toString(), args[2].toString());
            case GET_RECORD: return (T) RequestSender.getRecord(args[1].toString(), args[2].toString());
            case GET_RECORDS: return (T) RequestSender.getRecords(args[1].toString(), args[2].toString());
            case GET_IMAGE: return (T) RequestSender.getImage(args[1].toString(), args[2].toString());
            // SEND_LOGIN with fewer or more than five arguments ends up here and yields null.
            default: return null;
        }
    }

    @Override
    protected void onPreExecute() {
        api.PreExecute();
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(T result) {
        api.PostExecute(result);
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        // Cancellation still reports through PostExecute, with null, so the listener always gets a
        // completion call.
        api.PostExecute(null);
        super.onCancelled();
    }
}
