/*
 * Runs a simulated audience by moving UserEntity objects between a pending pool and two visible
 * lists on random timers, and reports each join, leave and tip to an AudienceCallback. setUsers
 * must run before start or startRobots, because every task uses the lists it creates. All tasks
 * are posted through one Handler, so they run on the thread whose Looper was current when the
 * simulator was built. The timed tasks repost themselves; the robot tasks run once per post.
 * refreshMaxTask resets the cap that joinTask obeys, and release cancels every task before
 * dropping the lists and the callback.
 */
package com.jt.iwala.live.avatar;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.f1llib.utils.Logger;
import com.f1llib.utils.NetworkUtils;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.live.member.callback.AudienceCallback;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class AudienceSimulator extends BaseController {

    private static final int MSG_ROBOT_IN = 1;
    private static final int MSG_ROBOT_OUT = 2;
    private static final int MSG_MAX_REFRESH = 3;

    /**
     * Cap on shownUsers. It stays 0 until refreshMaxTask first runs, so joinTask adds nobody
     * before then.
     */
    private int maxCount;
    /**
     * Users not currently shown. The list passed to setUsers is used as is, so the caller's list
     * is changed here.
     */
    private List<UserEntity> pendingUsers;
    private List<UserEntity> shownUsers;
    private List<UserEntity> robotUsers;


    Random random = new Random();
    private SimulatorHandler handler = new SimulatorHandler(this);

    Runnable joinTask = new Runnable() {
        @Override
        public void run() {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                // nextInt(24) * 1000 gives 0 to 23 seconds, so a retry may run at once.
                handler.postDelayed(this, random.nextInt(24) * 1000);
                return;
            }

            // With maxCount 45 and 45 users shown, nobody joins until leaveTask removes one or a
            // new cap is drawn.
            if (shownUsers.size() < maxCount && pendingUsers.size() > 0) {
                int pos = random.nextInt(pendingUsers.size());
                UserEntity user = pendingUsers.get(pos);
                shownUsers.add(user);
                callback.onUserJoin(user);
                pendingUsers.remove(pos);
                // onQueueEmpty fires only on the join that takes the last pending user.
                if (pendingUsers.size() == 0) {
                    callback.onQueueEmpty();
                }
            }
            handler.postDelayed(this, random.nextInt(24) * 1000);
        }
    };

    Runnable leaveTask = new Runnable() {
        @Override
        public void run() {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                handler.postDelayed(this, random.nextInt(25) * 1000);
                return;
            }
            // Leaves happen only while more than 20 users are shown, so this task never takes the
            // count below 20.
            if (shownUsers.size() > 20) {
                int pos = random.nextInt(shownUsers.size());
                UserEntity user = shownUsers.get(pos);
                pendingUsers.add(user);
                callback.onUserLeave(user);
                shownUsers.remove(pos);
            }
            handler.postDelayed(this, random.nextInt(25) * 1000);
        }
    };

    Runnable refreshMaxTask = new Runnable() {
        @Override
        public void run() {
            // Gives 30 to 59 inclusive, drawn again every 5 minutes (300000 ms).
            maxCount = random.nextInt(30) + 30;
            handler.postDelayed(this, 300000);
            Logger.e("jdoe", "new max count is " + maxCount);
        }
    };

    Runnable robotComeTask = new Runnable() {
        @Override
        public void run() {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                // Robot tasks do not retry when offline, so that post has no effect.
                return;
            }
            if (pendingUsers.size() > 0) {
                int pos = random.nextInt(pendingUsers.size());
                UserEntity user = pendingUsers.get(pos);
                // Robot joins ignore maxCount and go to robotUsers, so leaveTask and ticketTask
                // never pick these users.
                robotUsers.add(user);
                callback.onUserJoin(user);
                pendingUsers.remove(pos);
                Logger.e("jdoe", "robot come2: " + System.currentTimeMillis() + "id is " + user.get_uid());
            }
        }
    };

    Runnable robotGoTask = new Runnable() {
        @Override
        public void run() {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                return;
            }
            if (robotUsers.size() > 0) {
                int pos = random.nextInt(robotUsers.size());
                UserEntity user = robotUsers.get(pos);
                pendingUsers.add(user);
                callback.onUserLeave(user);
                robotUsers.remove(pos);
                Logger.e("jdoe", "robot go2: " + System.currentTimeMillis() + "id is " + user.get_uid());
            }
        }
    };

    Runnable ticketTask = new Runnable() {
        @Override
        public void run() {
            if (!NetworkUtils.isNetworkAvailable(context)) {
                handler.postDelayed(this, (random.nextInt(10) + 10) * 1000);
                return;
            }
            if (shownUsers.size() > 0) {
                // Tips are drawn only from shownUsers, never from robotUsers.
                callback.onUserTip(shownUsers.get(random.nextInt(shownUsers.size())));
            }
            handler.postDelayed(this, (random.nextInt(10) + 10) * 1000);
        }
    };


    // Only used for posting the tasks above; no messages are handled
    private static class SimulatorHandler extends Handler {

        WeakReference<AudienceSimulator> owner;

        SimulatorHandler(AudienceSimulator simulator) {
            this.owner = new WeakReference<>(simulator);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                default:
                    return;
            }
        }
    }

    private Context context;
    private AudienceCallback callback;

    public AudienceSimulator(Context context, AudienceCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void setUsers(LinkedList<UserEntity> users) {
        this.pendingUsers = users;
        this.shownUsers = new LinkedList<>();
        robotUsers = new LinkedList<>();
    }

    /**
     * Clears the current pending list before swapping in the new one. That list may be the
     * caller's list from setUsers. Shown and robot users stay.
     */
    public void replaceUsers(LinkedList<UserEntity> users) {
        this.pendingUsers.clear();
        this.pendingUsers = users;
    }

    public void addUsers(List moreUsers) {
        this.pendingUsers.addAll(moreUsers);
    }

    public void start() {
        // Posted first so that maxCount is set before joinTask first runs, 10 to 29 seconds later.
        handler.post(refreshMaxTask);
        int time = random.nextInt(20) + 10;
        handler.postDelayed(joinTask, time * 1000);
        // Leaves begin after 5 minutes and tips after 30 seconds.
        handler.postDelayed(leaveTask, 300000);


        handler.postDelayed(ticketTask, 30000);
    }

    public void startRobots() {
        if (pendingUsers == null || pendingUsers.size() == 0) {
            return;
        }
        // Three separate posts of the same Runnable bring in up to three users, at 3, 7 and 10
        // seconds.
        handler.postDelayed(robotComeTask, 3000);
        handler.postDelayed(robotComeTask, 7000);
        handler.postDelayed(robotComeTask, 10000);
    }

    public void scheduleRobotGo() {
        // Each call moves at most one robot user back to the pending pool.
        handler.postDelayed(robotGoTask, 3000);
    }

    public void resume() {

    }

    @Override
    public void release() {
        // removeCallbacks drops every pending post of each Runnable, including all three
        // robotComeTask posts.
        handler.removeCallbacks(refreshMaxTask);
        handler.removeCallbacks(joinTask);
        handler.removeCallbacks(leaveTask);

        handler.removeCallbacks(robotComeTask);
        handler.removeCallbacks(robotGoTask);
        handler.removeCallbacks(ticketTask);

        // The lists are set to null, so setUsers must be called again before start or startRobots.
        callback = null;
        if (pendingUsers != null)
            pendingUsers.clear();
        if (shownUsers != null)
            shownUsers.clear();
        if (robotUsers != null) {
            robotUsers.clear();
        }
        pendingUsers = null;
        robotUsers = null;
        shownUsers = null;
        context = null;
    }


}
