/*
 * Talks to the remote record API over HTTP with OkHttp. It uploads a call recording as a multipart
 * form with call metadata, asks whether the account is on a paid plan, exchanges an email for a
 * user token and checks that a token is registered. Every endpoint URL goes through server(), so
 * one preference can redirect all four calls to another base address. Each call blocks until the
 * reply arrives. The reply is read with convertStreamToString and parsed as JSON with a success
 * flag, a data object and a status number, which SpRecordResult turns into an enum value. The
 * token given to the constructor is shared by uploadFile and isUserPremium.
 */
package com.zenrelix.callbox;

import android.content.Context;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

class SpRecordClient {
    /**
     * Command names passed to executeUserTokenRequest. They decide whether the token is read from
     * the reply or echoed from the request, and they also prefix the log lines.
     */
    static final String COMMAND_GET_USER_TOKEN = "COMMAND_GET_USER_TOKEN";
    static final String COMMAND_IS_USER_TOKEN_SET = "COMMAND_IS_USER_TOKEN_SET";

    private static final String TAG = "SpRecordClient";
    private static final String SOURCE_NAME = "callBOX";
    private static final String PARTNER_TOKEN = "YOUR_SPRECORD_PARTNER_TOKEN";
    private static final String URL_ADD_RECORD = "https://api.sprecord.com/records";
    private static final String URL_GET_PLAN_TYPE = "https://api.sprecord.com/users/plan";
    private static final String URL_GET_USER_TOKEN = "https://api.sprecord.com/accounts/token";
    private static final String URL_IS_USER_TOKEN_SET = "https://api.sprecord.com/accounts/isset";
    private static final String PARAM_PARTNER = "partner";
    private static final String PARAM_USER = "user";
    private static final String PARAM_SOURCE = "source";
    private static final String PARAM_START = "start";
    private static final String PARAM_DURATION = "duration";
    private static final String PARAM_CALL_DIR = "call_dir";
    /**
     * Values of the call_dir form field; unk is sent when no call type is known.
     */
    private static final String CALL_DIR_INBOUND = "in";
    private static final String CALL_DIR_OUTBOUND = "out";
    private static final String CALL_DIR_UNDEFINED = "unk";
    private static final String PARAM_PHONEFROM = "phonefrom";
    private static final String PARAM_NAMEFROM = "namefrom";
    private static final String PARAM_PHONETO = "phoneto";
    private static final String PARAM_NAMETO = "nameto";
    private static final String PARAM_EXT = "ext";
    private static final String PARAM_CHANNEL = "channel";
    private static final String PARAM_CO = "co";
    private static final String PARAM_REC_BYOPER = "rec_byoper";
    private static final String PARAM_REC_ANSWER = "rec_answer";
    private static final String PARAM_REC_BYSIGNAL = "rec_bysignal";
    private static final String PARAM_REC_FRAG = "rec_frag";
    private static final String PARAM_LANG = "lang";
    private static final String PARAM_CALL_MIS = "call_miss";

    private static final String PARAM_NOTE = "note";
    private static final String PARAM_FILE = "file";

    private static final String RESPONSE_PARAM_SUCCESS = "success";
    private static final String RESPONSE_PARAM_DATA = "data";
    private static final String RESPONSE_PARAM_STATUS = "status";
    private static final String RESPONSE_PARAM_TOKEN = "token";
    private static final String FILE_MIME_TYPE_AUDIO_WAV = "audio/wav";
    private static final String FILE_MIME_TYPE_AUDIO_MPEG = "audio/mpeg";
    private static final String FILE_EXT_WAV = "wav";

    private static final String RESPONSE_PARAM_PAY = "pay";

    /**
     * The start time is sent in this form and formatted with Locale.ENGLISH, which keeps Western
     * digits whatever the device locale.
     */
    private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";


    /**
     * Each instance has its own connection pool. Every catch block below evicts its connections,
     * so the next call after a failure opens new ones.
     */
    private OkHttpClient client = new OkHttpClient();
    /**
     * Set only by the one-argument constructor. It is sent as the user field of uploads and as the
     * user query parameter of isUserPremium.
     */
    private String userToken;

