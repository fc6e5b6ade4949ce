/*
 * Runs a product search on the web service and opens ProductSearchListAct with the raw results and
 * whichever of the five filter strings were given. doInBackground keeps the filters and a
 * network-error flag in fields for onPostExecute to read on the UI thread afterwards. When nothing
 * comes back, that flag chooses between a network-failure and an empty-result message.
 */
package cn.norvofen.gira.asynctask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import cn.norvofen.gira.GirandroidWebService;
import cn.norvofen.gira.R;
import cn.norvofen.gira.act.ProductSearchListAct;

import java.io.IOException;
import java.util.HashMap;

public class SearchProductTask extends AsyncTask<Object, Integer, String> {
	private static final String URL = "http://www.travel.example/GiraWebServ/WS/rest/search/searchProducts";
	private static final String TAG = SearchProductTask.class.getSimpleName();
	private ProgressDialog progressDialog;
	private Activity activity;
	/**
	 * Set only when the request throws IOException, so a null or empty reply without an exception
	 * counts as an empty search.
	 */
	private boolean networkError = false;
	private String category;
	private String price;
	private String time;
	private String keyword;
	private String publisher;

	public SearchProductTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = null;
		// Expects the query map followed by category, price, time, keyword and publisher; any
		// other count sends no request and ends in the empty-result dialog, since networkError
		// stays false.
		if (params != null && params.length == 6) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> queryParams = (HashMap<String, String>) params[0]; 
			category = (String) params[1];
			price = (String) params[2];
			time = (String) params[3];
			keyword = (String) params[4];
			publisher = (String) params[5];
			try {
				result = GirandroidWebService.getRestfulResponse(URL, queryParams);
			} catch (IOException e) {
				e.printStackTrace();
				networkError = true;
			}
		}

		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		progressDialog.dismiss();
		progressDialog = null;
		
		Log.d(TAG, "result = " + result);

		if (!TextUtils.isEmpty(result)) {
			Intent intent = new Intent(activity, ProductSearchListAct.class);
			intent.putExtra("data", result);
			// Null filters are left off the intent; non-null ones, even empty strings, are passed
			// on.
			if (category != null) {
				intent.putExtra("category", category);
			}
			if (price != null) {
				intent.putExtra("price", price);
			}
			if (time != null) {
				intent.putExtra("time", time);
			}
			if (keyword != null) {
				intent.putExtra("keyword", keyword);
			}
			if (publisher != null) {
				intent.putExtra("publisher", publisher);
			}
			activity.startActivity(intent);
		} else {
			// Example: a thrown IOException gives the network-failure text, while an empty body
			// from the service gives the empty-search text.
			new AlertDialog.Builder(activity).setMessage(networkError ? R.string.error_network_failure
					: R.string.search_empty_result)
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
