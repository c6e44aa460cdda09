package jp.gartenia.android.swipe_plus.cloud;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import jp.gartenia.android.swipe_plus.R;

/**
 * Uploads one saved screenshot to the top folder of the user's Dropbox off the main thread, then
 * tells the user the outcome with a toast.
 */
public class UploadTask extends AsyncTask<Void, Void, Boolean> {
    private DbxClientV2 client;
    private File file;
    private Context context;

    public UploadTask(DbxClientV2 client, File file, Context context) {
        this.client = client;
        this.file = file;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Opened before the inner try: a file that cannot be opened leaves nothing to close.
            InputStream in = new FileInputStream(file);
            try {
                // A file of the same name is replaced.
                client.files().uploadBuilder("/" + file.getName())
                        .withMode(WriteMode.OVERWRITE)
                        .uploadAndFinish(in);
            } finally {
                // Closed in finally, so the stream is released even when the upload fails.
                in.close();
            }
            return true;
        } catch (Exception e) {
            e.getStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean uploaded) {
        try {
            if (uploaded) {
                Toast.makeText(context, context.getString(R.string.upload_ok), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, context.getString(R.string.upload_ng), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }
}
