/*
 * Renders chat history as a multi-type list. Each entity's IM element picks a row type: text and
 * custom elements get a right layout for own messages and a left layout for the peer's, and any
 * other element gets a plain row. getItemViewType and getItemLayoutId use the same mapping, so a
 * recycled row always matches its layout. bindView adds a time header where needed, then fills
 * text, avatars or gift details by type. A custom element's bytes are decoded as UTF-8 and parsed
 * into a MsgEntity by ResponseParser.
 */
package com.jt.iwala.message.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.f1llib.adapter.BaseListAdapter;
import com.f1llib.adapter.ViewHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.jt.iwala.R;
import com.jt.iwala.core.utils.DateFormatter;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.live.entity.MsgEntity;
import com.jt.iwala.im.entity.IMChatEntity;
import com.tencent.TIMCustomElem;
import com.tencent.TIMElem;
import com.tencent.TIMElemType;
import com.tencent.TIMTextElem;

import java.util.List;

public class IMChatAdapter extends BaseListAdapter<IMChatEntity> {

    private View.OnClickListener clickListener;

    /**
     * ListView requires every view type to fall in [0, count). Five covers types 0–3 plus the
     * fallback type 4.
     */
    private final int VIEW_TYPE_COUNT = 5;

    private final int VIEW_TYPE_TEXT_RIGHT = 0;
    private final int VIEW_TYPE_TEXT_LEFT = 1;
    private final int VIEW_TYPE_GIFT_RIGHT = 2;
    private final int VIEW_TYPE_GIFT_LEFT = 3;

    public IMChatAdapter(Context context, List<IMChatEntity> datas, View.OnClickListener clickListener ) {
        super(context, datas);
        this.clickListener = clickListener;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        IMChatEntity entity = getItem(position);
        TIMElem elem = entity.getElem();

        if (elem.getType() == TIMElemType.Text) {
            return entity.isSelf() ? VIEW_TYPE_TEXT_RIGHT : VIEW_TYPE_TEXT_LEFT;
        } else if (elem.getType() == TIMElemType.Custom) {
            return entity.isSelf() ? VIEW_TYPE_GIFT_RIGHT : VIEW_TYPE_GIFT_LEFT;
        }

        // Any other element type (sound, picture) gets the plain row of type 4, which shows only
        // the time.
        return 4;
    }

    @Override
    protected int getItemLayoutId(int position) {
        // The zero value is never returned, because the switch's default branch always assigns a
        // layout.
        int layoutId = 0;

        int viewType = getItemViewType(position);

        switch (viewType) {
            case VIEW_TYPE_TEXT_RIGHT:
                layoutId = R.layout.im_chat_list_item_text_right;
                break;
            case VIEW_TYPE_TEXT_LEFT:
                layoutId = R.layout.im_chat_list_item_text_left;
                break;
            case VIEW_TYPE_GIFT_RIGHT:
                layoutId = R.layout.im_chat_list_item_gift_right;
                break;
            case VIEW_TYPE_GIFT_LEFT:
                layoutId = R.layout.im_chat_list_item_gift_left;
                break;
            default:
                layoutId = R.layout.im_chat_list_item;
                break;
        }

        return layoutId;
    }

