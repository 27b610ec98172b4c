// Stand-in for the Tencent cloud upload SDK (com.tencent.upload), which no registry serves.
// An upload copies the file into the app's cache folder (qcloud/<bucket>/<path>) and answers the copy's
// file:// URL. The listener is told on the main thread: state SENDING, progress, then success or failure
// (missing file, missing signature, or a write error).
package com.tencent.upload;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.upload.task.ITask;
import com.tencent.upload.task.IUploadTaskListener;
import com.tencent.upload.task.UploadTask;
import com.tencent.upload.task.data.FileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class UploadManager {
    private final File root;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<Integer> pending = new HashSet<>();
    private boolean closed;

    /**
     * This stub ignores appId, fileType and persistenceId; the SDK needs at least appId to reach
     * the app's cloud storage.
     */
    public UploadManager(Context context, String appId, Const.FileType fileType, String persistenceId) {
        root = new File(context.getCacheDir(), "qcloud");
    }

    /** False once the manager is closed. */
    public boolean upload(final UploadTask task) {
        if (closed) {
            return false;
        }
        final IUploadTaskListener listener = task.getListener();
        final File src = new File(task.getSrcPath());
        int code = 0;
        String error = null;
        File stored = null;
        if (TextUtils.isEmpty(task.getAuth())) {
            code = -96;
            error = "upload signature is empty";
        } else if (!src.isFile()) {
            code = -1;
            error = "file not found: " + src;
        } else {
            String dest = task.getDestPath();
            if (TextUtils.isEmpty(dest)) {
                String name = src.getName();
                int dot = name.lastIndexOf('.');
                dest = UUID.randomUUID().toString() + (dot >= 0 ? name.substring(dot) : "");
            }
            String bucket = TextUtils.isEmpty(task.getBucket()) ? "default" : task.getBucket();
            stored = new File(new File(root, bucket), dest.startsWith("/") ? dest.substring(1) : dest);
            try {
                // The copy runs on the calling thread, so upload returns only once it ends, while
                // the SDK sends the file in the background.
                copy(src, stored);
            } catch (IOException e) {
                code = -2;
                error = e.toString();
            }
        }
        final int errorCode = code;
        final String errorMsg = error;
        final String url = code == 0 ? Uri.fromFile(stored).toString() : null;
        final long size = src.length();
        pending.add(task.getTaskId());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!pending.remove(task.getTaskId())) {
                    listener.onUploadStateChange(ITask.TaskState.CANCEL);
                    return;
                }
                listener.onUploadStateChange(ITask.TaskState.SENDING);
                if (errorCode != 0) {
                    listener.onUploadStateChange(ITask.TaskState.FAILED);
                    listener.onUploadFailed(errorCode, errorMsg);
                    return;
                }
                listener.onUploadProgress(size, size);
                listener.onUploadStateChange(ITask.TaskState.SUCCEED);
                FileInfo info = new FileInfo();
                info.url = url;
                listener.onUploadSucceed(info);
            }
        });
        return true;
    }

    /** Stops a task whose result has not been told yet. */
    public boolean cancel(int taskId) {
        // The file is already copied by now, so cancelling only turns the posted answer into
        // CANCEL; the SDK stops the transfer itself.
        return pending.remove(taskId);
    }

    public void close() {
        closed = true;
    }

    private static void copy(File src, File dest) throws IOException {
        dest.getParentFile().mkdirs();
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