    SpRecordClient() {
    }

    /**
     * The setting PREF_SPRECORD_SERVER (e.g. "http://127.0.0.1:8080") sends the calls to that
     * server instead of api.sprecord.com.
     */
    private static String server(String url) {
        // Preferences are read on each call, so a changed setting takes effect on the next request
        // without recreating the client.
        String base = android.preference.PreferenceManager.getDefaultSharedPreferences(CallRecorderApp.getInstance())
                .getString("PREF_SPRECORD_SERVER", null);
        return base == null ? url : url.replace("https://api.sprecord.com", base);
    }

    SpRecordClient(String userToken) {
        this.userToken = userToken;
    }

    /**
     * Builds the multipart form, posts it and maps the reply to a SpRecordResult. The call waits
     * on the network, so callers must be off the main thread. additionalData may be null; then the
     * current time, duration 0 and direction unk are sent, with no phone or name fields.
     */
    SpRecordResult uploadFile(Context context, File file, RecFileData additionalData) {
        Request.Builder request = new Request.Builder().url(server(URL_ADD_RECORD));

        MultipartBody.Builder multiPartBuilder = new MultipartBody.Builder();
        multiPartBuilder.setType(MultipartBody.FORM);
        multiPartBuilder.addFormDataPart(PARAM_PARTNER, PARTNER_TOKEN);
        multiPartBuilder.addFormDataPart(PARAM_USER, userToken);
        multiPartBuilder.addFormDataPart(PARAM_SOURCE, SOURCE_NAME);

        long timestamp = System.currentTimeMillis();
        String timestampString = String.valueOf(timestamp);
        // A timestamp from additionalData must be epoch milliseconds in decimal. parseLong below
        // throws on anything else, and because it runs outside the try, that exception reaches the
        // caller.
        if (additionalData != null && !TextUtils.isEmpty(additionalData.timestamp)) {
            timestampString = additionalData.timestamp;
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Long.parseLong(timestampString));
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_PATTERN, Locale.ENGLISH);
        // Calendar.getInstance and SimpleDateFormat both use the device's default time zone, so
        // the start is sent in local time.
        multiPartBuilder.addFormDataPart(PARAM_START, sdf.format(cal.getTime()));

        String duration = "0";
        if (additionalData != null && !TextUtils.isEmpty(additionalData.duration)) {
            duration = additionalData.duration;
        }

        multiPartBuilder.addFormDataPart(PARAM_DURATION, duration);

        // Direction and the from/to fields are filled only when a call type is present; otherwise
        // call_dir stays unk.
        String callDir = CALL_DIR_UNDEFINED;
        if(additionalData!=null && !TextUtils.isEmpty(additionalData.type))  {

            // The device's own number fills the local side of the call. When the telephony service
            // reports none, a string resource is used instead, and a reported number is cut to 64
            // characters.
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String phoneNumber = tm.getLine1Number();
            if (TextUtils.isEmpty(phoneNumber)) {
                phoneNumber = context.getString(R.string.sprecord_my_number);
            } else {
                if (phoneNumber.length() > 64) {
                    phoneNumber = phoneNumber.substring(0, 64);
                }
            }

            // Only the exact type inc counts as inbound: the remote party goes into
            // phonefrom/namefrom and the device into phoneto/nameto. Any other non-empty type is
            // treated as outbound, with the two sides swapped.
            if (additionalData.type.contentEquals("inc")) {
                callDir = CALL_DIR_INBOUND;
                if (!TextUtils.isEmpty(additionalData.Phone)) {
                    String phoneNumberStr = additionalData.Phone;
                    // Remote numbers and names are cut to their first 64 characters, and empty
                    // ones are left out of the form.
                    if (phoneNumberStr.length() > 64) {
                        phoneNumberStr = phoneNumberStr.substring(0, 64);
                    }
                    multiPartBuilder.addFormDataPart(PARAM_PHONEFROM, phoneNumberStr);
                }

                if (!TextUtils.isEmpty(additionalData.name)) {
                    String nameStr = additionalData.name;
                    if (nameStr.length()> 64) {
                        nameStr = nameStr.substring(0, 64);
                    }
                    multiPartBuilder.addFormDataPart(PARAM_NAMEFROM, nameStr);
                }

                multiPartBuilder.addFormDataPart(PARAM_PHONETO, phoneNumber);

                String deviceName = context.getString(R.string.sprecord_my_device);
                multiPartBuilder.addFormDataPart(PARAM_NAMETO, deviceName);
            } else {
                callDir = CALL_DIR_OUTBOUND;
                if (!TextUtils.isEmpty(additionalData.Phone)) {
                    String phoneNumberStr = additionalData.Phone;
                    if (phoneNumberStr.length() > 64) {
                        phoneNumberStr = phoneNumberStr.substring(0, 64);
                    }
                    multiPartBuilder.addFormDataPart(PARAM_PHONETO, phoneNumberStr);
                }

                if (!TextUtils.isEmpty(additionalData.name)) {
                    String nameStr = additionalData.name;
                    if (nameStr.length()> 64) {
                        nameStr = nameStr.substring(0, 64);
                    }
                    multiPartBuilder.addFormDataPart(PARAM_NAMETO, nameStr);
                }

                multiPartBuilder.addFormDataPart(PARAM_PHONEFROM, phoneNumber);

                String deviceName = context.getString(R.string.sprecord_my_device);
                multiPartBuilder.addFormDataPart(PARAM_NAMEFROM, deviceName);
            }
        }
        // call_dir is sent whichever branch ran above.
        multiPartBuilder.addFormDataPart(PARAM_CALL_DIR, callDir);

