package com.melvinix.loteria;

import android.content.Context;
import android.os.AsyncTask;

import common.ResultsListener;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the bare server_url. An exception or an error status yields "", and an empty or blank
 * body is reported as (false, ""). Any other body is reported as (true, body).
 */
class UrlFetchTask
  extends AsyncTask<Void, Void, String>
{
  ResultsListener callback;
  Context context;
  
  public UrlFetchTask(Context context, ResultsListener callback)
  {
    this.context = context;
    this.callback = callback;
  }
  
  @Override
  protected String doInBackground(Void... params)
  {
    return fetch(context);
  }
  
  /**
   * The GET itself, also run by DownloadDataService on its worker thread.
   */
  static String fetch(Context context)
  {
    try
    {
      Request request = new Request.Builder().url(context.getString(R.string.server_url)).build();
      Response response = MyApplication.httpClient.newCall(request).execute();
      String body = response.body().string();
      response.close();
      return response.isSuccessful() ? body : "";
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return "";
  }
  
  @Override
  protected void onPostExecute(String result)
  {
    if ((result == null) || (result.trim().isEmpty()))
    {
      callback.onResultsReceived(Boolean.valueOf(false), "");
      return;
    }
    callback.onResultsReceived(Boolean.valueOf(true), result);
  }
}
