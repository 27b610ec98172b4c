// Stand-in for the Tencent cloud upload SDK (com.tencent.upload), which no registry serves.
package com.tencent.upload.task.impl;

import com.tencent.upload.task.IUploadTaskListener;
import com.tencent.upload.task.UploadTask;

public class FileUploadTask extends UploadTask {
    public FileUploadTask(String bucket, String srcPath, String destPath, String bizAttr, IUploadTaskListener listener) {
        super(bucket, srcPath, destPath, listener);
    }
}
