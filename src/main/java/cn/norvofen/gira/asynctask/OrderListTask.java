/*
 * Fetches a page of orders from the web service and opens OrderListAct with the raw response and
 * any day and status filters the caller gave. The filters travel from doInBackground to
 * onPostExecute in fields, which AsyncTask's ordering of these callbacks makes visible on the UI
 * thread. Callers can ask for the launching activity to be finished once the request ends, whether
 * it succeeded or not.
 */
package cn.norvofen.gira.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.norvofen.gira.GirandroidWebService;
import cn.norvofen.gira.R;
import cn.norvofen.gira.act.OrderListAct;

import java.io.IOException;
import java.util.HashMap;

public class OrderListTask extends AsyncTask<Object, Integer, String> {
	private static final String URL = "http://www.travel.example/GiraWebServ/WS/rest/order/orders";
	private static final String TAG = OrderListTask.class.getSimpleName();
	private ProgressDialog progressDialog;
	private String day;
	private String status;
	/**
	 * When true, the calling activity is finished at the end of onPostExecute, on both the success
	 * and failure paths.
	 */
	private boolean finishParent = false;
	private Activity activity;
	
	public OrderListTask(Activity activity, boolean finishParent) {
		this.activity = activity;
		this.finishParent = finishParent;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = null;
		// Takes the query map, then the day and status strings; any other count skips the request.
		if (params != null && params.length == 3) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> queryParams = (HashMap<String, String>) params[0]; 
			day = (String) params[1];
			status = (String) params[2];
			try {
				result = GirandroidWebService.getRestfulResponse(URL, queryParams);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		progressDialog.dismiss();
		progressDialog = null;
		
		Log.d(TAG, "result = " + result);
		if (!TextUtils.isEmpty(result)){
			Intent intent = new Intent(activity, OrderListAct.class);
			intent.putExtra("data", result);
			// Only null is skipped here; an empty string is still added as an extra.
			if (day != null) {
				intent.putExtra("day", day);
			}
			if (status != null) {
				intent.putExtra("status", status);
			}
			activity.startActivity(intent);
		} else {
			// A Toast is not bound to this activity's window, so it still shows if finishParent
			// closes the activity just below.
			Toast.makeText(activity, R.string.error_network_failure, Toast.LENGTH_SHORT).show();
		}
		if (finishParent) {
			activity.finish();	
		}
	}

	@Override
	protected void onPreExecute() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(activity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(activity.getText(R.string.please_wait));
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}
	}
}
