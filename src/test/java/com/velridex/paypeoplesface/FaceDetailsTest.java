/*
 * Covers fixing a problem entry in FaceDetails. Home syncs the stored entry, the test taps its row
 * and FaceDetails opens with the candidate faces or the reshoot button. FaceDetails' Sync closes
 * the screen, and Home is resumed so its list can be checked. The shared home controller ties the
 * helpers together: syncAndOpen or a test sets it, openRow pauses it, and syncAndClose resumes it.
 */
package com.velridex.paypeoplesface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Fixing a problem entry in FaceDetails, with ReshootActivity. */
@RunWith(RobolectricTestRunner.class)
public class FaceDetailsTest extends AppTestBase {

    /**
     * Set by syncAndOpen or directly by a test; openRow and syncAndClose both use it, so it must
     * be assigned before either runs.
     */
    private ActivityController<Home> home;

    /** Syncs the one pending entry through Home, then taps its row. */
    private ActivityController<FaceDetails> syncAndOpen(JSONObject pending) throws Exception {
        // The sync must report "All Data Synced" before the row is tapped, so the row already
        // holds the server's answer.
        storeServerData(pending);
        home = Robolectric.buildActivity(Home.class).setup();
        shadowOf(home.get()).clickMenuItem(R.id.action_sync);
        waitFor(() -> "All Data Synced".equals(ShadowToast.getTextOfLatestToast()));
        return openRow();
    }

    /**
     * Opens the first row of Home's list, asserts that it started FaceDetails, and pauses Home as
     * a real navigation would. It then builds FaceDetails from that exact intent. It can be called
     * again after an earlier FaceDetails closed, reusing the same Home.
     */
    private ActivityController<FaceDetails> openRow() {
        RecyclerView list = (RecyclerView) home.get().findViewById(R.id.recycler_view);
        // A RecyclerView has no child views until it is laid out, so getChildAt(0) needs this
        // first.
        layout(list);
        list.getChildAt(0).performClick();
        Intent started = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(FaceDetails.class.getName(), started.getComponent().getClassName());
        home.pause();
        return Robolectric.buildActivity(FaceDetails.class, started).setup();
    }

    /**
     * Waits until FaceDetails is finishing, then resumes Home so its list is reloaded for the row
     * assertions.
     */
    private void syncAndClose(FaceDetails details) throws Exception {
        details.findViewById(R.id.btnSync).performClick();
        waitFor(details::isFinishing);
        home.resume();
    }

    @Test
    public void pickingACandidateFaceSyncsTheEntry() throws Exception {
        train("E1", jpeg(0x11AA11));
        train("E2", jpeg(0x1111AA));
        // The photo's bytes differ from both trained faces, and FaceDetails offers two candidates,
        // one for each trained employee.
        ActivityController<FaceDetails> controller = syncAndOpen(entry("P1", "timein", TODAY + " 08:00:00", photoFile(jpeg(0xAA1111))));
        FaceDetails details = controller.get();
        LinearLayout faces = (LinearLayout) details.findViewById(R.id.imageViewHolder);
        assertEquals(2, faces.getChildCount());

        ((LinearLayout) faces.getChildAt(1)).getChildAt(0).performClick();
        JSONObject picked = stored("serverData").getJSONObject(0);
        assertEquals("E2", picked.getString("tag"));
        assertEquals(server.url() + "/images/E2.jpg", picked.getString("image_url"));

        syncAndClose(details);
        JSONObject synced = stored("syncedData").getJSONObject(0);
        // The synced copy carries statusCode "4", and the mark goes out with empid E2.
        assertEquals("4", synced.getString("statusCode"));
        assertEquals("E2", server.marks().get(0).getString("empid"));
        assertEquals(Collections.singletonList("Time In | EC002 | Sync | " + TODAY + " 08:00:00 | Attendance marked"),
                rows((RecyclerView) home.get().findViewById(R.id.recycler_view)));
    }

    @Test
    public void anotherProjectsFaceIsSentAgainOnlyAfterAReshoot() throws Exception {
        byte[] otherProjectsFace = jpeg(0x7722AA);
        train("E3", otherProjectsFace);
        // The face is trained as E3 but the entry is for P1. After the sync the entry holds
        // statusCode "9".
        ActivityController<FaceDetails> controller = syncAndOpen(entry("P1", "timein", TODAY + " 08:00:00", photoFile(otherProjectsFace)));
        assertEquals("9", stored("serverData").getJSONObject(0).getString("statusCode"));

        // Syncing this entry from FaceDetails sends no mark and moves nothing to syncedData.
        syncAndClose(controller.get());
        assertEquals(0, server.marks().size());
        assertEquals(0, stored("syncedData").length());

        // Reopens the row from the same resumed Home.
        controller = openRow();
        FaceDetails details = controller.get();
        details.findViewById(R.id.btnReshoot).performClick();
        Intent reshootIntent = shadowOf(details).getNextStartedActivity();
        controller.pause();
        ActivityController<ReshootActivity> reshoot = Robolectric.buildActivity(ReshootActivity.class, reshootIntent).setup();
        reshoot.get().findViewById(R.id.btnClick).performClick();
        // The instance that asked for the camera is kept before recreate, as on a rotation.
        // answerCamera gets both the old and the new instance, and the result must reach the new
        // one and finish it.
        ReshootActivity asking = reshoot.get();
        reshoot.recreate();
        answerCamera(asking, reshoot.get(), jpeg(0x2277AA));
        assertTrue(reshoot.get().isFinishing());
        assertEquals("1", stored("serverData").getJSONObject(0).getString("reshoot"));

        controller.resume();
        // After the reshoot only one face is shown, and the next sync does send the mark.
        assertEquals(1, ((LinearLayout) details.findViewById(R.id.imageViewHolder)).getChildCount());
        syncAndClose(details);
        assertEquals(1, server.marks().size());
        assertEquals(Collections.singletonList("Time In | EC003 | Sync | " + TODAY + " 08:00:00 | Attendance marked"),
                rows((RecyclerView) home.get().findViewById(R.id.recycler_view)));
    }

    @Test
    public void anEntryWhosePhotoIsGoneIsRecordedAsInvalidImageWithoutARequest() throws Exception {
        // The photo is deleted before the entry is stored. The entry already says Multi Face with
        // statusCode "2" and empty userDetails, so its row can be opened without a sync first.
        File gone = photoFile(jpeg(0x101010));
        gone.delete();
        storeServerData(entry("P1", "timeout", TODAY + " 18:00:00", gone)
                .put("status", "Multi Face").put("statusCode", "2").put("msg", "Select the employee")
                .put("userDetails", new JSONArray()));
        // Set directly because syncAndOpen is not used here; openRow needs it.
        home = Robolectric.buildActivity(Home.class).setup();
        syncAndClose(openRow().get());

        JSONObject entry = stored("serverData").getJSONObject(0);
        // The entry becomes statusCode "5" with status Invalid Image, and no mark is sent.
        assertEquals("5", entry.getString("statusCode"));
        assertEquals(0, server.marks().size());
        assertEquals(Collections.singletonList("Time Out | 0 | Invalid Image | " + TODAY + " 18:00:00 | No image "),
                rows((RecyclerView) home.get().findViewById(R.id.recycler_view)));
    }
}
