/*
 * Connects a caller to the JobScheduler. scheduleRequest flattens a HashMap of form fields into
 * job extras and schedules a job that needs any network. onStartJob turns the extras back into
 * POST parameters, sends them to web_url through the shared Volley queue, and reports the outcome
 * with jobFinished, asking for a reschedule after a server error, an unreadable reply or a network
 * failure. A reply with error false also marks the token as uploaded in AccountUtils, whatever
 * fields were sent.
 */
package com.priribex.mytelanganastore.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.priribex.mytelanganastore.R;
import com.priribex.mytelanganastore.helper.ApplicationRequest;
import com.priribex.mytelanganastore.utils.AccountUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a set of form fields to the server once the device has a network. Once the server accepts
 * them, the token counts as uploaded; a failure runs the job again later.
 */
public class NetworkRequestJobService extends JobService {

    /**
     * Schedules a one-off job under the tag, replacing one already scheduled under it. The fields
     * come as a HashMap under param_post_param.
     */
    @SuppressWarnings("unchecked")
    public static void scheduleRequest(Context context, Bundle extras, String tag) {
        // The bundle must hold a HashMap under param_post_param. A missing entry makes the loop
        // below throw a NullPointerException.
        HashMap<String, String> params = (HashMap<String, String>) extras.getSerializable(context.getString(R.string.param_post_param));
        // Job extras hold no HashMap, so the fields travel one by one.
        PersistableBundle bundle = new PersistableBundle();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        // The job id is the tag's hashCode, so scheduling again under the same tag replaces the
        // pending job instead of adding a second one.
        JobInfo jobInfo = new JobInfo.Builder(tag.hashCode(), new ComponentName(context, NetworkRequestJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setExtras(bundle)
                .build();
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        scheduler.schedule(jobInfo);
    }

    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        final PersistableBundle extras = jobParameters.getExtras();
        // The request runs on Volley's own threads, so the job stays open until one of the
        // listeners calls jobFinished.
        StringRequest request = new StringRequest(Request.Method.POST, getString(R.string.web_url), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The reply must be a JSON object with a boolean under the post_error key.
                    // Anything else throws JSONException and is retried.
                    boolean error = new JSONObject(response).getBoolean(getString(R.string.post_error));
                    if (!error)
                        AccountUtils.setTokenStatus(NetworkRequestJobService.this, true);
                    // Passing error as the reschedule flag retries when the server reported an
                    // error and ends the job when it did not.
                    jobFinished(jobParameters, error);
                } catch (JSONException e) {
                    jobFinished(jobParameters, true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Timeouts, HTTP errors and a missing connection all end here and are retried
                // later.
                jobFinished(jobParameters, true);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Volley calls getParams when it builds the request body. It reads the extras
                // captured from this job, where scheduleRequest stored every value as a string.
                for (String key : extras.keySet()) {
                    params.put(key, extras.getString(key));
                }
                return params;
            }
        };
        ApplicationRequest.getInstance(this).addToRequestQueue(request);
        // true tells the system the work continues asynchronously, which keeps the job alive until
        // jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // true asks for the job to be rescheduled if the system stops it before jobFinished, for
        // example when the network is lost. The request already queued in Volley is not cancelled
        // here.
        return true;
    }
}
