/*
 * Logs a user in through the web service and, on success, stores the returned id and name in the
 * default SharedPreferences before moving from LoginAct to SearchProductAct. The request runs in
 * doInBackground behind a spinner; onPostExecute turns the response into a map with JSONUtil and
 * chooses between navigation, showing the server's text, or a network-failure dialog. The stored
 * "login_user_id" is read later by the order tasks to build their requests.
 */
package cn.norvofen.gira.asynctask;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import cn.norvofen.gira.GirandroidWebService;
import cn.norvofen.gira.R;
import cn.norvofen.gira.act.LoginAct;
import cn.norvofen.gira.act.SearchProductAct;
import cn.norvofen.gira.util.JSONUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LoginTask extends AsyncTask<Object, Integer, String> {
	private static final String URL = "https://www.travel.example/GiraWebServ/WS/rest/user/login";
	private static final String TAG = LoginTask.class.getSimpleName();
	private ProgressDialog progressDialog;
	private LoginAct activity;

	public LoginTask(LoginAct activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = null;
		// One argument, the query HashMap, is required; other counts send nothing and show the
		// network-failure dialog.
		if (params != null && params.length == 1) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> queryParams = (HashMap<String, String>) params[0]; 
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
			Map<String, Object> user = JSONUtil.toHashMap(result);
			// Both "id" and "name" must be present; a response without them, such as an error
			// message, is shown verbatim.
			if (user != null && user.get("id") != null && user.get("name") != null) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
				SharedPreferences.Editor editor = sp.edit();
				String userId = user.get("id").toString();
				editor.putString("login_user_id", userId);
				editor.putString("login_user_name", user.get("name").toString());
				// commit writes synchronously and reports success; when it returns false nothing
				// further happens and the login screen stays open without a message.
				if (editor.commit()) {
					Intent intent = new Intent(activity, SearchProductAct.class);
					intent.putExtra("userId", userId);
					activity.startActivity(intent);
					// Finishing LoginAct removes it from the back stack, so Back from the search
					// screen does not return to login.
					activity.finish();
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(result).setPositiveButton(R.string.confirm, null).show();
			}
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
