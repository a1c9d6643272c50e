package uk.co.calreno.passwordpig.lib;

import android.app.Activity;
import android.app.ProgressDialog;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;
import uk.co.calreno.passwordpig.R;

/**
 * Hands a JSON success to onSuccess(JSONObject), caching it when RestClient asked for that, and
 * shows a progress dialog while the request runs.
 */
public class CreateaResponseHandler extends JsonHttpResponseHandler
{
    public boolean shouldCache;
    public String url;

    private Activity mActivity;
    private ProgressDialog mProgressDialog;

    public CreateaResponseHandler(Activity activity)
    {
        mActivity = activity;
    }

    public void start()
    {
        start(true, false);
    }

    public void start(boolean shouldProgress, boolean shouldCache)
    {
        if (shouldProgress && !mActivity.isFinishing())
        {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            mProgressDialog.setContentView(R.layout.dialog_loading);
        }
    }

    /**
     * Called with the client before the request is sent; subclasses may set it up further.
     */
    public void preStart(RestClient restClient)
    {
    }

    public void onSuccess(JSONObject response)
    {
        if (shouldCache && url != null)
            RestClient.writeObjectsToDisk(mActivity, response, url);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response)
    {
        onSuccess(response);
    }

    @Override
    public void onFinish()
    {
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }
}
