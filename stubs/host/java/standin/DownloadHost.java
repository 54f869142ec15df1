package standin;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the phone's download service, the host behind DownloadManager. Robolectric's
 * ShadowDownloadManager only queues requests; {@link #complete} does what the download service
 * does with a queued one: it fetches the request's URL, writes the bytes to the request's
 * destination file, marks the download successful (or failed) and broadcasts
 * ACTION_DOWNLOAD_COMPLETE with the download's id.
 */
public class DownloadHost {

    public static void complete(Context context, long id) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request =
                Shadow.extract(((ShadowDownloadManager) Shadow.extract(dm)).getRequest(id));
        int status = DownloadManager.STATUS_SUCCESSFUL;
        // The fetch runs on the calling thread, only when a test calls complete, and is never
        // retried; the download service works in the background and may pause and retry a
        // download.
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            File file = new File(request.getDestination().getPath());
            file.getParentFile().mkdirs();
            long size = 0;
            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file)) {
                size = in.transferTo(out);
            } finally {
                connection.disconnect();
            }
            request.setTotalSize(size);
            request.setBytesSoFar(size);
        } catch (Exception e) {
            status = DownloadManager.STATUS_FAILED;
        }
        request.setStatus(status);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(context.getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }
}
