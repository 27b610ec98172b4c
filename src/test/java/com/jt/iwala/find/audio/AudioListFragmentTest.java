/*
 * Drives AudioListFragment against the test server's AudioHandlers and the signalling test double.
 * It fills the server with 24 open orders, one of them already in a call, and signs in a caller
 * with 15 diamonds. It then checks paging, price labels, the busy and low-balance refusals, a
 * successful call, the row tap, intro playback exclusivity, and loading the next page on scroll.
 * Rows are read through findViewHolderForAdapterPosition, so each check follows an explicit
 * measure and layout.
 */
package com.jt.iwala.find.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jt.iwala.R;
import com.jt.iwala.TestSupport;
import com.jt.iwala.find.audio.presents.AudioHelper;
import com.jt.iwala.find.audio.ui.AudioListFragment;
import com.jt.iwala.server.AudioHandlers;
import com.jt.iwala.server.Store;

import io.agora.AgoraAPI;
import io.agora.AgoraAPIOnlySignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioListFragmentTest {

    @Test
    public void pagesThroughOrdersAndCallsAFreeHost() {
        AudioHandlers audio = AudioTests.audio();
        // Closes orders left by other tests, so the list counts only the 24 opened here.
        for (AudioHandlers.Order order : audio.orders()) {
            order.open = false;
        }
        Store.User me = AudioTests.newUser("我", 15);
        // 22 hosts at 20 a minute plus the two below make 24 orders; the first page shows 20 and
        // scrolling loads the other 4.
        for (int i = 0; i < 22; i++) {
            audio.openOrder(AudioTests.newUser("主播" + i, 0).uid, 20, "file:///intro" + i + ".mp3");
        }
        AudioHandlers.Order free = audio.openOrder(AudioTests.newUser("新人", 0).uid, 10, "file:///new.mp3");
        AudioHandlers.Order busy = audio.openOrder(AudioTests.newUser("忙碌", 0).uid, 10, "file:///busy.mp3");
        // Giving the order a call marks its host as busy, which the first row must show.
        busy.call = new AudioHandlers.Call(AudioTests.newUser("别人", 100).uid);
        AudioTests.signIn(me);
        AgoraAPIOnlySignal signal = (AgoraAPIOnlySignal) AgoraAPI.getInstance(null, null);
        AudioHelper.loginSignal();
        TestSupport.await(AudioHelper::isOnline);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new AudioListFragment()).commitNow();
        ViewGroup refresh = (ViewGroup) activity.findViewById(R.id.audio_recycler_view);
        // The refresh layout's RecyclerView is its last child.
        RecyclerView list = (RecyclerView) refresh.getChildAt(refresh.getChildCount() - 1);
        TestSupport.await(() -> list.getAdapter().getItemCount() == 20);
        // Robolectric does not lay out views by itself; without this measure and layout, no view
        // holders exist and findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        // newest first: the busy host, then the host asking 10 a minute
        View busyRow = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("忙碌", ((TextView) busyRow.findViewById(R.id.user_name)).getText().toString());
        assertEquals("通话中", ((TextView) busyRow.findViewById(R.id.audio_price)).getText().toString());
        busyRow.findViewById(R.id.button_container).performClick();
        assertEquals("对方正在通话中", ShadowToast.getTextOfLatestToast());
        // Row 1 is the free host, opened just before the busy one.
        View secondRow = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("10金币/分钟", ((TextView) secondRow.findViewById(R.id.audio_price)).getText().toString());
        // Row 2 is a 20-a-minute host, more than the caller's 15 diamonds, so the call is refused
        // with the low-balance tip.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.button_container).performClick();
        assertEquals(activity.getString(R.string.tips_lack_of_money), ShadowToast.getTextOfLatestToast());

        // At 10 a minute the 15 diamonds suffice: the server records the caller as the call's
        // guest, the host is invited over signalling, and the helper's status becomes CALLING.
        secondRow.findViewById(R.id.button_container).performClick();
        TestSupport.await(() -> signal.hasInvited(free.id, free.hostUid));
        assertEquals(me.uid, free.call.guestUid);
        assertEquals(AudioHelper.AudioStatus.CALLING, AudioHelper.status);

        // A tap on the row itself, not on its call button, starts another activity even when the
        // host is busy.
        busyRow.findViewById(R.id.root_view).performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivity());

        // playing another row's intro stops the first one's, and the first row shows it stopped
        Runnable relayout = () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
        };
        // Each click rebinds rows, so the list is laid out again before the next holder lookup.
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.button_play_record).performClick();
        relayout.run();
        list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.button_play_record).performClick();
        relayout.run();
        // Row 3's play button is read again after row 4 started, and must carry the drawable the
        // test expects for a stopped intro.
        View first = list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.button_play_record);
        assertEquals(R.drawable.fx_liebiao_zanting, shadowOf(first.getBackground()).getCreatedFromResId());

        // Scrolling past the end triggers the next page request, and the adapter grows from 20 to
        // all 24 orders.
        list.scrollBy(0, 100000);
        TestSupport.await(() -> list.getAdapter().getItemCount() == 24);
    }
}
