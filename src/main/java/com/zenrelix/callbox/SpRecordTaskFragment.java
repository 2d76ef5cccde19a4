/*
 * Headless fragment that runs the two account lookups on background threads and hands each result
 * to the attached activity. It retains itself across configuration changes, and onAttach and
 * onDetach swap the static listener, so a result that finishes between detach and reattach is
 * dropped.
 */
package com.zenrelix.callbox;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

public class SpRecordTaskFragment extends Fragment {
	public static final String TAG = "SpRecordTaskFragment";
	/**
	 * Static so the static task classes can reach it; it holds the latest attached activity, or
	 * null once detached.
	 */
	private static SpRecordTaskResultListener mCallbacks;

	public interface SpRecordTaskResultListener {
		void onSpRecordTaskComplete(SpRecordTokenResult spRecordTokenResult, String command);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retain this fragment across configuration changes.
		setRetainInstance(true);
	}

	public void getUserToken(String email) {
		GetUserTokenAsyncTask getUserTokenAsyncTask = new GetUserTokenAsyncTask();
		try {
			// Runs on the thread pool so lookups can overlap; if that call throws a
			// RuntimeException, the task falls back to plain execute.
			getUserTokenAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, email);
		} catch(RuntimeException ex) {
			Log.e(TAG, "getUserToken", ex);
			getUserTokenAsyncTask.execute(email);
		}
	}

	public void isUserTokenSet(String token) {
		IsUserTokenSetAsyncTask isUserTokenSetAsyncTask = new IsUserTokenSetAsyncTask();
		try {
			isUserTokenSetAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, token);
		} catch(RuntimeException ex) {
			Log.e(TAG, "isUserTokenSet", ex);
			isUserTokenSetAsyncTask.execute(token);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement SpRecordTaskResultListener, or this cast throws
		// ClassCastException.
		mCallbacks = (SpRecordTaskResultListener)activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	private static class GetUserTokenAsyncTask extends AsyncTask<String, Void, SpRecordTokenResult> {

		@Override
		protected SpRecordTokenResult doInBackground(String... params) {
			String emailOrLogin = params[0];
			// Each lookup creates a new client, and only params[0] is used.
			SpRecordClient spRecordClient = new SpRecordClient();
			return spRecordClient.getUserToken(emailOrLogin);
		}

		@Override
		protected void onPostExecute(SpRecordTokenResult result) {
			// Runs on the main thread and tags the result with the command name that the settings
			// screen uses to choose its error text.
			if (mCallbacks != null) {
				mCallbacks.onSpRecordTaskComplete(result, "COMMAND_GET_USER_TOKEN");
			}
		}
	}

	private static class IsUserTokenSetAsyncTask extends AsyncTask<String, Void, SpRecordTokenResult> {

		@Override
		protected SpRecordTokenResult doInBackground(String... params) {
			String token = params[0];
			SpRecordClient spRecordClient = new SpRecordClient();
			return spRecordClient.isUserTokenSet(token);
		}

		@Override
		protected void onPostExecute(SpRecordTokenResult result) {
			if (mCallbacks != null) {
				mCallbacks.onSpRecordTaskComplete(result, "COMMAND_IS_USER_TOKEN_SET");
			}
		}
	}
}
