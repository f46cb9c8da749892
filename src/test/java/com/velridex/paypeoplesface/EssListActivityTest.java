/*
 * Checks the own-attendance screen that Home's menu opens. The screen lists only project "0"
 * entries from the stored serverData. Its Sync sends only those entries to the test server, and
 * its Mark Attendance opens AttendanceActivity for project "0". The AppTestBase helpers persist
 * faces, entries and photos, and each assertion reads back what was stored or what the
 * RecyclerView rows show.
 */
package com.velridex.paypeoplesface;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Own attendance. */
@RunWith(RobolectricTestRunner.class)
public class EssListActivityTest extends AppTestBase {

    @Test
    public void listsMarksAndSyncsOnlyOwnEntries() throws Exception {
        // The same bytes are trained as E1 and used as the photo of both entries, so only the
        // project id tells the two entries apart.
        byte[] face = jpeg(0x55AA55);
        train("E1", face);
        // Both entries fall on today, one in project "0" and one in "P1". Only the first is
        // listed, so the screen filters on project_id "0".
        storeServerData(
                entry("0", "timein", TODAY + " 08:00:00", photoFile(face)),
                entry("P1", "timein", TODAY + " 08:30:00", photoFile(face)));
        Home homeActivity = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(homeActivity).clickMenuItem(R.id.action_my_attendance);
        ActivityController<EssListActivity> controller =
                Robolectric.buildActivity(EssListActivity.class, shadowOf(homeActivity).getNextStartedActivity()).setup();
        EssListActivity ess = controller.get();
        RecyclerView list = (RecyclerView) ess.findViewById(R.id.recycler_view);
        assertEquals(Collections.singletonList("Time In | 0 | Not Sync | " + TODAY + " 08:00:00 | "), rows(list));

        // Exactly one mark reaches the server and its projectid is "0", so the P1 entry stays
        // unsent even though its face would match.
        shadowOf(ess).clickMenuItem(R.id.action_sync);
        waitFor(() -> "All Data Synced".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.marks().size());
        assertEquals("0", server.marks().get(0).getString("projectid"));
        assertEquals(Collections.singletonList("Time In | EC001 | Sync | " + TODAY + " 08:00:00 | Attendance marked"), rows(list));

        shadowOf(ess).clickMenuItem(R.id.action_mark_attendance);
        Intent mark = shadowOf(ess).getNextStartedActivity();
        assertEquals("0", mark.getStringExtra("project_id"));
        // EssListActivity is paused while AttendanceActivity takes the photo and is resumed
        // afterwards. The new Break In row shows up only after that resume, so the list is read
        // again on return.
        controller.pause();
        AttendanceActivity attendance = Robolectric.buildActivity(AttendanceActivity.class, mark).setup().get();
        attendance.findViewById(R.id.btnBreakIn).performClick();
        answerCamera(attendance, jpeg(0x123456));
        controller.resume();
        // The new entry is appended after the two seeded ones, hence index 2. Its datetime comes
        // from the clock, so it is read back rather than predicted.
        String breakIn = stored("serverData").getJSONObject(2).getString("datetime");
        assertEquals(Arrays.asList(
                "Break In | 0 | Not Sync | " + breakIn + " | ",
                "Time In | EC001 | Sync | " + TODAY + " 08:00:00 | Attendance marked"), rows(list));
    }
}