        // A null file gives a form with metadata only.
        if (file != null) {
            String mimeType = getMimeType(file.getAbsolutePath());
            String fileName = file.getName();
            // This fallback runs when MimeTypeMap knows no type, and the text after the last dot
            // decides. rec.WAV gives audio/wav. Any other extension gives audio/mpeg, as does a
            // name without a dot, where lastIndexOf returns -1 and the whole name is compared.
            if (TextUtils.isEmpty(mimeType)) {
                int dotPos = fileName.lastIndexOf('.');
                String extension = fileName.substring(dotPos + 1);

                if (extension.equalsIgnoreCase(FILE_EXT_WAV)) {
                    mimeType = FILE_MIME_TYPE_AUDIO_WAV;
                } else {
                    mimeType = FILE_MIME_TYPE_AUDIO_MPEG;
                }
            }
            Log.d(TAG, "File mime type: " + mimeType);
            // The part is backed by the file on disk and uses the file's own name as its filename.
            multiPartBuilder.addFormDataPart(PARAM_FILE, fileName, RequestBody.create(MediaType.parse(mimeType), file));
        }

        if (additionalData != null && !TextUtils.isEmpty(additionalData.note)) {
            String noteStr = additionalData.note;
            // Notes are limited to 1024 characters.
            if (noteStr.length() > 1024) {
                noteStr = noteStr.substring(0, 1024);
            }
            multiPartBuilder.addFormDataPart(PARAM_NOTE, noteStr);
        }

        request.post(multiPartBuilder.build());

