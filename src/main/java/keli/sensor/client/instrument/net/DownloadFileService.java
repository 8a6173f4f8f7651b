/*
 * Downloads an apk from a URL given in a start intent into a file on external storage, shows
 * progress in a foreground notification when asked, then starts ConnectionService with the saved
 * file. onStartCommand reads the file name, URL and notify flag and runs one DownloadRemoteApkTask
 * per request. The task's onPreExecute, onProgressUpdate and onPostExecute run on the main thread,
 * while doInBackground does the network and file work. The task keeps the notification builder and
 * updates it under a single notification id, and onPostExecute stops the service when the task
 * ends.
 */
package keli.sensor.client.instrument.net;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import keli.sensor.client.instrument.utils.Log;
import keli.sensor.client.smartInstrument.R;

/**
 * Service that downloads a remote apk to external storage, optionally showing
 * the progress in a foreground notification, and hands the downloaded file to
 * {@link ConnectionService} for installation.
 */
public class DownloadFileService extends Service {
    /**
     * Only this action starts a download; any other action, or a null intent, does nothing.
     */
    public static final String ACTION_DOWNLOAD_APK = "kelismartinstrument.action.download_apk";

    /**
     * Extra keys for the target file name, the source URL and the notify flag, which defaults to
     * false when absent.
     */
    public static final String FILE_NAME = "fileName";
    public static final String FILE_URL = "fileUrl";
    public static final String NOTIFY = "notify";

    private static final int NOTIFICATION_DOWNLOAD = 0x4000;

    /**
     * Path used as the parent directory of the download; doInBackground creates it when missing.
     */
    private static final String FILE_DIR =
            Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "kelismartinstrument.apk";

    private NotificationManager mNotificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Compares canonical paths, which resolve "." and ".." segments and symbolic links, so a file
     * name such as "../x.apk" that lands outside dir is rejected. The separator appended to the
     * directory path stops a sibling such as /a/bc from matching /a/b. If resolving either path
     * fails, the file counts as outside.
     */
    private static boolean isInDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            Log.e("IOException", e);
            return false;
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();

        if(ACTION_DOWNLOAD_APK.equals(action)) {
            final String fileName = intent.getStringExtra(FILE_NAME);
            final String fileURL=intent.getStringExtra(FILE_URL);
            final boolean notify=intent.getBooleanExtra(NOTIFY, false);

            new DownloadRemoteApkTask(fileName, fileURL, notify).execute();
        }

        // The system won't recreate the service after killing it, so an interrupted download is
        // not resumed.
        return START_NOT_STICKY;
    }

    private class DownloadRemoteApkTask extends AsyncTask<Void,Integer,Boolean>{
        final String mFileName;
        final String mFileURL;
        final boolean isNotify;

        NotificationCompat.Builder mBuilder;

        Uri mDownloadedFile;

        DownloadRemoteApkTask(String mFileName,String mFileURL,boolean isNotify){
            this.mFileName=mFileName;
            this.mFileURL=mFileURL;
            this.isNotify=isNotify;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Starts indeterminate because the length is not known yet; startForeground shows it
            // under the id that later updates reuse.
            if(isNotify) {
                mBuilder = new NotificationCompat.Builder(DownloadFileService.this)
                        .setSmallIcon(R.drawable.company_logo)
                        .setProgress(0, 0, true)
                        .setContentTitle(getString(R.string.start_downloading, mFileName));

                startForeground(NOTIFICATION_DOWNLOAD, mBuilder.build());
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // values[0] is a percent from 0 to 100; mBuilder stays null when no notification was
            // asked for.
            if(isNotify && mBuilder!=null) {
                mBuilder.setProgress(100, values[0], false);
                mNotificationManager.notify(NOTIFICATION_DOWNLOAD, mBuilder.build());
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                return false;

            File fileDir=new File(FILE_DIR);
            if(!fileDir.exists())
                fileDir.mkdirs();
            File file=new File(fileDir,mFileName);
            if(!isInDirectory(fileDir, file))
                return false;
            if(file.exists())
                file.delete();

            HttpURLConnection urlConnection=null;
            InputStream input=null;
            FileOutputStream output=null;

            try {
                urlConnection = (HttpURLConnection) new URL(mFileURL).openConnection();
                urlConnection.setConnectTimeout(8000);
                // getContentLength gives -1 when the server sends no length; then no progress is
                // published and bytes are only copied.
                final int contentLenth = urlConnection.getContentLength();
                urlConnection.setReadTimeout(8000);

                input = new BufferedInputStream(urlConnection.getInputStream());
                output = new FileOutputStream(file);

                if (contentLenth > 0)
                    publishProgress(0);
                byte[] readBuff = new byte[1024];
                int readLength;
                long totalRead = 0;
                int currentProgress;
                int finishProgress = 0;
                while ((readLength = input.read(readBuff)) != -1) {
                    output.write(readBuff, 0, readLength);
                    totalRead += readLength;
                    if (contentLenth <= 0)
                        continue;
                    // Worked example: with contentLenth 10000 and full 1024-byte reads, 1024 bytes
                    // give 10, at least 5 above the last report, so 10 is published and the file
                    // flushed. The read that reaches 10000 gives exactly 100, and the equality
                    // check reports it. Casting to double first stops integer division from
                    // truncating every fraction to 0.
                    currentProgress = (int) (((double) totalRead / contentLenth) * 100);

                    // report progress in steps of at least 5 percent, and once at the end
                    if ((currentProgress - finishProgress) >= 5 || totalRead==contentLenth) {
                        finishProgress = currentProgress;
                        publishProgress(finishProgress);
                        output.flush();
                    }
                }

                mDownloadedFile=Uri.fromFile(file);
                return true;
            } catch (IOException e) {
                // The partial file is deleted and the method falls through to return false.
                Log.e("IOException", e);
                if(file.exists())
                    file.delete();
            } finally {
                // Each close logs its own error so the later closes still run.
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        Log.e("IOException", e);
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        Log.e("IOException", e);
                    }
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if(isNotify){
                stopForeground(true);
            }

            // Only a completed download is handed on, with the file Uri as the intent data.
            if(result && mDownloadedFile!=null){
                Intent install=new Intent(getApplicationContext(),ConnectionService.class);
                install.setAction("smartdoor.action.INSTALL_UPDATE");
                install.setData(mDownloadedFile);

                startService(install);
            }

            // Runs after both success and failure, so the service ends when the task does.
            stopSelf();
        }
    }
}
