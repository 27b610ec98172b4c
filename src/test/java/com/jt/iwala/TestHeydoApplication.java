/*
 * Robolectric calls beforeTest and afterTest around each test. Before it, the IM manager's message
 * listeners are cleared, the user status listener is removed and MessageSubject is added back;
 * after it, the test waits until every sent request has been answered.
 */
package com.jt.iwala;

import com.jt.iwala.push.MessageSubject;
import com.tencent.TIMManager;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

/**
 * The application of every Robolectric test (robolectric.properties): the app's own, which starts each test with the
 * IM listeners of a new process (the stand-in outlives a test: those of earlier tests' screens are dropped, the
 * app-wide MessageSubject stays) and at its end waits for the answers of the requests it sent, so that none reaches the next test.
 */
public class TestHeydoApplication extends HeydoApplication implements TestLifecycleApplication {
    @Override
    public void beforeTest(Method method) {
        // Clearing must come first: if the add below ran earlier, MessageSubject would be removed
        // too.
        TIMManager.getInstance().clearMessageListeners();
        TIMManager.getInstance().setUserStatusListener(null);
        TIMManager.getInstance().addMessageListener(MessageSubject.getInstance());
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        TestSupport.awaitRequests();
    }
}
