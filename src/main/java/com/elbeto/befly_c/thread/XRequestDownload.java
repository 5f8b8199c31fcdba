/*
 * Copies the bundled BeflyC.zip asset into the app's private data directory on a background
 * thread, then reports the outcome to the activity that started the task. The constructor keeps
 * the activity and its application. doInBackground streams the asset through saveRemoteFile, and
 * onPostExecute passes the true or false result back to the activity.
 */
package com.elbeto.befly_c.thread;

import android.os.AsyncTask;

import com.elbeto.befly_c.common.XActivity;
import com.elbeto.befly_c.common.XApplication;
import com.elbeto.befly_c.common.XLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class XRequestDownload extends AsyncTask<String, Void, Boolean> {
    /**
     * Size in bytes of the copy buffer, so each read takes at most 64 KiB.
     */
    private static final int BUFFER_SIZE = 65536;

    XActivity mActivity = null;
    XApplication mApplication = null;

    public XRequestDownload(XActivity mActivity) {
        this.mActivity = mActivity;
        mApplication = (XApplication)mActivity.getApplication();
    }

    @Override
    protected Boolean doInBackground(String... params) {

        try {
            XLog.w("XRequestDownload doInBackground >> ");

            // FileOutputStream truncates any earlier copy at this path. Both streams are closed
            // whether or not the copy succeeds.
            String FileName = "/data/data/" + mApplication.getPackageName() + "/BeflyC.zip";
            try (InputStream inputStream = mApplication.getAssets().open("BeflyC.zip");
                    OutputStream out = new FileOutputStream(FileName)) {
                saveRemoteFile(inputStream, out);
            }
        } catch (Exception e) {
            // Any failure, including a missing asset, ends the task with false instead of
            // throwing.
            XLog.w("XRequestDownload Failed!\nException >> " + e.toString());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /*把输入流保存到本地文件*/
    private void saveRemoteFile(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        XLog.e("saveRemoteFile start!!");
        while (true) {
            // Only the c bytes actually read are written, so a final read of 1000 bytes writes
            // 1000 bytes, not 65536.
            int c = is.read(buffer);
            if (c == -1)
                break;
            os.write(buffer, 0, c);
        }
        os.flush();
    }


    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // AsyncTask calls this on the main thread after doInBackground, so the activity's handler
        // also runs there.
        mActivity.onPostExecute(result);
    }
}
