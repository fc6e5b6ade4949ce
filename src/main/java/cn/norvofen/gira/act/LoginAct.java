/*
 * Collects a user name and password and starts a background login: onLogin checks the two fields
 * in order and either shows an alert for the first empty one or passes both, in one map, to a new
 * LoginTask.
 */
package cn.norvofen.gira.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.norvofen.gira.R;
import cn.norvofen.gira.asynctask.LoginTask;

import java.util.HashMap;

public class LoginAct extends Activity {

	private EditText etUserName;
	private EditText etPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		etUserName = (EditText) findViewById(R.id.etUserName);
		etPassword = (EditText) findViewById(R.id.etPassword);
	}

	public void onLogin(View view) {
		String userName = etUserName.getText().toString();
		String password = etPassword.getText().toString();
		// The name is checked first, so when both fields are empty only the user-name message
		// appears.
		if (TextUtils.isEmpty(userName)) {
			new AlertDialog.Builder(this).setMessage(R.string.error_username_empty)
					.setPositiveButton(R.string.confirm, null).show();
		} else if (TextUtils.isEmpty(password)) {
			new AlertDialog.Builder(this).setMessage(R.string.error_password_empty)
					.setPositiveButton(R.string.confirm, null).show();
		} else {
			// The map holds exactly these two entries and is the task's single argument.
			HashMap<String, String> params = new HashMap<String, String>(2);
			params.put("u", userName);
			params.put("p", password);
			LoginTask task = new LoginTask(this);
			task.execute(params);
		}
	}
}
