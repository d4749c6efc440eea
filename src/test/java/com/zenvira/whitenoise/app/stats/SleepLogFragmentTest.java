/*
 * Checks the sleep log: two stored sessions are listed newest first, each under a day header, with
 * their time range, scene name and listened time, and the help item opens HelpActivity. A second
 * test checks that StatsAdapter reports inserted and removed rows so that an observer's running
 * row count matches getItemCount.
 */
package com.zenvira.whitenoise.app.stats;

import static com.zenvira.whitenoise.app.stats.StatsFragmentTest.home;
import static com.zenvira.whitenoise.app.mixes.MixCreateFragmentTest.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvira.whitenoise.app.HelpActivity;
import com.zenvira.whitenoise.library.R;
import com.zenvira.whitenoise.library.WhiteNoiseEngine;
import com.zenvira.whitenoise.library.database.DBUtils;
import com.zenvira.whitenoise.library.database.WhiteNoiseDB;
import com.zenvira.whitenoise.library.database.model.SoundScene;
import com.zenvira.whitenoise.library.database.model.shared.WNStatsData;
import com.zenvira.whitenoise.lite.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SleepLogFragmentTest {

    @Test
    public void endedSessionsAreListedUnderTheirDaysAndHelpOpens() throws Exception {
        MainActivity home = home();
        WhiteNoiseEngine engine = WhiteNoiseEngine.sharedInstance(home);
        SoundScene scene = engine.getPlayItem().scene();
        WhiteNoiseDB.sharedInstance().delStats(); // the engine outlives a test
        // Two ended sessions as the stats engine stores them at level 2; the second runs past midnight.
        for (int[] session : new int[][]{{9, 22, 0, 45}, {10, 23, 30, 90}}) {
            WNStatsData stat = engine.getStatsEngine().createPlayStat(scene);
            // GregorianCalendar months start at 0, so 0 is January.
            stat.date = DBUtils.getSqlDateFromDate(new GregorianCalendar(2024, 0, session[0], session[1], session[2]).getTime());
            stat.minutes = stat.total = session[3];
            stat.plays = 1;
            WhiteNoiseDB.sharedInstance().putStat(stat);
        }

        Navigation.findNavController(home, R.id.nav_host_fragment).navigate(R.id.nav_sleep_log);
        idle(1000);
        RecyclerView list = home.findViewById(R.id.sleep_log_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // Two day headers and two sessions.
        assertEquals(4, list.getChildCount()); // newest first, each under its day
        // The header of a session that crosses midnight names both days.
        assertEquals("Wednesday, Jan 10, 2024 - Thursday, Jan 11, 2024", text(list.getChildAt(0), R.id.date_text));
        assertEquals("11:30 pm to 1:00 am", text(list.getChildAt(1), R.id.date_text));
        assertEquals(scene.name, text(list.getChildAt(1), R.id.name_text));
        // The 90 stored minutes show as 1 hour 30 minutes.
        assertEquals("Listened for 1 hour 30 minutes", text(list.getChildAt(1), R.id.duration_text));
        assertEquals("Tuesday, Jan 9, 2024", text(list.getChildAt(2), R.id.date_text));
        assertEquals("10:00 pm to 10:45 pm", text(list.getChildAt(3), R.id.date_text));

        shadowOf(home).clickMenuItem(R.id.action_help);
        idle(300);
        assertEquals(HelpActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anotherSetOfRecordsIsReportedToTheListRowByRow() throws Exception {
        StatsAdapter adapter = new StatsAdapter(RuntimeEnvironment.getApplication());
        // A one-element array lets the anonymous observer update the count.
        int[] rows = {0};
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                assertEquals(rows[0], start); // each record and its header follow the rows before
                rows[0] += count;
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                rows[0] -= count;
            }
        });
        List<WNStatsData> stats = new ArrayList<>();
        // The two records on the 9th share one header: 3 records plus 2 headers make 5 rows.
        for (int day : new int[]{9, 9, 10}) {
            WNStatsData stat = new WNStatsData();
            stat.date = DBUtils.getSqlDateFromDate(new GregorianCalendar(2024, 0, day, 22, 0).getTime());
            stat.minutes = 30;
            stats.add(stat);
        }
        adapter.setItems(stats);
        assertEquals(5, adapter.getItemCount()); // two days' headers and three records
        assertEquals(5, rows[0]);
        // Keeping one record on the 9th leaves it and its header, 2 rows.
        adapter.setItems(stats.subList(0, 1));
        assertEquals(2, adapter.getItemCount());
        // The observer's count reaching 2 shows the removals were reported as well as the inserts.
        assertEquals(2, rows[0]);
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // Returns null when the row has no view with that id.
        return view == null ? null : view.getText().toString();
    }
}
