/*
 * Loads one product's details from the web service in the background and opens ProductAct with the
 * raw response under "data" plus a "canBeBooked" flag taken from the caller. doInBackground
 * records the flag in a field so onPostExecute, which AsyncTask runs after it on the UI thread,
 * can forward it. An empty or failed response shows a network-failure dialog on the
 * ProductSearchListAct instead.
 */
package cn.norvofen.gira.asynctask;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import cn.norvofen.gira.GirandroidWebService;
import cn.norvofen.gira.R;
import cn.norvofen.gira.act.ProductAct;
import cn.norvofen.gira.act.ProductSearchListAct;

import java.io.IOException;
import java.util.HashMap;

public class GetProductTask extends AsyncTask<Object, Integer, String> {
	private static final String URL = "http://www.travel.example/GiraWebServ/WS/rest/product/getProductJson";
	private static final String TAG = GetProductTask.class.getSimpleName();
	private ProgressDialog progressDialog;
	private ProductSearchListAct activity;
	/**
	 * Stays false unless doInBackground receives its two arguments.
	 */
	private boolean canBeBooked = false;

	public GetProductTask(ProductSearchListAct activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = null;
		// Expects the query map and then a booking flag; any other count skips the request.
		if (params != null && params.length == 2) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> queryParams = (HashMap<String, String>) params[0];
			// Boolean.parseBoolean is true only for "true" in any letter case: Boolean.TRUE or
			// "TRUE" give true, while "yes" or "1" give false.
			canBeBooked = Boolean.parseBoolean(params[1].toString());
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

		if (!TextUtils.isEmpty(result)) {
			Intent intent = new Intent(activity, ProductAct.class);
			intent.putExtra("data", result);
			intent.putExtra("canBeBooked", canBeBooked);
			activity.startActivity(intent);
		} else {
			new AlertDialog.Builder(activity).setMessage(R.string.error_network_failure)
					.setPositiveButton(R.string.confirm, null).show();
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
