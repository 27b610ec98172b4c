/*
 * Tests gifting in the IM chat screen against the test server and TIMManager. The first test sends
 * one gift and follows it to the list, the server balance and contributor ranking, the balance
 * label and the custom message body; the second checks how received custom messages choose the
 * gift or plain row views when rows are recycled; the third checks the gift panel's selection
 * reset and the group chat type. GiftManager is a shared singleton whose catalogue the third test
 * swaps and puts back.
 */
package com.jt.iwala.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.jt.iwala.HeydoApplication;
import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.data.parser.ResponseParser;
import com.jt.iwala.im.ui.IMActivity;
import com.jt.iwala.live.entity.MsgEntity;
import com.jt.iwala.live.gift.GiftManager;
import com.jt.iwala.live.gift.enity.GiftEntity;
import com.jt.iwala.server.Store;
import com.tencent.TIMConversationType;
import com.tencent.TIMCustomElem;
import com.tencent.TIMManager;
import com.tencent.TIMMessage;
import com.tencent.TIMValueCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class GiftChatTest {


    @Test
    public void aGiftGoesToThePeerAndCostsDiamonds() throws Exception {
        Store store = TestSupport.server().store;
        Store.User me = Chats.login("我");
        // The balance is set on the server and on the app's copy separately, since the app's
        // UserInfo was parsed before this change.
        me.diamond = 10;
        HeydoApplication.instance.getUserInfo().getUser().setDiamond(10);
        Store.User peer = Chats.add("小红");
        Intent intent = new Intent(HeydoApplication.instance, IMActivity.class)
                .putExtra("peer_info", (Serializable) Chats.entity(peer)).putExtra("chat_type", IMActivity.CHAT_TYPE_C2C);
        ActivityController<IMActivity> chat = Robolectric.buildActivity(IMActivity.class, intent).setup().visible();
        IMActivity activity = chat.get();

        // The first click starts loading the catalogue; once it has gifts, the second click must
        // leave the panel visible.
        activity.findViewById(R.id.btn_gift).performClick();
        TestSupport.await(() -> !GiftManager.getInstance().getAllGifts().isEmpty());
        activity.findViewById(R.id.btn_gift).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gift_layout).getVisibility());
        ViewPager pager = (ViewPager) activity.findViewById(R.id.gift_viewpager);
        TestSupport.await(() -> pager.getChildCount() > 0);
        GridView grid = (GridView) pager.getChildAt(0).findViewById(R.id.gift_grid);
        // Builds the first cell straight from the adapter, which holds the first gift of the
        // loaded catalogue.
        View lollipop = grid.getAdapter().getView(0, null, grid);
        assertEquals("棒棒糖", ((TextView) lollipop.findViewById(R.id.tv_gift_name)).getText().toString());
        assertNotNull(ImageIO.read(new URL(GiftManager.getInstance().getAllGifts().get(0).getLogo()))); // its picture
        lollipop.performClick();
        activity.findViewById(R.id.btn_gift_send).performClick();

        ListView list = (ListView) activity.findViewById(R.id.list_chat_record);
        // One row after sending, and the server balance drops from 10 to 9 for the first gift; the
        // balance label must show the same 9.
        TestSupport.await(() -> list.getAdapter().getCount() == 1);
        TestSupport.await(() -> me.diamond == 9);
        assertEquals("9", ((TextView) activity.findViewById(R.id.tv_num_surplus_diamond)).getText().toString());
        // The sender becomes the receiver's first contributor, while the sender's own list stays
        // empty.
        assertEquals(me.uid, store.contributors(peer.uid).get(0).getKey());
        assertTrue(store.contributors(me.uid).isEmpty());

        List<TIMMessage> sent = new ArrayList<>();
        // Reads back only the newest message of the conversation to check the gift's custom
        // payload.
        TIMManager.getInstance().getConversation(TIMConversationType.C2C, peer.uid).getMessage(1, null, new TIMValueCallBack<List<TIMMessage>>() {
            @Override
            public void onSuccess(List<TIMMessage> messages) {
                sent.addAll(messages);
            }

            @Override
            public void onError(int code, String desc) {
            }
        });
        TestSupport.await(() -> !sent.isEmpty());
        // The custom element's bytes are the MsgEntity JSON; type key 2 is what this gift carries,
        // and the second test delivers it as the gift case.
        MsgEntity gift = ResponseParser.parseMsgEntity(new String(((TIMCustomElem) sent.get(0).getElement(0)).getData()));
        assertEquals(2, gift.messageTypeKey);
        assertEquals("棒棒糖", gift.giftName);
        chat.pause().stop().destroy();
    }

    @Test
    public void aCustomMessageOtherThanAGiftShowsThePlainMarkInARecycledGiftRow() {
        Chats.login("我");
        Store.User peer = Chats.add("小红");
        // Type 2 first, then 1, both with gift fields filled, so the two rows differ only in their
        // type key.
        for (int type : new int[] {2, 1}) {
            MsgEntity custom = new MsgEntity();
            custom.messageTypeKey = type;
            custom.giftName = "棒棒糖";
            custom.giftLogo = "/gift/1.png";
            TIMMessage message = new TIMMessage();
            TIMCustomElem elem = new TIMCustomElem();
            elem.setData(custom.toJson().getBytes());
            message.addElement(elem);
            TIMManager.getInstance().deliverIncoming(peer.uid, message);
        }
        Intent intent = new Intent(HeydoApplication.instance, IMActivity.class)
                .putExtra("peer_info", (Serializable) Chats.entity(peer)).putExtra("chat_type", IMActivity.CHAT_TYPE_C2C);
        ListView list = (ListView) Robolectric.buildActivity(IMActivity.class, intent).setup().get().findViewById(R.id.list_chat_record);
        TestSupport.await(() -> list.getAdapter().getCount() == 2);
        // Row 0 is built fresh; row 1 reuses it as convertView, so the gift container must be
        // hidden again for type 1.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.left_gift_container).getVisibility());
        row = list.getAdapter().getView(1, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.left_flower_container).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.left_gift_container).getVisibility());
    }

    /**
     * Finds the pager page whose first adapter item is that exact GiftEntity object, or null while
     * the pager has not created that page yet.
     */
    private static GridView page(ViewPager pager, GiftEntity first) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i);
            if (grid.getAdapter().getItem(0) == first) {
                return grid;
            }
        }
        return null;
    }

    @Test
    public void theGiftPanelDropsALaterPagesSelectionOnClosingAndSendsNothingOnTheGroupType() {
        Chats.login("我");
        HeydoApplication.instance.getUserInfo().getUser().setDiamond(10);
        Intent intent = new Intent(HeydoApplication.instance, IMActivity.class)
                .putExtra("peer_info", (Serializable) Chats.entity(Chats.add("小红"))).putExtra("chat_type", IMActivity.CHAT_TYPE_C2C);
        IMActivity activity = Robolectric.buildActivity(IMActivity.class, intent).setup().visible().get();
        activity.findViewById(R.id.btn_gift).performClick();
        TestSupport.await(() -> !GiftManager.getInstance().getAllGifts().isEmpty());
        List<GiftEntity> catalogue = GiftManager.getInstance().getAllGifts();
        List<GiftEntity> gifts = new ArrayList<>(catalogue);
        // Pads the list to 25 with made-up gifts; with gift 24 opening page index 3, each page
        // holds 8 gifts (3 × 8 = 24).
        while (gifts.size() < 25) { // a catalogue of four pages
            GiftEntity gift = new GiftEntity();
            gift.id = "g" + gifts.size();
            gift.name = gift.id;
            gifts.add(gift);
        }
        // The reopened panel builds its pages from this list, so the shared field is restored at
        // the end.
        GiftManager.getInstance().allGifts = gifts;
        activity.findViewById(R.id.btn_gift).performClick();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.gift_viewpager);
        // Jumps straight to the last page without animation, then waits until that page is
        // created.
        pager.setCurrentItem(3, false);
        TestSupport.await(() -> page(pager, gifts.get(24)) != null);
        GridView last = page(pager, gifts.get(24));
        View send = activity.findViewById(R.id.btn_gift_send);
        // Selecting a gift on a later page marks send as selected; back must clear that, and so
        // must tapping outside the panel, which also hides it.
        last.getAdapter().getView(0, null, last).performClick();
        assertTrue(send.isSelected());
        activity.onBackPressed();
        assertFalse(send.isSelected());
        activity.findViewById(R.id.btn_gift).performClick();
        last.getAdapter().getView(0, null, last).performClick();
        activity.findViewById(R.id.touch_view).performClick();
        assertFalse(send.isSelected());
        assertEquals(View.GONE, activity.findViewById(R.id.gift_layout).getVisibility());

        // The group chat type is opened without a peer; choosing a gift and pressing send must add
        // no row.
        IMActivity group = Robolectric.buildActivity(IMActivity.class, new Intent(HeydoApplication.instance, IMActivity.class)
                .putExtra("chat_type", IMActivity.CHAT_TYPE_GROUP)).setup().visible().get();
        group.findViewById(R.id.btn_gift).performClick();
        ViewPager groupPager = (ViewPager) group.findViewById(R.id.gift_viewpager);
        TestSupport.await(() -> page(groupPager, gifts.get(0)) != null);
        page(groupPager, gifts.get(0)).getAdapter().getView(0, null, page(groupPager, gifts.get(0))).performClick();
        group.findViewById(R.id.btn_gift_send).performClick();
        assertEquals(0, ((ListView) group.findViewById(R.id.list_chat_record)).getAdapter().getCount());
        // Restores the catalogue loaded from the server so later tests in the same process see it.
        GiftManager.getInstance().allGifts = catalogue;
    }
}