        Request uploadRequest = request.build();
        // The result stays INTERNAL_SERVER_ERROR when the call throws, or when a 200 reply has an
        // empty body.
        SpRecordResult result = SpRecordResult.INTERNAL_SERVER_ERROR;
        try {
            // execute runs the request on this thread and waits for the reply.
            Response response = client.newCall(uploadRequest).execute();
            int code = response.code();
            InputStream is = null;
            String responseString = null;
            ResponseBody body = response.body();
            if (body != null) {
                is = body.byteStream();
                responseString = convertStreamToString(is);
                is.close();
            }

            // A non-200 HTTP code is mapped directly. For example, 429 gives TOO_MANY_REQUESTS and
            // an unlisted 503 gives INTERNAL_SERVER_ERROR.
            if (code != HttpURLConnection.HTTP_OK) {
                result = SpRecordResult.getResult(code);
                if (!TextUtils.isEmpty(responseString)) {
                    Log.e(TAG, "uploadFile - SpRecord err 1: " + responseString);
                    new RuntimeException("uploadFile - SpRecord err 1: " + responseString);
                }
            } else {
                if (!TextUtils.isEmpty(responseString)) {
                    // A 200 reply still carries its own outcome. success true gives SUCCESS, while
                    // success false maps data.status, so {"success":false,"data":{"status":401}}
                    // gives UNAUTHORIZED.
                    JSONObject json = new JSONObject(responseString);
                    if (json.getBoolean(RESPONSE_PARAM_SUCCESS)) {
                        result = SpRecordResult.getResult(HttpURLConnection.HTTP_OK);
                        Log.d(TAG, "SpRecord upload success; Response: " + responseString);
                        new RuntimeException("SpRecord upload success; Response: " + responseString + "; User token: " + MainAppData.getInstance().getSpRecordUserToken());
                    } else {
                        JSONObject data = (JSONObject)json.get(RESPONSE_PARAM_DATA);
                        int resultStatus = data.getInt(RESPONSE_PARAM_STATUS);
                        result = SpRecordResult.getResult(resultStatus);
                        Log.e(TAG, "uploadFile - SpRecord err 2: " + responseString);
                        new RuntimeException("uploadFile - SpRecord err 2: " + responseString);
                    }
                }
            }

        } catch (Exception e) {
            // Network errors, malformed JSON and missing keys all land here and leave the default
            // result. Pooled connections are dropped so a broken one is not reused.
            client.connectionPool().evictAll();
            Log.e(TAG, "uploadFile::Exception", e);
        }

