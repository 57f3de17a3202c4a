/*
 * Logs in a searcher, opens the search settings screen and drags the distance bar and the upper
 * thumb of the age range bar with synthetic touch events. Each drag sends its own request, so the
 * test waits until the server holds both new values. It then builds a fresh settings screen to
 * check that the saved values are loaded back and shown.
 */
package com.alsarel.tulip.search;

import static com.alsarel.tulip.search.Searchers.logIn;
import static com.alsarel.tulip.search.Searchers.text;
import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alsarel.tulip.Activity.SearchSettingActivity;
import com.alsarel.tulip.R;
import com.alsarel.tulip.StandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.RangeSeekBar;
import standin.server.SearchRoutes;
import standin.server.Store;

/** The search settings: the distance bar and the partner-age range bar, dragged like a finger. */
@RunWith(RobolectricTestRunner.class)
public class SearchSettingTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void rangeSettingsAreSavedAndSent() throws Exception {
        // No tulips are needed, because only the settings are touched.
        Store.User me = logIn("01060000003", "35.10", "129.03", 0);
        SearchSettingActivity setting = Robolectric.buildActivity(SearchSettingActivity.class).setup().get();
        // The screen starts at 30 km, which is where the distance drag begins.
        StandIn.waitFor(() -> text(setting, R.id.search_range_text).equals("30km"));

        // Distance: drag the bar to 50 km. Partner age: drag the upper thumb from 40 to 30.
        View range = setting.findViewById(R.id.search_range_seek_bar);
        // The bar's padded track is treated as 90 km wide. The drag goes from offset 20 to offset
        // 40, that is from 30 to 50 km, so the bar's minimum is 10 km.
        float perKm = (range.getWidth() - range.getPaddingLeft() - range.getPaddingRight()) / 90f;
        drag(range, range.getPaddingLeft() + 20 * perKm, range.getPaddingLeft() + 40 * perKm);
        // The age bar is the first child of its wrapper and is typed as RangeSeekBar.
        RangeSeekBar<?> age = (RangeSeekBar<?>) ((ViewGroup) setting.findViewById(R.id.seeking_age_bar_wrapper)).getChildAt(0);
        // A 12 dp thumb is converted to pixels with the display density. The usable track is the
        // width less one thumb at each end.
        float thumb = 12 * setting.getResources().getDisplayMetrics().density;
        // 32 years span the track. Offset 22 is age 40 and offset 12 is age 30, so the track
        // starts at 18.
        float perYear = (age.getWidth() - 2 * thumb) / 32f;
        drag(age, thumb + 22 * perYear, thumb + 12 * perYear);
        // each drag is its own request, answered on its own server thread
        StandIn.waitFor(() -> SearchRoutes.of(StandIn.server.store).setting(me).get("seekingAgeMax").getAsInt() == 30
                && SearchRoutes.of(StandIn.server.store).setting(me).get("searchRange").getAsInt() == 50);
        // The lower age was not dragged and stays at 20.
        assertEquals(20, SearchRoutes.of(StandIn.server.store).setting(me).get("seekingAgeMin").getAsInt());

        // A new screen shows what the server returns, so 50km and ages 20 to 30 prove the values
        // were saved and read back.
        SearchSettingActivity again = Robolectric.buildActivity(SearchSettingActivity.class).setup().get();
        StandIn.waitFor(() -> text(again, R.id.search_range_text).equals("50km"));
        assertEquals(again.getString(R.string.seeking_age_format, 20, 30), text(again, R.id.seeking_age_text));
    }

    /**
     * Sends down at the start, a move to the midpoint, a move to the end and up at the end, 10 ms
     * apart and all at half the view's height.
     */
    private static void drag(View view, float fromX, float toX) {
        float y = view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, toX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, toX, y, 0));
    }
}
