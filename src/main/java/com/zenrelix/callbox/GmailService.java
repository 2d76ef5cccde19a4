/*
 * Uploads queued recordings by email through the Gmail API as a background JobIntentService.
 * runThisService checks a static running flag and the user's auto-mail and Wi-Fi-only settings
 * before enqueueing work. onHandleWork then waits for a network and for other upload services, and
 * walks a persistent tape queue whose entries are file paths. Each path is mailed, with large MP3
 * files split into parts, and is removed from the queue on success, when the file is missing, or
 * once retries run out. The flag is cleared on every exit of onHandleWork, and leftover part files
 * are deleted at the end.
 */
package com.zenrelix.callbox;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.JobIntentService;
import android.text.format.DateFormat;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.GmailScopes;
import com.google.api.services.gmail.model.Message;
import com.zenrelix.lib.log.LogConfig;
import com.squareup.tape.QueueFile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public class GmailService  extends JobIntentService {
   
   public static String TAG="GmailService";
   Gmail mService;
   GoogleAccountCredential mCredential;
   /**
    * Measured from startTime set in onHandleWork; once exceeded, getNextFile reports an empty
    * queue, so the loop ends and the remaining entries wait for the next run.
    */
   protected static final int SEND_TIMEOUT = 1200000; // 20 minutes
   private long startTime = 0;
   boolean timeout = false;
   /**
    * 10 MiB (10,485,760 bytes); it is both the size above which an MP3 is split and the size of
    * each part in splitFile.
    */
   int chunkSize = 1024*1024*10;
   
   private static final String[] SCOPES = { GmailScopes.MAIL_GOOGLE_COM };

   /**
    * Static so runThisService can refuse a second enqueue while a run is pending or active; it is
    * set before enqueueing and cleared by onHandleWork.
    */
   static boolean alreadyRunning = false;

   public static void runThisService(Context context) {
      if (alreadyRunning) {
         Log.i(TAG, "alreadyRunning is true, abandoning....");
         return;
      }

      // Returns without enqueueing when automatic mail is off, leaving alreadyRunning false.
      if (!MainAppData.getInstance().getUseAutoGmail()) {
         return;
      }

      // With the Wi-Fi-only setting, nothing is queued unless Wi-Fi is on and connected;
      // onHandleWork checks again because the network can change before the job runs.
      if (MainAppData.getInstance().getUseAutoGmailWifiOnly()) {
         boolean connected = Util.checkWifiOnAndConnected();
         if (connected) {
            Log.i("lala", "checkWifiOnAndConnected TRUE...");
         } else {
            Log.i("lala", "checkWifiOnAndConnected FALSE...");
            return;
         }
      }

      // Set before enqueueWork so a second call arriving before the job starts is rejected.
      alreadyRunning = true;
      Intent intent = new Intent();
      enqueueWork(context, GmailService.class, Consts.JOB_ID_GMAIL_SERVICE, intent);
   }
   
   
   /**
    * Returns the path at the head of the queue without removing it, or null on timeout, empty
    * queue or error; the entry stays until removeCurrentFile, so a failed send is retried on the
    * next run.
    */
   private String getNextFile() {
      String textResult = null;
      QueueFile queueFile = null;
      try {
         timeout = false;
         if(System.currentTimeMillis() - startTime > SEND_TIMEOUT) {
            timeout = true;
            return  textResult;
         }
         
         File file = new File(getFilesDir(), "queue-file-gmail");
         // The queue file is opened and closed on each call rather than held open across an
         // upload.
         queueFile = new QueueFile(file);
         
         byte[] byteNext = null;
         byteNext = queueFile.peek();
         queueFile.close();
         if (byteNext != null) {
            // The entry text is used as a file path by onHandleWork.
            textResult = new String(byteNext);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return textResult;
   }
   
   /**
    * Drops the head entry and returns its text; callers ignore the result and rely only on the
    * removal.
    */
   private String removeCurrentFile() {
      QueueFile queueFile = null;
      String textResult = null;

      try {
         File file = new File(getFilesDir(), "queue-file-gmail");
         queueFile = new QueueFile(file);
         byte[] byteNext = queueFile.peek();

         textResult = new String(byteNext);
         queueFile.remove();
         queueFile.close();
      } catch(Exception e) {
         e.printStackTrace();
      }catch(OutOfMemoryError e) {
         e.printStackTrace();
         Crashlytics.logException(e);
         resetQueueFile();
      }
      
      return textResult;
   }


   /**
    * Empties the queue file; called only from removeCurrentFile after an OutOfMemoryError.
    */
   private void resetQueueFile() {
      QueueFile queueFile = null;
      try{
         File file = new File(getFilesDir(), "queue-file-gmail");
         queueFile = new QueueFile(file);
         queueFile.clear();
         queueFile.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   @Override
   public void onHandleWork(Intent intent) {
         // Rechecked because Wi-Fi can drop between enqueueing and running; the flag is reset so
         // runThisService can enqueue again.
         if (MainAppData.getInstance().getUseAutoGmailWifiOnly()&&
                !Util.checkWifiOnAndConnected()) {

            alreadyRunning = false;
            return;
         }
      
      // Can block for 10 to 50 seconds while polling connectivity.
      boolean checkResult = isDeviceOnline();
      if (checkResult) {
         Log.i("lala", "isDeviceOnline TRUE...");
      } else {
         Log.i("lala", "isDeviceOnline FALSE...");
         alreadyRunning = false;
         return;
      }
      
      // Starts the 20-minute budget after the connectivity wait, so that wait does not count
      // against it.
      startTime = System.currentTimeMillis();

      // Gives GoogleDriveService, DropboxService and SpRecordService up to ten seconds to finish
      // before uploading.
      waitForOtherServices();
      
      mCredential = null;
      mService = null;

      try {
         
         if (LogConfig.DEBUG) {
            Log.d(TAG, "Starting upload....");
         }

         boolean hasFiles = true;
         
         // Each pass handles the head entry; alreadyRunning doubles as a stop signal, cleared when
         // the queue is empty or a send fails.
         while (hasFiles && alreadyRunning) {

            String fileToUpload = getNextFile();
            if (fileToUpload == null || fileToUpload.length() == 0) {
               hasFiles = false;
               if (LogConfig.DEBUG) {
                  Log.d(TAG, "Nothing to upload, out a here...");
               }
               alreadyRunning = false;
               break;
            }

            // Checked before every entry so a Wi-Fi drop mid-run stops before the next upload; the
            // finally block still runs.
            if (MainAppData.getInstance().getUseAutoGmailWifiOnly()&&
                     !Util.checkWifiOnAndConnected()) {

               alreadyRunning = false;
               return;
            }

            File file = new File(fileToUpload);
            if (file.exists()) {
               // The credential and Gmail client are built once, on the first existing file, and
               // reused for the rest of the run; the account name comes from the saved setting.
               if (mCredential == null) {
                  // Initialize credentials and service object.
                  mCredential = GoogleAccountCredential.usingOAuth2(
                        getApplicationContext(), Arrays.asList(SCOPES))
                        .setBackOff(new ExponentialBackOff());

                  mCredential.setSelectedAccountName(MainAppData.getInstance().getAutoGmailAccountName());

                  HttpTransport transport = AndroidHttp.newCompatibleTransport();
                  JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();

                  mService = new Gmail.Builder(
                        transport, jsonFactory, mCredential)
                        .setApplicationName(getResources().getString(R.string.app_name))
                        .setRootUrl(SendGmail.rootUrl(this))
                        .build();
               }
               boolean sendResult = sendEmail(file);
               if(sendResult) {
                  MainAppData.getInstance().setGmailRetryCount(0, this);
                  removeCurrentFile();
               } else {
                  if (LogConfig.DEBUG) {
                     Log.d(TAG, "Error Sending mail...");
                  }
                  // setGmailRetryCount(1) records another failure and returns whether another
                  // attempt is allowed; a false result resets the count and drops the entry, so
                  // one failing file cannot block the queue.
                  boolean wantRetry = MainAppData.getInstance().setGmailRetryCount(1, this);
                  if (!wantRetry) {
                     if (LogConfig.DEBUG) {
                        Log.d(TAG,"Reached max retry count, removing from queue...");
                     }
                     MainAppData.getInstance().setGmailRetryCount(0, this);
                     removeCurrentFile();
                  }
                  // Any failed send ends the run, leaving later entries for the next call even
                  // when the failing entry was kept.
                  alreadyRunning = false;
                  break;
               }
            } else {
               // A path whose file no longer exists is dropped and the loop moves on to the next
               // entry.
               removeCurrentFile();
            }
         }
         
      } catch (Exception e) {
         e.printStackTrace();
         Crashlytics.logException(e);
      } catch(OutOfMemoryError e) {
         e.printStackTrace();
         Crashlytics.logException(e);
      } finally {
         Log.i(TAG, "Exiting, alreadyrunning:" + alreadyRunning);
         alreadyRunning = false;
         // Deletes any PART*.mp3 files still in the storage folder, such as parts left behind when
         // an exception interrupted a chunked send.
         ArrayList<File> killList = loadFiles();
         if (killList != null && killList.size() > 0) {
            cleanup(killList);
         }
      }


   }
   
   /**
    * Turns a millisecond timestamp string into "dd-MM-yyyy hh:mm:ss " with a 12-hour clock and a
    * trailing space; a null or unparsable string gives an empty string.
    */
   private String getDate(String time) {
      String date = "";
      try {
         long timeMillis = Long.parseLong(time);
         Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
         calendar.setTimeInMillis(timeMillis);
         date = DateFormat.format("dd-MM-yyyy hh:mm:ss ", calendar).toString();
      } catch (Exception e) {

      }

      return date;
   }
   
   /**
    * Returns true only when every part, or the whole file, was accepted; contact details looked up
    * from the path go into each message body.
    */
   private boolean sendEmail(File file) throws IOException {
      String fileName = file.getName();
      String fileFullPath = file.getAbsolutePath();

      RecFileData data = CallDataManager.getInstance().getData(fileFullPath, file);
      RecFileData additionalData = CallDataManager.getInstance().getAdditionalContactData(data);

      // Example: a 25 MiB .mp3 becomes three parts of 10, 10 and 5 MiB, each mailed as its own
      // message; a 25 MiB file with another extension is mailed whole.
      if (file.length() > chunkSize && fileName.endsWith(".mp3")) {
         // We have to split the file in chunks
         ArrayList<File> chunkList = splitFile(file);
         if (chunkList == null) {
            return false;
         }
         for (int i = 0; i < chunkList.size(); i++) {
            File fileChunk = chunkList.get(i);
            boolean sendResult = send(fileChunk, additionalData);
            // A failed part deletes all parts and fails the whole file, so the next retry re-sends
            // every part from the first.
            if (!sendResult) {
               cleanup(chunkList);
               return false;
            }
         }
         cleanup(chunkList);
      } else {
         boolean sendResult = send(file, additionalData);
         if (!sendResult) {
            return false;
         }
      }

      return true;
   }


   private void cleanup(ArrayList<File> chunkList) {
      try {
         for (int i = 0; i < chunkList.size(); i++) {
            File chunk = chunkList.get(i);
            if (chunk != null && chunk.exists()) {
               chunk.delete();
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Writes numbered copies beside the original, named PART001 plus the original name, PART002 and
    * so on, and returns them in order; if reading or writing fails it deletes what it made and
    * returns null.
    */
   private ArrayList<File> splitFile(File file) {
      ArrayList<File> resultList = new ArrayList<File>();
      String fileName = file.getName();
      byte[] buffer = new byte[262144];
      int sliceCount = 1;
      int lengthRead;
      int totalLength = 0;

      try {
         FileInputStream readStream = new FileInputStream(file);
         BufferedInputStream reader = new BufferedInputStream(readStream);

         String nextFileName = String.format("PART%03d%s", sliceCount, fileName);
         File chunkFile = new File(file.getParent(), nextFileName);
         FileOutputStream outputStream = new FileOutputStream(chunkFile);
         resultList.add(chunkFile);

         // read returns -1 at end of file, which ends the loop.
         while ((lengthRead = reader.read(buffer)) > 0) {
            totalLength += lengthRead;
            // The running total includes the read just done, so a new part starts only when a read
            // pushes it past chunkSize; with full 256 KiB reads, 40 reads fill exactly 10 MiB and
            // the 41st opens part two with totalLength 262,144.
            if (totalLength > chunkSize) {
               sliceCount++;
               nextFileName = String.format("PART%03d%s", sliceCount, fileName);
               chunkFile = new File(file.getParent(), nextFileName);
               outputStream = new FileOutputStream((chunkFile));
               resultList.add(chunkFile);
               totalLength = lengthRead;
            }
            outputStream.write(buffer, 0, lengthRead);
         }
      } catch (Exception e) {
         e.printStackTrace();
         cleanup(resultList);
         return null;
      }

      return resultList;

   }

   /**
    * Builds the body from the configured message, contact name, phone and date, attaches the file
    * as MIME, serialises it to bytes as message/rfc822 and sends it from the saved account; any
    * exception or OutOfMemoryError yields false.
    */
   private boolean send(File file, RecFileData data) {
      Message message = null;
      MimeMessage mimeMessage = null;

      try {
         String messageContent = MainAppData.getInstance().getAutoGmailMessage() + "\n"
               + data.name + "\n" + data.Phone + "\n" + getDate(data.timestamp);
         mimeMessage = SendGmail.createEmailWithAttachment(MainAppData.getInstance().getAutoGmailSendTo(),
               MainAppData.getInstance().getAutoGmailAccountName(),
               MainAppData.getInstance().getAutoGmailSubject(),
               messageContent,
               file);
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      } catch (OutOfMemoryError e) {
         e.printStackTrace();
         Crashlytics.logException(e);
         return false;
      }

      if (mimeMessage == null) {
         return false;
      }

      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      try {
         mimeMessage.writeTo(buffer);
      } catch (IOException e) {
         e.printStackTrace();
         return false;
      } catch (MessagingException e) {
         e.printStackTrace();
         return false;
      } catch (OutOfMemoryError e) {
         e.printStackTrace();
         Crashlytics.logException(e);
         return false;
      }

      try {
         ByteArrayContent byteContent = new ByteArrayContent("message/rfc822", buffer.toByteArray());
         message = SendGmail.sendMessage(mService, MainAppData.getInstance().getAutoGmailAccountName(),
               byteContent);
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      } catch (OutOfMemoryError e) {
         e.printStackTrace();
         Crashlytics.logException(e);
         return false;
      }

      // A non-null Message from SendGmail.sendMessage counts as delivered.
      if (message != null) {
         return true;
      }


      return false;
   }

   /**
    * Sleeps 10 seconds before each of up to five checks, so it blocks for 10 to 50 seconds; an
    * interrupt or other exception returns false.
    */
   private boolean isDeviceOnline() {
      try {
         for (int i=0; i < 5; i++) {
            Thread.sleep(10000);
            ConnectivityManager connectivityManager = (ConnectivityManager)
                  getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
               if(LogConfig.DEBUG){
                  Log.d(TAG, "Device Online! ");
               }
               return true;
            } else {
               if(LogConfig.DEBUG){
                  Log.d(TAG, "Device NOT Online sleeping....");
               }
            }
         }
      } catch(Exception e) {
         e.printStackTrace();
         return false;
      }
      
      return false;
   }

   /**
    * Polls the three static flags 20 times, sleeping 500 ms on each pass where one is set, so it
    * waits at most ten seconds and then goes on whether or not they finished.
    */
   private void waitForOtherServices() {
      try {
         if(LogConfig.DEBUG){
            Log.d(TAG, "Waiting for other services to finish....");
         }
         for (int i = 0; i < 20; i++) {
            if (GoogleDriveService.alreadyRunning ||
                  DropboxService.alreadyRunning || SpRecordService.alreadyRunning) {
               Thread.sleep(500);
            }
         }
         if(LogConfig.DEBUG){
            Log.d(TAG, "Waiting for services DONE....");
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   
   
   /**
    * Lists files in the default storage folder whose lowercase names start with "part" and end
    * with ".mp3", matching the names splitFile makes; returns null when there are none or listing
    * fails.
    */
   public ArrayList<File> loadFiles() {
      ArrayList<File> list = null;
      try {
         File folder = new File(MainAppData.getInstance().getDefaultStorageLocation());
         File[] filelist = folder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
               boolean skip = true;
               String tempname = s.toLowerCase();
               if (tempname.startsWith("part") && tempname.endsWith(".mp3")) {
                  skip = false;
               }
               return !skip;
            }
         });
         if (filelist.length > 0) {
            list = new ArrayList<File>();
            for (int i = 0; i < filelist.length; i++) {
               File oneFile = filelist[i];
               list.add(oneFile);
            }
         }
      } catch (Exception e) {
         Log.e(TAG, "ERROR", e);
      }
      return list;
   }
}
