/*
 * Tests Home's day list, marking attendance through AttendanceActivity, and syncing from Home's
 * menu. Entries are seeded in serverData. The list shows the chosen day's entries outside project
 * "0", newest first. A mark writes a pending entry with the session values and the photo's bytes.
 * A sync stores each server answer on its entry: matched, several candidates, no image, bad token
 * or unknown project.
 */
package com.velridex.paypeoplesface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.jaredrummler.materialspinner.MaterialSpinner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The day's list, marking attendance, syncing the shown day. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestBase {

    @Test
    public void listsTheChosenDaysProjectEntriesNewestFirst() throws Exception {
        File photo = photoFile(jpeg(0x3366CC));
        // Three entries are today's: P1 at 08:00, "0" at 08:05 and P2 at 17:00. The list shows
        // only P2 then P1, so project "0" is left out and later times come first; the 2026-01-05
        // entry waits for the date change.
        storeServerData(
                entry("P1", "timein", "2026-01-05 08:00:00", photo),
                entry("P1", "timein", TODAY + " 08:00:00", photo),
                entry("0", "timein", TODAY + " 08:05:00", photo),
                entry("P2", "timeout", TODAY + " 17:00:00", photo));
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler_view);
        assertEquals(Arrays.asList(
                "Time Out | 0 | Not Sync | " + TODAY + " 17:00:00 | ",
                "Time In | 0 | Not Sync | " + TODAY + " 08:00:00 | "), rows(list));

        // Clicking current_date opens a DatePickerDialog, and idle lets it show. DatePicker months
        // are zero-based, so 0 is January.
        home.findViewById(R.id.current_date).performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Collections.singletonList("Time In | 0 | Not Sync | 2026-01-05 08:00:00 | "), rows(list));
        // The date label follows the picked day.
        assertEquals("Jan 5, 2026", text(home.findViewById(android.R.id.content), R.id.current_date));
    }

    @Test
    public void marksAttendanceWithAPhotoAsAPendingEntry() throws Exception {
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class).setup();
        Home home = controller.get();
        home.findViewById(R.id.floatingActionButton).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(AttendanceActivity.class.getName(), started.getComponent().getClassName());
        controller.pause();

        ActivityController<AttendanceActivity> attendance = Robolectric.buildActivity(AttendanceActivity.class, started).setup();
        ((MaterialSpinner) attendance.get().findViewById(R.id.spinner)).setSelectedIndex(2);
        attendance.get().findViewById(R.id.btnTimeIn).performClick();
        // The asking instance is kept so answerCamera can hand the result from it to the recreated
        // screen.
        AttendanceActivity asking = attendance.get();
        // The screen is recreated while the camera runs, as when the device turns.
        attendance.recreate();
        byte[] photo = jpeg(0xCC3333);
        answerCamera(asking, attendance.get(), photo);
        assertTrue(attendance.get().isFinishing());

        // Exactly one pending entry is written.
        assertEquals(1, stored("serverData").length());
        JSONObject entry = stored("serverData").getJSONObject(0);
        // The entry copies empId, token and companyId from the session. It stores tag "0" and lat
        // "0", since no location fix came in this test, plus the device's time zone ID and today's
        // datetime to the second.
        assertEquals(data.getString("empId"), entry.getString("userId"));
        assertEquals(data.getString("token"), entry.getString("token"));
        assertEquals(data.getString("companyId"), entry.getString("companyId"));
        assertEquals("P2", entry.getString("project_id"));
        assertEquals("timein", entry.getString("btnType"));
        assertEquals("0", entry.getString("tag"));
        assertEquals("0", entry.getString("lat"));
        assertEquals(TimeZone.getDefault().getID(), entry.getString("timezone"));
        assertTrue(entry.getString("datetime").matches(TODAY + " \\d\\d:\\d\\d:\\d\\d"));
        // The stored image_path holds exactly the bytes the camera returned.
        assertTrue(Arrays.equals(photo, Files.readAllBytes(new File(entry.getString("image_path")).toPath())));
        assertEquals("timein", prefs().getString("btnType", null));
        // btnType is also kept in prefs, and one point is added to locationData.
        assertEquals(1, stored("locationData").length());

        // Home shows the new entry only after it resumes.
        controller.resume();
        assertEquals(Collections.singletonList("Time In | 0 | Not Sync | " + entry.getString("datetime") + " | "),
                rows((RecyclerView) home.findViewById(R.id.recycler_view)));
    }

    @Test
    public void markingWithoutAProjectIsRefused() throws Exception {
        // Built with no intent, so no project is chosen.
        AttendanceActivity attendance = Robolectric.buildActivity(AttendanceActivity.class).setup().get();
        attendance.findViewById(R.id.btnBreakIn).performClick();
        assertEquals("Please select project", ShadowToast.getTextOfLatestToast());
        // With no project the camera is never asked for and serverData stays unset.
        assertNull(shadowOf(attendance).getNextStartedActivityForResult());
        assertNull(prefs().getString("serverData", null));
    }

    @Test
    public void syncStoresEachAnswerOfTheServer() throws Exception {
        byte[] face = jpeg(0x22AA44);
        train("E1", face);
        File missing = photoFile(jpeg(0x000000));
        assertTrue(missing.delete());
        // Three outcomes. The trained face syncs. An unknown face gets Multi Face. A deleted photo
        // gets Invalid Image.
        storeServerData(
                entry("P1", "timein", TODAY + " 08:00:00", photoFile(face)),
                entry("P1", "breakin", TODAY + " 09:00:00", photoFile(jpeg(0x4444DD))),
                entry("P1", "breakout", TODAY + " 10:00:00", missing));
        Home home = Robolectric.buildActivity(Home.class).setup().get();

        shadowOf(home).clickMenuItem(R.id.action_sync);
        waitFor(() -> "All Data Synced".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(Arrays.asList(
                "Break Out | 0 | Invalid Image | " + TODAY + " 10:00:00 | No image ",
                "Break In | 0 | Multi Face | " + TODAY + " 09:00:00 | Select the employee",
                "Time In | EC001 | Sync | " + TODAY + " 08:00:00 | Attendance marked"),
                rows((RecyclerView) home.findViewById(R.id.recycler_view)));
        // Only the matched entry moves to syncedData, and only it sends a mark.
        assertEquals(1, stored("syncedData").length());
        // serverData keeps insertion order: index 1 is the Break In, whose userDetails offers E1
        // as its first candidate, and index 2 is the Break Out.
        assertEquals("E1", stored("serverData").getJSONObject(1).getJSONArray("userDetails").getJSONObject(0).getString("EID"));
        assertEquals(1, server.marks().size());
        assertFalse(stored("serverData").getJSONObject(2).has("userDetails"));
    }

    @Test
    public void syncRecordsTheServersRefusals() throws Exception {
        File photo = photoFile(jpeg(0x8844CC));
        // The "expired" token is refused as Invalid Token and stays in serverData. Project P9 is
        // refused as No Project and lands in syncedData. Neither sends a mark.
        storeServerData(
                entry("P1", "timein", TODAY + " 07:00:00", photo).put("token", "expired"),
                entry("P9", "timein", TODAY + " 07:30:00", photo));
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.action_sync);
        waitFor(() -> "All Data Synced".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("Invalid Token", stored("serverData").getJSONObject(0).getString("status"));
        assertEquals("No Project", stored("syncedData").getJSONObject(0).getString("status"));
        assertEquals(0, server.marks().size());
        assertEquals(Arrays.asList(
                "Time In | 0 | Invalid Token | " + TODAY + " 07:00:00 | Invalid Token",
                "Time In | 0 | No Project | " + TODAY + " 07:30:00 | Project not found"),
                rows((RecyclerView) home.findViewById(R.id.recycler_view)));
    }
}
