// Stand-in for the Tencent cloud upload SDK (com.tencent.upload), which no registry serves.
package com.tencent.upload.task.impl;

import com.tencent.upload.task.IUploadTaskListener;
import com.tencent.upload.task.UploadTask;

/** A picture upload; the stored name is chosen by the upload service. */
public class PhotoUploadTask extends UploadTask {
    public PhotoUploadTask(String srcPath, IUploadTaskListener listener) {
        super(null, srcPath, null, listener);
    }
}
