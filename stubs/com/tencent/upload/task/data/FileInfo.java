// Stand-in for the Tencent cloud upload SDK (com.tencent.upload), which no registry serves.
package com.tencent.upload.task.data;

public class FileInfo {
    /** Where the stored file can be read: a file:// URL of the stored copy. */
    public String url;
}
