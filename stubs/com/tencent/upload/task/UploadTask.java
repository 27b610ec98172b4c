// Stand-in for the Tencent cloud upload SDK (com.tencent.upload), which no registry serves.
package com.tencent.upload.task;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class UploadTask implements ITask {
    private static final AtomicInteger IDS = new AtomicInteger(1);

    private final int taskId = IDS.getAndIncrement();
    private final String srcPath;
    private String bucket;
    private String destPath;
    private String auth;
    private final IUploadTaskListener listener;

    protected UploadTask(String bucket, String srcPath, String destPath, IUploadTaskListener listener) {
        this.bucket = bucket;
        this.srcPath = srcPath;
        this.destPath = destPath;
        this.listener = listener;
    }

    @Override
    public int getTaskId() {
        return taskId;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getBucket() {
        return bucket;
    }

    /** The upload signature that the app's server handed out. */
    public void setAuth(String auth) {
        this.auth = auth;
    }

    public String getAuth() {
        return auth;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public String getDestPath() {
        return destPath;
    }

    public IUploadTaskListener getListener() {
        return listener;
    }
}
