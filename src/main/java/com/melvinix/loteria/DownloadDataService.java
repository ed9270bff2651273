package com.melvinix.loteria;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the latest results in the background, so that MainActivity shows them from its cache
 * ("DATA" under "data") on its next start.
 */
public class DownloadDataService extends Worker {

    public DownloadDataService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static OneTimeWorkRequest createWorkRequest() {
        return new OneTimeWorkRequest.Builder(DownloadDataService.class).build();
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        try {
            Request request = new Request.Builder().url(context.getString(R.string.server_url)).build();
            Response response = MyApplication.appComponent.newCall(request).execute();
            String body = response.body().string();
            response.close();
            if (!response.isSuccessful() || body.trim().isEmpty()) {
                return Result.failure();
            }
            SharedPreferences.Editor editor = context.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit();
            editor.putString("data", body);
            editor.apply();
            return Result.success();
        } catch (Exception e) {
            e.printStackTrace();
            return Result.failure();
        }
    }
}
