// Stand-in for the Tencent AV SDK (com.tencent.av), which no registry serves. The app names only the
// StreamRes type (a live stream's addresses) in a callback that nothing fires.
package com.tencent.av;

public class TIMAvManager {
    public static class StreamRes {
    }
}
