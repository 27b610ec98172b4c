// Stand-in for the Tencent cloud upload SDK (com.tencent.upload), which no registry serves.
package com.tencent.upload.task;

public interface ITask {
    enum TaskState {
        WAITING, SENDING, SUCCEED, FAILED, CANCEL
    }

    int getTaskId();
}