        return result;
    }

    /**
     * Returns true only when the reply is HTTP 200 with success true and data.pay true; every
     * other outcome, exceptions included, gives false. The user token is added to the query as it
     * is, without URL encoding.
     */
    boolean isUserPremium() {
        Request.Builder request = new Request.Builder();
        String fullUrl = server(URL_GET_PLAN_TYPE) + "?" + PARAM_PARTNER + "=" + PARTNER_TOKEN + "&" + PARAM_USER + "=" + userToken;
        request.url(fullUrl);
        Request uploadRequest = request.build();

        boolean premium = false;
        try {
            Response response = client.newCall(uploadRequest).execute();
            int code = response.code();
            InputStream is = null;
            String responseString = null;
            ResponseBody body = response.body();
            if (body != null) {
                is = body.byteStream();
                responseString = convertStreamToString(is);
                is.close();
            }

            if (code != HttpURLConnection.HTTP_OK) {
                if (!TextUtils.isEmpty(responseString)) {
                    Log.e(TAG, "isUserPremium - SpRecord err 1: " + responseString);
                    new RuntimeException("isUserPremium - SpRecord err 1: " + responseString);
                }
            } else {
                if (!TextUtils.isEmpty(responseString)) {
                    JSONObject json = new JSONObject(responseString);
                    if (json.getBoolean(RESPONSE_PARAM_SUCCESS)) {
                        JSONObject data = (JSONObject)json.get(RESPONSE_PARAM_DATA);
                        premium = data.getBoolean(RESPONSE_PARAM_PAY);
                    } else {
                        Log.e(TAG, "isUserPremium - SpRecord err 2: " + responseString);
                        new RuntimeException("isUserPremium - SpRecord err 2: " + responseString);
                    }
                }
            }
        } catch (Exception e) {
            client.connectionPool().evictAll();
            Log.e(TAG, "uploadFile::Exception", e);
        }

        return premium;
    }

    SpRecordTokenResult getUserToken(String email) {
        String emailCorrect = email;
        // Emails longer than 255 characters are cut before being URL-encoded into the query.
        if (email.length() > 255) {
            emailCorrect = email.substring(0, 255);
        }

        Request.Builder request = new Request.Builder();

        String fullUrl = server(URL_GET_USER_TOKEN) + "?" + PARAM_PARTNER + "=" + PARTNER_TOKEN + "&email=" + Uri.encode(emailCorrect);
        request.url(fullUrl);
        Request uploadRequest = request.build();

        // No token is passed, because this command reads it from data.token in the reply.
        return executeUserTokenRequest(uploadRequest, COMMAND_GET_USER_TOKEN, null);
    }

    SpRecordTokenResult isUserTokenSet(String userCorrect) {
        // The token is cut to 50 characters and put into the query without encoding. That same cut
        // value is what the result echoes back on success.
        if (userCorrect.length() > 50) {
            userCorrect = userCorrect.substring(0, 50);
        }

        Request.Builder request = new Request.Builder();

        String fullUrl = server(URL_IS_USER_TOKEN_SET) + "?" + PARAM_PARTNER + "=" + PARTNER_TOKEN + "&user=" + userCorrect;
        request.url(fullUrl);
        Request uploadRequest = request.build();

        return executeUserTokenRequest(uploadRequest, COMMAND_IS_USER_TOKEN_SET, userCorrect);
    }

    /**
     * Serves both token commands. It starts from INTERNAL_SERVER_ERROR and maps a non-200 HTTP
     * code; on a 200 JSON reply it either sets SUCCESS plus a token or maps data.status. The token
     * stays unset unless success is true.
     */
    private  SpRecordTokenResult executeUserTokenRequest(Request uploadRequest, String command, String token) {
        SpRecordTokenResult tokenResult = new SpRecordTokenResult();
        tokenResult.setSpRecordResult(SpRecordResult.INTERNAL_SERVER_ERROR);

        try {
            Response response = client.newCall(uploadRequest).execute();
            int code = response.code();
            InputStream is = null;
            String responseString = null;
            ResponseBody body = response.body();
            if (body != null) {
                is = body.byteStream();
                responseString = convertStreamToString(is);
                is.close();
            }

            if (code != HttpURLConnection.HTTP_OK) {
                if (!TextUtils.isEmpty(responseString)) {
                    Log.e(TAG, command + " - SpRecord err 1: " + responseString);
                    new RuntimeException(command + " - SpRecord err 1: " + responseString);
                }
                tokenResult.setSpRecordResult(SpRecordResult.getResult(code));
            } else {
                if (!TextUtils.isEmpty(responseString)) {
                    JSONObject json = new JSONObject(responseString);
                    if (json.getBoolean(RESPONSE_PARAM_SUCCESS)) {
                        tokenResult.setSpRecordResult(SpRecordResult.SUCCESS);

                        // COMMAND_GET_USER_TOKEN takes the token from data.token; any other
                        // command echoes the token argument.
                        if (command.equals(COMMAND_GET_USER_TOKEN)) {
                            JSONObject data = (JSONObject)json.get(RESPONSE_PARAM_DATA);
                            tokenResult.setToken(data.getString(RESPONSE_PARAM_TOKEN));
                        } else {
                            tokenResult.setToken(token);
                        }

                    } else {
                        Log.e(TAG, command + " - SpRecord err 2: " + responseString);
                        new RuntimeException(command + " - SpRecord err 2: " + responseString);

                        JSONObject data = (JSONObject)json.get(RESPONSE_PARAM_DATA);
                        int resultStatus = data.getInt(RESPONSE_PARAM_STATUS);
                        tokenResult.setSpRecordResult(SpRecordResult.getResult(resultStatus));
                    }
                }
            }
        } catch (Exception e) {
            // Transport and JSON errors end here, and connections are evicted as in uploadFile.
            client.connectionPool().evictAll();
            Log.e(TAG, command + "::Exception", e);
        }

        return tokenResult;
    }

    private String getMimeType(String url) {
        String type = null;
        // getFileExtensionFromUrl works on the absolute path. An extension the map does not know
        // yields null, and uploadFile then guesses the type from the file name.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Reads the whole stream as lines joined by \n, so line endings become \n and a trailing
     * newline is dropped. Text is decoded with the platform default charset. On an IOException the
     * text read so far is returned, and the stream is closed in every case.
     */
    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        boolean first = true;
        try {
            while ((line = reader.readLine()) != null) {
                if (!first) {
                    sb.append("\n");
                } else {
                    first = false;
                }
                sb.append(line);
            }
        } catch (IOException e) {
            Log.e(TAG, "convertStreamToString::IOException", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "convertStreamToString::is.close", e);
            }
        }

        return sb.toString();
    }
}