    @Override
    protected void bindView(View rootView, int position) {

        IMChatEntity entity = getItem(position);
        TIMElem elem = entity.getElem();

        TextView tvTime = ViewHolder.get(rootView, R.id.tv_time);
        // The first row always shows its time. Later rows show a time only when
        // DateFormatter.shouldShowTime accepts the gap to the previous entity's time.
        if(0 == position) {
            tvTime.setVisibility(View.VISIBLE);
            tvTime.setText(DateFormatter.formatTime(entity.getTime()));
        }else{
            IMChatEntity pre_entity = getItem(position - 1);
            long time = entity.getTime();
            long pre_time = pre_entity.getTime();
            if(DateFormatter.shouldShowTime(time, pre_time)) {
                tvTime.setText(DateFormatter.formatTime(entity.getTime()));
                tvTime.setVisibility(View.VISIBLE);
            }else{
                // GONE, not INVISIBLE, so a row without a header takes no extra height.
                tvTime.setVisibility(View.GONE);
            }
        }

        switch (getItemViewType(position)) {

            case VIEW_TYPE_TEXT_RIGHT:
                TextView tvRight = ViewHolder.get(rootView, R.id.right_text_chat_item);
                tvRight.setText(((TIMTextElem) elem).getText());

                SimpleDraweeView avatarRightView = ViewHolder.get(rootView, R.id.leftuser_head);
                if (entity.getUserEntity().getLogo_big() != null) {
                    avatarRightView.setImageURI(Uri.parse(entity.getUserEntity().getLogo_big()));
                }
                break;

            case VIEW_TYPE_TEXT_LEFT:
                TextView tvLeft = ViewHolder.get(rootView, R.id.left_text_chat_item);
                tvLeft.setText(((TIMTextElem) elem).getText());

                SimpleDraweeView avatarLeftView = ViewHolder.get(rootView, R.id.left_user_head);
                if (entity.getUserEntity().getLogo_big() != null) {
                    avatarLeftView.setImageURI(Uri.parse(entity.getUserEntity().getLogo_big()));
                }
                // Only peer avatars receive the click listener; own avatars in these rows get
                // none.
                avatarLeftView.setOnClickListener(clickListener);
                break;

            case VIEW_TYPE_GIFT_RIGHT:
                SimpleDraweeView avatarRView = ViewHolder.get(rootView, R.id.right_user_head);
                if (entity.getUserEntity().getLogo_big() != null) {
                    avatarRView.setImageURI(Uri.parse(entity.getUserEntity().getLogo_big()));
                }

                SimpleDraweeView rLogoView = ViewHolder.get(rootView, R.id.right_gift_logo);
                TextView rGiftDesc = ViewHolder.get(rootView, R.id.right_gift_desc);
                View rFlowContainer = ViewHolder.get(rootView, R.id.right_flower_container);
                View rGiftContainer = ViewHolder.get(rootView, R.id.right_gift_container);
                TextView rGiftDimond = ViewHolder.get(rootView, R.id.right_gift_dimond);

                bindGiftView(elem, rLogoView, rGiftDesc, rFlowContainer, rGiftContainer, rGiftDimond);
                break;

            case VIEW_TYPE_GIFT_LEFT:
                SimpleDraweeView avatarLView = ViewHolder.get(rootView, R.id.left_user_head);
                if (entity.getUserEntity().getLogo_big() != null) {
                    avatarLView.setImageURI(Uri.parse(entity.getUserEntity().getLogo_big()));
                }
                avatarLView.setOnClickListener(clickListener);


                SimpleDraweeView lLogoView = ViewHolder.get(rootView, R.id.left_gift_logo);
                TextView lGiftDesc = ViewHolder.get(rootView, R.id.left_gift_desc);
                View lFlowContainer = ViewHolder.get(rootView, R.id.left_flower_container);
                View lGiftContainer = ViewHolder.get(rootView, R.id.left_gift_container);
                TextView lGiftDimond = ViewHolder.get(rootView, R.id.left_gift_dimond);

                bindGiftView(elem, lLogoView, lGiftDesc, lFlowContainer, lGiftContainer, lGiftDimond);
                break;
        }

    }

    private void bindGiftView(TIMElem elem, SimpleDraweeView logoView, TextView giftDesc, View flowerContainer,
                              View giftContainer, TextView dimond) {
        // If the cast or the UTF-8 decoding throws, the parser receives this initial value instead
        // of the payload.
        String giftData = "";
        try
        {
            TIMCustomElem customElem = (TIMCustomElem) elem;
            giftData = new String(customElem.getData(), "utf-8");
        }
        catch (Exception e)
        {

        }

        MsgEntity entity = ResponseParser.parseMsgEntity(giftData);

        // Only messageTypeKey 2 switches to the gift container and fills it. Other values show the
        // plain mark of the layout, also in a recycled row that last showed a gift.
        if(2 == entity.messageTypeKey) {
            flowerContainer.setVisibility(View.GONE);
            giftContainer.setVisibility(View.VISIBLE);

            // giftLogo is loaded as an image URI. giftPrice is shown as plain decimal text, so a
            // price of 520 reads "520".
            logoView.setImageURI(Uri.parse(entity.giftLogo));
            // giftName is inserted into the txt_send_you_gift format string.
            giftDesc.setText(getContext().getString(R.string.txt_send_you_gift, entity.giftName));
            dimond.setText(String.valueOf(entity.giftPrice));
        } else {
            flowerContainer.setVisibility(View.VISIBLE);
            giftContainer.setVisibility(View.GONE);
        }

    }
}
