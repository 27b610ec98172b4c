/*
 * Manages a paged RecyclerView of bot users. One bot can be chosen as the active identity, and its
 * uid is held in superAdminId. setupRecycler must run before reset or appendRobots, because both
 * notify the adapter it creates. appendRobots keeps only users flagged as bots and advances page,
 * and coming to rest on the last row asks the callback for page + 1. Tapping a row's change button
 * either clears the selection or selects that bot and resets the list, reporting the result
 * through RobotCallback.
 */
package com.jt.iwala.live;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.f1llib.callback.RequestCallback;
import com.f1llib.requestdata.FProtocol;
import com.f1llib.requestdata.HttpRequestBuilder;
import com.f1llib.utils.Logger;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.core.api.Constants.ApiUrls;
import com.jt.iwala.core.api.Constants.ParamKeys;
import com.jt.iwala.core.utils.DeviceUtils;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.util.SignUtils;
import com.jt.iwala.util.StatusReporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class RobotListManager {
    /**
     * Lets each view holder hand its change-button clicks back to the adapter that created it.
     */
    interface ItemClickListener {

        void onItemClick(View view, int position);

    }

    /**
     * Only changeButton is wired for clicks, so tapping elsewhere on the row does nothing.
     */
    public class RobotViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public SimpleDraweeView headView;
        public TextView nameView;
        public TextView surplusView;
        public ImageView changeButton;
        public ItemClickListener clickListener;

        public RobotViewHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            headView = (SimpleDraweeView) itemView.findViewById(R.id.robot_head);
            nameView = (TextView) itemView.findViewById(R.id.robot_name);
            surplusView = (TextView) itemView.findViewById(R.id.robot_surplus);
            changeButton = (ImageView) itemView.findViewById(R.id.button_change_bot);
            changeButton.setOnClickListener(this);
            clickListener = listener;

        }

        @Override
        public void onClick(View v) {
            // The click is forwarded with f() as the position, and only when f() is zero or more.
            if (f() >= 0) {
                clickListener.onItemClick(v, f());
            }
        }


    }

    public class RobotAdapter extends RecyclerView.Adapter implements ItemClickListener {

        private List<UserEntity> robotList;

        public RobotAdapter(List<UserEntity> robots) {
            robotList = robots;

        }

        /**
         * The row is inflated with the manager's stored context and no parent.
         */
        public RobotViewHolder createRobotHolder(ViewGroup parent, int viewType) {
            return new RobotViewHolder(View.inflate(context, R.layout.robot_list_item, null), this);
        }

        @Override
        public RobotViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createRobotHolder(parent, viewType);
        }

        public void bindRobot(RobotViewHolder holder, int position) {
            // Uri.parse is called only for a non-null logo_big; without one the reused row's image is
            // cleared.
            if (robotList.get(position).getLogo_big() != null) {
                holder.headView.setImageURI(Uri.parse(robotList.get(position).getLogo_big()));
            } else {
                holder.headView.setImageURI((Uri) null);
            }
            holder.nameView.setText(robotList.get(position).getNickname());
            // The bot's diamond value is formatted into the str_surplus_money string.
            holder.surplusView.setText(HeydoApplication.instance.getString(R.string.str_surplus_money, robotList.get(position).getDiamond()));
            // The selected bot, whose uid equals superAdminId, gets chaoguan_bianshen and every
            // other row gets chaoguan_bianshen2. While superAdminId is null, equals returns false
            // for every row.
            if (robotList.get(position).get_uid().equals(superAdminId)) {
                holder.changeButton.setImageResource(R.drawable.chaoguan_bianshen);
            } else {
                    holder.changeButton.setImageResource(R.drawable.chaoguan_bianshen2);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRobot((RobotViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return robotList.size();
        }

        @Override
        public void onItemClick(View v, int position) {
            Logger.e("superAdmin", "changed");
            // Tapping the selected bot deselects it: the callback receives null, superAdminId
            // becomes "" and c(position) is called. Tapping any other bot makes it the selection.
            if (robotList.get(position).get_uid().equals(superAdminId)) {
                callback.onRobotSelected(null);
                superAdminId = "";
                c(position);
            } else {
                // The chosen bot is read before reset(). reset() empties robots, which is the same
                // list object as robotList, so reading it afterwards would fail.
                superAdminId = robotList.get(position).get_uid();
                callback.onRobotSelected(robotList.get(position));
                reset();
                notifyDataSetChanged();
            }

        }

    }

    private Context context;
    private RobotCallback callback;
    private RobotAdapter adapter;
    /**
     * The adapter is built on this same list, so adds and clears here are exactly what it
     * displays.
     */
    public List<UserEntity> robots = new ArrayList<>();
    /**
     * Counts appendRobots calls since the last reset, and reset sets it back to 0.
     */
    public int page = 0;
    /**
     * Holds the uid of the selected bot. It is null at first and "" after a deselect.
     */
    public String superAdminId;

    public interface RobotCallback {
        void onCancel();

        void onLoadMore();

        void onRobotSelected(UserEntity robot);

        void onSuccess();

        void onError();

        void onFinish();

        void onPageRequested(int page);

        void onRefresh();

        void onDataChanged();
    }

    /**
     * On a successful signed request, callback.onRefresh runs on the UI thread. The context must
     * be an Activity.
     */
    public void refreshRobots(Context context) {
        sendSignedRequest(context, new Runnable() {
            @Override
            public void run() {
                callback.onRefresh();
            }
        });
    }

    /**
     * context must be an Activity because the success path casts it to run the runnable. If the
     * cast fails, onError is reported instead.
     */
    public void sendSignedRequest(Context context, final Runnable runnable) {
        // The nonce is the server timestamp plus the seconds elapsed since getLastLaunchTime().
        // For example, a server timestamp of 1000, a current second of 5030 and a last launch time
        // of 5000 give "1030".
        String nonce = String.valueOf(HeydoApplication.instance.getServerTimestamp() + (System.currentTimeMillis() / 1000 - HeydoApplication.instance.getLastLaunchTime()));
        // Holds the local time in epoch seconds. It is sent as "time" and reused in the status
        // report, so both carry the same value.
        final String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        HashMap<String, String> params = new HashMap<>();
        params.put(ParamKeys.deviceIdKey, DeviceUtils.getGuid());
        params.put("time", timestamp);
        String url = SignUtils.sign(ApiUrls.signUrl, params, nonce);
        final Context finalContext = context;
        new HttpRequestBuilder(context, new RequestCallback() {
            @Override
            public void onRequestSuccess(int statuCode, String result) {
                // These steps run in order. If the status report or the Activity cast fails, the
                // runnable and onSuccess are both skipped and onError is called. A result
                // without a "status" field also lands in onError.
                try {
                    StatusReporter.reportStatus(HeydoApplication.instance.getUserInfo().getUser().get_uid(), timestamp, new JSONObject(result).getString("status"));
                    ((Activity) finalContext).runOnUiThread(runnable);
                    callback.onSuccess();
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onError();
                }
            }

            @Override
            public void onRequestFailed(int statuCode, FProtocol.NetDataProtocol.ResponseStatus status, String errorStr) {
                // On a failed request only onError is called, and the runnable does not run.
                callback.onError();
            }
        }).method(FProtocol.HttpMethod.POST).url(url).build().execute();
    }

    /**
     * The stored context is the one later used to inflate robot rows.
     */
    public RobotListManager(Context context, RobotCallback callback) {
        this.callback = callback;
        this.context = context;
    }

    public void setupRecycler(Context context, RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(context,
                LinearLayoutManager.VERTICAL, false));
        adapter = new RobotAdapter(robots);
        recyclerView.setAdapter(adapter);
        // The list only reacts when scrolling stops. The dragging and settling states do nothing.
        recyclerView.a(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // With 20 robots, a page request is made when manager.u() returns 19. An
                        // empty list never requests a page.
                        if (robots.size() > 0 && manager.u() == robots.size() - 1) {
                            // scroll to the end
                            callback.onPageRequested(page + 1);
                        }
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        break;
                }
            }
        });

    }

    /**
     * This calls the adapter, so it needs setupRecycler to have run first, or adapter is still
     * null.
     */
    public void reset() {
        robots.clear();
        adapter.notifyDataSetChanged();
        page = 0;
    }

    /**
     * Non-bot users are dropped. For example, with 10 robots and 5 incoming users of which 3 are
     * bots, robots grows to 13 and adapter.c(10, 13) is called. page advances even when no bots
     * are added.
     */
    public void appendRobots(List<UserEntity> robots) {
        int startSize = this.robots.size();
        for (UserEntity user : robots) {
            if (user.is_bot()) {
                this.robots.add(user);
            }
        }
        adapter.c(startSize, this.robots.size());
        page++;
    }

    public void onSelectionChanged(UserEntity item) {

    }
}
