/*
 * Background worker that fetches the results body through UrlFetchTask.fetch. When the body is not
 * blank, it stores it under key "data" in the private "DATA" preferences and reports success. A
 * blank body fails the work and leaves the stored value untouched.
 */
package com.melvinix.loteria;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Downloads the latest results in the background, so that MainActivity shows them from its cache
 * ("DATA" under "data") on its next start.
 */
public class DownloadDataService extends Worker {

    public DownloadDataService(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Builds a one-time request for this worker with no constraints or tags; enqueuing it is left
     * to the caller.
     */
    public static OneTimeWorkRequest createWorkRequest() {
        return new OneTimeWorkRequest.Builder(DownloadDataService.class).build();
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // "" when the GET failed or the server answered with an error status.
        String body = UrlFetchTask.fetch(context);
        // trim makes a whitespace-only body count as a failure as well.
        if (body.trim().isEmpty()) {
            return Result.failure();
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("DATA", Context.MODE_PRIVATE).edit();
        editor.putString("data", body);
        // apply writes asynchronously, so success can be returned before the value reaches disk.
        editor.apply();
        return Result.success();
    }
}
