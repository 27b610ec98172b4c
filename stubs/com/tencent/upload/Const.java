// Stand-in for the Tencent cloud upload SDK (com.tencent.upload), which no registry serves.
package com.tencent.upload;

public class Const {
    public enum FileType {
        Photo, File, Video
    }
}
