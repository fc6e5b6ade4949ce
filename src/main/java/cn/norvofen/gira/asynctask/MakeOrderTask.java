/*
 * Submits a new order to the web service in the background and tells the user on OrderAct whether
 * it went through. onPostExecute first dismisses the spinner from onPreExecute, then reads the
 * JSON response: success shows a confirmation whose button fetches the first page of the user's
 * orders through OrderListTask, failure shows the server's "msg", and unparseable or empty replies
 * show the raw text or a network-failure message.
 */
package cn.norvofen.gira.asynctask;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import cn.norvofen.gira.GirandroidWebService;
import cn.norvofen.gira.R;
import cn.norvofen.gira.act.OrderAct;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MakeOrderTask extends AsyncTask<Object, Integer, String> {
	private static final String URL = "http://www.travel.example/GiraWebServ/WS/rest/order/mkorder";
	private static final String TAG = MakeOrderTask.class.getSimpleName();
	private ProgressDialog progressDialog;
	private OrderAct activity;

	public MakeOrderTask(OrderAct activity) {
		this.activity = activity;
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = null;
		// One argument, the query HashMap, is required; with any other count result stays null and
		// the network-failure dialog follows.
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
			try {
				JSONObject jo = new JSONObject(result);
				// An absent "success" is read as true, so only an explicit false takes the error
				// branch.
				if (jo.optBoolean("success", true)) {
					new AlertDialog.Builder(activity).setMessage(R.string.order_make_done)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Reads the id saved by LoginTask, or the literal default if
									// none is stored.
									String userId = PreferenceManager.getDefaultSharedPreferences(activity)
											.getString("login_user_id", "12");
									// get the first page of user orders
									OrderListTask task = new OrderListTask(activity, true);
									HashMap<String, String> params = new HashMap<String, String>(3);
									params.put("u", userId); 
									params.put("idx", "0"); 
									params.put("ps", "25");
									// Page index 0 with 25 orders per page; the two empty strings
									// satisfy OrderListTask's three-argument check and are
									// forwarded as empty day and status extras.
									task.execute(params, "", "");
								}
							}).show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(jo.optString("msg")).setPositiveButton(R.string.confirm, null).show();
				}
			} catch (JSONException e) {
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
