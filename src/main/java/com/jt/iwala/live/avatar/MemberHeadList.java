/*
 * Shows users as a horizontal row of avatar images in a RecyclerView and passes taps and page
 * requests to a UserActionCallback. The controller and its adapter share one users list. Each
 * method that changes the list then tells the adapter exactly which positions changed. A scroll
 * listener asks for the next 20-user page when scrolling stops on the last item, and that page
 * number is sent through onSeatClick. A tap on an avatar goes from the view holder through the
 * adapter's ItemClickListener to onUserClick, with that user's uid.
 */
package com.jt.iwala.live.avatar;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jt.iwala.R;
import com.jt.iwala.data.model_new.UserEntity;
import com.jt.iwala.live.member.callback.UserActionCallback;

import java.util.ArrayList;
import java.util.List;

public class MemberHeadList extends BaseController {

    private static final int PAGE_SIZE = 20;
    private Context context;
    private RecyclerView recyclerView;
    private MemberAdapter adapter;
    /**
     * The same instance is given to MemberAdapter, so changes must go through the methods below to
     * keep the adapter's notifications in step.
     */
    private List<UserEntity> users = new ArrayList<>();

    private UserActionCallback userActionListener;

    public MemberHeadList(Context context, RecyclerView recyclerView, UserActionCallback userActionListener) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.userActionListener = userActionListener;
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MemberAdapter(users);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                switch (newState) {
                    // Pages count from 1. With 40 users loaded, 40 / 20 + 1 requests page 3; 45 users
                    // means the last page was short, so there is no next page.
                    case RecyclerView.SCROLL_STATE_IDLE:
                        // Request the next page once the last item is reached and the list holds only full pages
                        if (layoutManager.findLastVisibleItemPosition() == users.size() - 1 && users.size() >= PAGE_SIZE && users.size() % PAGE_SIZE == 0)
                            loadPage(users.size() / PAGE_SIZE + 1);
                        break;
                }
            }
        });
    }

    public void addUsers(List<UserEntity> users) {
        int size = this.users.size();
        this.users.addAll(users);
        // Uses the size of the incoming list. With 20 users already shown and 5 added, positions
        // 20 to 24 are reported as inserted.
        adapter.notifyItemRangeInserted(size, users.size());
    }

    public void addUserToFront(UserEntity user) {
        this.users.add(0, user);
        adapter.notifyItemInserted(0);
    }

    public void removeUser(UserEntity user) {
        // indexOf relies on UserEntity equality, so only the first match is removed. A user who is
        // not in the list is ignored.
        int index = this.users.indexOf(user);
        if (index != -1) {
            this.users.remove(index);
            adapter.notifyItemRemoved(index);
        }
    }

    private void loadPage(int currentPage) {
        // The page number is sent through the seat-click callback.
        userActionListener.onSeatClick(currentPage);
    }

    class MemberAdapter extends RecyclerView.Adapter implements ItemClickListener {
        private List<UserEntity> users;

        public MemberAdapter(List<UserEntity> users) {
            this.users = users;
        }

        public MemberViewHolder createMemberViewHolder(ViewGroup parent, int viewType) {
            // The adapter passes itself as the holder's click listener.
            return new MemberViewHolder(View.inflate(context, R.layout.av_room_member_head_layout, null), this);
        }

        public void bindViewHolder(MemberViewHolder holder, int position) {
            // A null logo clears the image, so a recycled holder does not keep showing the
            // previous user's avatar, and Uri.parse is never called with null.
            if (users.get(position).getLogo_big() == null) {
                holder.headImage.setImageURI((Uri) null);
                return;
            }
            holder.headImage.setImageURI(Uri.parse(users.get(position).getLogo_big()));
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
            bindViewHolder((MemberViewHolder) v, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
            return createMemberViewHolder(group, viewType);
        }

        @Override
        public void onItemClick(View view, int position) {
            userActionListener.onUserClick(users.get(position).get_uid());
        }

    }

    class MemberViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public SimpleDraweeView headImage;
        private ItemClickListener itemClickListener;

        public MemberViewHolder(View itemView, ItemClickListener itemClickListener) {
            super(itemView);
            headImage = (SimpleDraweeView) itemView.findViewById(R.id.member_head_image);
            headImage.setOnClickListener(this);
            this.itemClickListener = itemClickListener;
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // getAdapterPosition returns -1 while a change is pending, and the range check drops
            // such taps instead of reading outside the list.
            if (position >= 0 && position < users.size())
                itemClickListener.onItemClick(view, position);
        }

    }

    /**
     * Holds nothing to cancel; the adapter and the scroll listener stay attached to the
     * RecyclerView.
     */
    @Override
    public void release() {

    }

    /**
     * Lets a view holder report a tap and its position without depending on the adapter type.
     */
    interface ItemClickListener {

        void onItemClick(View view, int position);

    }
}
