/*
 * Covers ScoreFragment, which counts a total score up to a grade and three sub-scores, then goes
 * to the idle screen. The count stops once the screen is left. The enable_score_screen feature
 * sends showScoreScreen, and a restored score screen, to idle instead.
 */
package com.ixnenex.tv.ui;

import static com.ixnenex.tv.RoomRig.await;
import static com.ixnenex.tv.RoomRig.later;
import static com.ixnenex.tv.RoomRig.screen;
import static com.ixnenex.tv.RoomRig.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixnenex.tv.MainActivity;
import com.ixnenex.tv.R;
import com.ixnenex.tv.RoomRig;
import com.ixnenex.tv.util.TokenManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScoreFragmentTest {

    @Test
    public void scoreCountsUpWithGradeThenIdle() throws Exception {
        MainActivity a = RoomRig.startRoom(RoomRig.newRoomId(), new JSONObject("{\"enable_score_screen\":true}"));
        a.showScoreScreen();
        await(() -> screen(a) instanceof ScoreFragment);
        View v = screen(a).requireView();
        // Counting must have run for at least 2.6 real seconds and the title must have left its
        // first text; the two together mean the count-up has finished.
        long counted = System.nanoTime() + 2_600_000_000L;
        RoomRig.advanceUntil(() -> !"점수".equals(text(v, R.id.tv_score_title)) && System.nanoTime() > counted);
        int total = Integer.parseInt(text(v, R.id.tv_total_score));
        // The total falls between 80 and 100.
        assertTrue(total >= 80 && total <= 100);
        // Grades step at 95, 90 and 85: a total of 92, say, gives the second grade.
        String grade = total >= 95 ? "최고예요!" : total >= 90 ? "훌륭해요!" : total >= 85 ? "좋아요!" : "계속 힘내요!";
        assertEquals(grade, text(v, R.id.tv_score_title));
        int[][] subs = {{R.id.tv_rhythm_label, R.id.pb_rhythm}, {R.id.tv_emotion_label, R.id.pb_emotion},
                {R.id.tv_stability_label, R.id.pb_stability}};
        String[] names = {"리듬", "감정", "안정감"};
        for (int i = 0; i < 3; i++) {
            // Each label reads "<name> N%", and its ProgressBar must show the same N, between 75
            // and 100.
            Matcher m = Pattern.compile(names[i] + " (\\d+)%").matcher(text(v, subs[i][0]));
            assertTrue(m.matches());
            int sub = Integer.parseInt(m.group(1));
            assertTrue(sub >= 75 && sub <= 100);
            assertEquals(sub, ((ProgressBar) v.findViewById(subs[i][1])).getProgress());
        }
        // Two seconds after the count, the screen goes to idle.
        later(2000);
        await(() -> screen(a) instanceof IdleFragment);
    }

    @Test
    public void leftScoreScreenStopsCounting() throws Exception {
        MainActivity a = RoomRig.startRoom(RoomRig.newRoomId(), new JSONObject("{\"enable_score_screen\":true}"));
        a.showScoreScreen();
        await(() -> screen(a) instanceof ScoreFragment);
        // The TextView is held so that it can still be read after its fragment is gone.
        TextView total = screen(a).requireView().findViewById(R.id.tv_total_score);
        a.showIdleScreen();
        await(() -> screen(a) instanceof IdleFragment);
        String shown = total.getText().toString();
        long counted = System.nanoTime() + 2_600_000_000L;
        RoomRig.advanceUntil(() -> System.nanoTime() > counted);
        // An unchanged text after 2.6 s shows the count stopped when the screen was left.
        assertEquals(shown, total.getText().toString());
    }

    @Test
    public void restoredScoreScreenWithTheFeatureOffGoesToIdle() throws Exception {
        MainActivity a = RoomRig.startRoom(RoomRig.newRoomId(), new JSONObject("{\"enable_score_screen\":true}"));
        a.showScoreScreen();
        await(() -> screen(a) instanceof ScoreFragment);
        // Turning the feature off before recreate means the restored score screen must give way to
        // idle.
        TokenManager.saveFeatures(a, "{\"enable_score_screen\":false}");
        MainActivity restored = RoomRig.room().recreate().get();
        await(() -> screen(restored) instanceof IdleFragment);
    }

    @Test
    public void scoreScreenOffGoesStraightToIdle() throws Exception {
        MainActivity a = RoomRig.startRoom(RoomRig.newRoomId(), new JSONObject("{\"enable_score_screen\":false}"));
        Fragment idle = screen(a);
        a.showScoreScreen();
        // showScoreScreen puts in a new IdleFragment instance instead of keeping the old one.
        await(() -> screen(a) instanceof IdleFragment && screen(a) != idle);
        assertNotSame(idle, screen(a));
    }
}
