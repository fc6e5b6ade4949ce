/*
 * Searches providers on the web service in the background and hands the raw result, with the
 * category, type and site filters that were set, to ProviderSearchListAct. Fields filled in
 * doInBackground carry those filters and an I/O-failure flag into onPostExecute, which AsyncTask
 * runs on the UI thread after the background step. An empty reply leads to a dialog whose text
 * depends on that flag.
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
import cn.norvofen.gira.act.ProviderSearchListAct;

import java.io.IOException;
import java.util.HashMap;

public class SearchProviderTask extends AsyncTask<Object, Integer, String> {
	private static final String URL = "http://www.travel.example/GiraWebServ/WS/rest/search/searchProviders";
	private static final String TAG = SearchProviderTask.class.getSimpleName();
	private ProgressDialog progressDialog;
	private Activity activity;
	/**
	 * True only after an IOException; any other empty outcome is reported as an empty search.
	 */
	private boolean networkError = false;
	private String category;
	private String type;
	private String site;

	public SearchProviderTask(Activity activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = null;
		// Four arguments: the query map, then category, type and site; other counts skip the
		// request and show the empty-result message.
		if (params != null && params.length == 4) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> queryParams = (HashMap<String, String>) params[0]; 
			category = (String) params[1];
			type = (String) params[2];
			site = (String) params[3];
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
			Intent intent = new Intent(activity, ProviderSearchListAct.class);
			intent.putExtra("data", result);
			// Null filters are omitted from the intent, while empty strings are still passed.
			if (category != null) {
				intent.putExtra("category", category);
			}
			if (type != null) {
				intent.putExtra("type", type);
			}
			if (site != null) {
				intent.putExtra("site", site);
			}
			activity.startActivity(intent);
		} else {
			// Example: a thrown IOException gives the network-failure text, while the service
			// returning an empty body gives the empty-search text.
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
