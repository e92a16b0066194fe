// Stand-in for the AWS Android SDK's S3 TransferUtility. upload(bucket, key, file) copies the file
// on a background thread into <local bucket folder>/<bucket>/<key> on this machine (no network) and
// reports progress and COMPLETED, or FAILED and onError, through the returned TransferObserver.
// The local bucket folder is a setting: the system property "s3.local.dir", else the app's
// files folder + "/s3".
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {

    public static final String LOCAL_DIR_PROPERTY = "s3.local.dir";

    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final AmazonS3 s3;
    private final File root;

    public TransferUtility(AmazonS3 s3, Context context) {
        // The client is kept but unused; the SDK uploads through it.
        this.s3 = s3;
        this.root = localRoot(context);
    }

    /** The folder that holds one sub-folder per bucket. */
    public static File localRoot(Context context) {
        String dir = System.getProperty(LOCAL_DIR_PROPERTY);
        return dir != null && !dir.isEmpty() ? new File(dir)
                : new File(context.getApplicationContext().getFilesDir(), "s3");
    }

    /**
     * No check that the file exists: a missing file ends in onError and FAILED, where the SDK's
     * upload throws IllegalArgumentException.
     */
    public TransferObserver upload(String bucket, String key, final File file) {
        final TransferObserver observer =
                new TransferObserver(nextId.getAndIncrement(), file.length());
        final File target = new File(new File(root, bucket), key);
        executor.execute(() -> copy(observer, file, target));
        return observer;
    }

    private static void copy(TransferObserver observer, File source, File target) {
        observer.state(TransferState.IN_PROGRESS);
        long total = source.length();
        long done = 0;
        File parent = target.getParentFile();
        try {
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    observer.progress(done, total);
                }
            }
            observer.state(TransferState.COMPLETED);
        } catch (IOException e) {
            target.delete();
            observer.error(e);
            observer.state(TransferState.FAILED);
        }
    }
}
