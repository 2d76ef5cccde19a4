package com.calldorado.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.DebugLog;
import com.calldorado.android.db.dao.EventDao;
import com.calldorado.android.db.dao.EventModel;
import com.calldorado.util.CryptoUtils;
import com.calldorado.util.EncodingUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's client of its server. Each start carries one request bundle (IntentUtil.loadBundle);
 * the request is POSTed as JSON to CalldoradoApplication.serverUrl + "/api" (a searched number goes
 * AES encrypted), and the reply goes out as COMM_END to this app: senderClidInit (the clid the
 * request was made with), replyList (the reply in its transport form), errorString (null when the
 * server answered 200), requestBundle.
 */
public class CalldoradoCommunicationService extends Service {

	private static final String TAG = "CommService";

	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		if (intent == null || intent.getExtras() == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		final Bundle request = intent.getExtras();
		worker.execute(new Runnable() {
			@Override
			public void run() {
				communicate(request);
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		worker.shutdown();
		super.onDestroy();
	}

	/** Sends the request, broadcasts the reply; returns the COMM_END intent sent. */
	Intent communicate(Bundle request) {
		String clid = CalldoradoApplication.getInstance(this).getClientConfig().getClid();
		String reply = null;
		String error = null;
		try {
			reply = post(CalldoradoApplication.serverUrl + "/api", buildBody(request).toString());
		} catch (IOException | JSONException e) {
			error = e.getClass().getSimpleName() + ": " + e.getMessage();
			DebugLog.e(TAG, "request " + request.getString("request") + " failed: " + error);
		}
		if (error == null && "spam-add".equals(request.getString("request"))) {
			EventDao.getInstance(this).removeEvents(EventModel.EventType.SPAM);
		}
		Intent end = new Intent("com.calldorado.android.intent.COMM_END");
		end.setPackage(getPackageName());
		end.putExtra("senderClidInit", clid);
		end.putExtra("replyList", reply);
		end.putExtra("errorString", error);
		end.putExtra("requestBundle", request);
		sendBroadcast(end);
		return end;
	}

	static JSONObject buildBody(Bundle request) throws JSONException {
		JSONObject body = new JSONObject();
		body.put("request", request.getString("request"));
		body.put("client", new JSONObject(request.getString("client", "{}")));
		body.putOpt("from", request.getString("from"));
		String phone = request.getString("phone");
		if (phone != null) {
			byte[] iv = CryptoUtils.generateIv();
			body.put("phone", EncodingUtils.encode(CryptoUtils.encrypt(phone.getBytes(StandardCharsets.UTF_8), iv)));
			body.put("iv", EncodingUtils.encode(iv));
			body.put("manualSearch", request.getBoolean("manualSearch", false));
		}
		if (request.getString("spam") != null) {
			body.put("spam", new JSONArray(request.getString("spam")));
		}
		return body;
	}

	private static String post(String url, String body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(15000);
		con.setReadTimeout(30000);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		try {
			OutputStream out = con.getOutputStream();
			out.write(body.getBytes(StandardCharsets.UTF_8));
			out.close();
			int code = con.getResponseCode();
			if (code != 200) {
				throw new IOException("HTTP " + code);
			}
			InputStream in = con.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0; ) {
				buf.write(b, 0, n);
			}
			in.close();
			return new String(buf.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			con.disconnect();
		}
	}
}
