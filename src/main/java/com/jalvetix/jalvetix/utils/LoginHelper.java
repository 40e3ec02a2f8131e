/*
 * Logs the user back in from the email and password saved in the "JalvetixPreferences"
 * SharedPreferences. This only happens when both values are non-empty and AppConfig holds no user
 * yet. getLogin calls WSManager.loginUser on a background thread. Its onPostExecute stores the
 * returned User in AppConfig on the main thread. Failures are only printed, so the user stays
 * unset.
 */
package com.jalvetix.jalvetix.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.jalvetix.jalvetix.util.exceptions.GrpApiException;
import com.jalvetix.jalvetix.util.exceptions.NetworkException;
import com.jalvetix.jalvetix.util.model.User;
import com.jalvetix.jalvetix.webservice.AppConfig;
import com.jalvetix.jalvetix.webservice.WSManager;

import org.json.JSONException;

public class LoginHelper {

	/**
	 * Static so the nested static task can pass it to loginUser. doAutoLogin sets it before
	 * starting the task.
	 */
	static Activity context;

	public static void doAutoLogin(Activity ctx){

		SharedPreferences sp = ctx.getSharedPreferences("JalvetixPreferences", Context.MODE_PRIVATE);
		context = ctx;
		String mail = sp.getString("email", "");
		String password = sp.getString("password", "");
		if(!mail.equals("") && !password.equals("") && AppConfig.getInstance().getUser()==null){
			new getLogin().execute(mail,password);
		} 

	}

	public static class getLogin extends AsyncTask<String, Void, User>{
		@Override
		protected User doInBackground(String... params) {
			User res = null;
			try {
				// params[0] is the email and params[1] the password, in the order doAutoLogin
				// passes them.
				res = WSManager.getInstance().loginUser(params[0], params[1], false, context);
			} catch (NetworkException e) {
				e.printStackTrace();
			}  catch (GrpApiException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return res;
		}

		@Override
		protected void onPostExecute(User res) {
			// A null result, from any caught failure, leaves AppConfig untouched.
			if(res != null){
				try {
					AppConfig.getInstance().setUser(res);
				} catch (Exception eio) {

				}
			}
		}
	}
}
