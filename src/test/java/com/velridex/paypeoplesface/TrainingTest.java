/*
 * Drives the Home and TrainActivity screens under Robolectric against an HTTP server that is
 * reached through Constants.DOMAIN. Each test checks results by what the screens show, by the
 * latest toast and by what the server holds afterwards. The helpers build on one another:
 * showFromMenu opens a screen from Home's menu, pick selects a spinner entry, employees reads rows
 * back as text, and openTrain follows a row's train button into TrainActivity. assertSendsNothing
 * points Constants.DOMAIN elsewhere only while its action runs, then points it back at
 * server.url(), so later requests in the same test reach the server again.
 */
package com.velridex.paypeoplesface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.velridex.paypeoplesface.Constant.Constants;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The training list, the face enrollment search, training a face. */
@RunWith(RobolectricTestRunner.class)
public class TrainingTest extends AppTestBase {

    /**
     * Returns Home itself rather than the opened screen, so callers find the shown screen's views
     * through home.findViewById.
     */
    private Home showFromMenu(int itemId) {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        shadowOf(home).clickMenuItem(itemId);
        idle();
        return home;
    }

    /** Picks the item as a tap in the spinner's drop-down does. */
    private static void pick(MaterialSpinner spinner, String item) {
        // Clicks the matching row of the drop-down's ListView instead of setting the selection, so
        // the spinner's own item-click handling runs; the position i is passed as both position
        // and id.
        ListView listView = spinner.getListView();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if (item.equals(listView.getAdapter().getItem(i))) {
                listView.performItemClick(null, i, i);
                return;
            }
        }
        // A project that is not listed fails the test at the pick itself rather than at a later
        // assertion.
        throw new AssertionError(item + " is not offered");
    }

    /** Each employee row as "name | code | status". */
    private static List<String> employees(RecyclerView recyclerView) {
        // Reads only child views, which exist once laid out; status is trimmed, so a row with no
        // status ends in " | ", e.g. "Asha Verma | EC001 | ".
        layout(recyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            rows.add(text(recyclerView.getChildAt(i), R.id.emp_name) + " | " + text(recyclerView.getChildAt(i), R.id.emp_code)
                    + " | " + text(recyclerView.getChildAt(i), R.id.status).trim());
        }
        return rows;
    }

    /** Runs the action with the server's address on a listener that fails the test if it is reached. */
    private void assertSendsNothing(Runnable action) throws Exception {
        // Port 0 takes any free loopback port; a backlog of 1 is enough, since a single connection
        // already fails the test.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Constants.DOMAIN = "http://127.0.0.1:" + listener.getLocalPort();
            action.run();
            idle();
            // The timeout is set only after the action and idle(), so a connection made during
            // them waits in the backlog and accept returns it at once; with none, accept throws
            // SocketTimeoutException after 500 ms, which is the passing path.
            listener.setSoTimeout(500);
            listener.accept().close();
            fail("a request was sent");
        } catch (SocketTimeoutException expected) {
            // nothing came
        } finally {
            // Runs even when fail() throws, so a failing check does not leave DOMAIN pointing at a
            // closed port.
            Constants.DOMAIN = server.url();
        }
    }

    @Test
    public void trainingListsAProjectsEmployees() throws Exception {
        // Trained beforehand so that exactly one North Site row reads Trained and the other two
        // read Not Trained.
        train("E1", jpeg(0xABCDEF));
        Home home = showFromMenu(R.id.action_training);
        MaterialSpinner spinner = (MaterialSpinner) home.findViewById(R.id.spinner);
        assertEquals(Arrays.asList("Select Project", "North Site", "Harbour Depot"), spinner.getItems());

        pick(spinner, "North Site");
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler_view);
        // Rows arrive only with the answer, so the test waits for the count instead of reading at
        // once.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(Arrays.asList("Asha Verma | EC001 | Trained", "Bilal Khan | EC002 | Not Trained",
                "Dara Ashby | EC004 | Not Trained"), employees(list));

        // The placeholder entry must send no request and must leave the three North Site rows in
        // place.
        assertSendsNothing(() -> pick(spinner, "Select Project"));
        assertEquals(3, list.getAdapter().getItemCount());

        pick(spinner, "Harbour Depot");
        // Waits for the count to leave 3 rather than to reach 2, so the wait ends once the North
        // Site rows are replaced; Dara Ashby appears under both projects.
        waitFor(() -> list.getAdapter().getItemCount() != 3);
        assertEquals(Arrays.asList("Chen Li | EC003 | Not Trained", "Dara Ashby | EC004 | Not Trained"), employees(list));
    }

    @Test
    public void answersThatComeAfterTheScreenIsRecreatedAreShown() throws Exception {
        // A token the server rejects turns every signed request into an error, so the error toast
        // marks the moment the answer was handled.
        prefs().edit().putString("token", "expired").commit();
        ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
        shadowOf(home.get()).clickMenuItem(R.id.action_training);
        idle();
        pick((MaterialSpinner) home.get().findViewById(R.id.spinner), "North Site");
        // Recreated after the request is sent; the toast must still appear, showing that the
        // answer reaches the new instance.
        home.recreate();
        waitFor(() -> "Something went wrong!".equals(ShadowToast.getTextOfLatestToast()));

        ShadowToast.reset();
        shadowOf(home.get()).clickMenuItem(R.id.action_face_enrollment);
        idle();
        ((EditText) home.get().findViewById(R.id.editText)).setText("as");
        // 600 ms is the search delay that faceEnrollmentSearchesEmployeesByName pins down, so the
        // request goes out before the second recreate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        home.recreate();
        waitFor(() -> "Something went wrong!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void faceEnrollmentSearchesEmployeesByName() throws Exception {
        Home home = showFromMenu(R.id.action_face_enrollment);
        EditText search = (EditText) home.findViewById(R.id.editText);
        RecyclerView list = (RecyclerView) home.findViewById(R.id.newRecycler);
        search.setText("as");
        // At 599 ms the search has not run yet and the list is still empty; one more millisecond
        // starts it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(599));
        assertEquals(0, list.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // "as" gives two rows, Asha Verma and Dara Ashby (as in "Ashby"), and no status text on
        // either.
        assertEquals(Arrays.asList("Asha Verma | EC001 | ", "Dara Ashby | EC004 | "), employees(list));

        // Emptying the field sends no request even after the full 600 ms, and the two earlier rows
        // stay.
        assertSendsNothing(() -> {
            search.setText("");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        });
        assertEquals(2, list.getAdapter().getItemCount());

        // Back from the search leads to Home's main view, recognised by its title and the floating
        // button.
        home.onBackPressed();
        idle();
        assertEquals("Workforce Attendence", home.getTitle().toString());
        assertTrue(home.findViewById(R.id.floatingActionButton).isShown());
    }

    private ActivityController<TrainActivity> openTrain(Home home, RecyclerView list, int row) {
        // The row must be laid out before getChildAt can return it; the click's Intent is only
        // recorded, so the test builds TrainActivity from it.
        layout(list);
        list.getChildAt(row).findViewById(R.id.train).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(TrainActivity.class, started).setup();
    }

    @Test
    public void trainingSendsTheCamerasPhotoForTheEmployee() throws Exception {
        Home home = showFromMenu(R.id.action_training);
        pick((MaterialSpinner) home.findViewById(R.id.spinner), "North Site");
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recycler_view);
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        // Row 1 is Bilal Khan, EC002, by the North Site order asserted above; the label holds two
        // spaces after "Employee".
        ActivityController<TrainActivity> controller = openTrain(home, list, 1);
        TrainActivity asking = controller.get();
        assertEquals("Employee  : Bilal Khan - EC002", text(asking.findViewById(android.R.id.content), R.id.txtEmp));
        asking.findViewById(R.id.btnClick).performClick();
        // The screen is recreated while the camera runs, as when the device turns.
        controller.recreate();
        TrainActivity train = controller.get();
        byte[] photo = jpeg(0x994422);
        // Gets both the instance that launched the camera and the recreated one, so the result is
        // answered across the recreate.
        answerCamera(asking, train, photo);
        assertTrue(train.findViewById(R.id.btnSend).isEnabled());
        train.findViewById(R.id.btnSend).performClick();
        waitFor(() -> "Face trained".equals(ShadowToast.getTextOfLatestToast()));
        // The server holds exactly the photo's bytes for E2.
        assertTrue(Arrays.equals(photo, server.trainedImage("E2")));

        // Row 2 is Dara Ashby, E4; sending the same photo names EC002 as its owner and stores
        // nothing for E4.
        TrainActivity other = openTrain(home, list, 2).get();
        other.findViewById(R.id.btnClick).performClick();
        answerCamera(other, photo);
        other.findViewById(R.id.btnSend).performClick();
        waitFor(() -> "This face is already trained for EC002".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(server.trainedImage("E4"));
    }

    @Test
    public void refusedPermissionsAreNotAskedForOverAndOver() throws Exception {
        Intent intent = new Intent(app, TrainActivity.class).putExtra("emp_name", "Bilal Khan").putExtra("emp_code", "EC002").putExtra("emp_id", "E2");
        ActivityController<TrainActivity> controller = Robolectric.buildActivity(TrainActivity.class, intent).setup();
        TrainActivity train = controller.get();
        ShadowActivity.PermissionsRequest asked = shadowOf(train).getLastRequestedPermission();
        // One result per requested permission, all denied.
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // Refused with "don't ask again": the system answers at once, without a dialog.
        train.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        idle();
        // The same request object is still the last one, so the denial prompted no new request.
        assertSame(asked, shadowOf(train).getLastRequestedPermission());

        // Only the first is granted: the screen is not recreated to ask for the others again.
        results[0] = PackageManager.PERMISSION_GRANTED;
        train.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        idle();
        // Still the same instance, so the partial grant did not recreate the screen.
        assertSame(train, controller.get());
        assertSame(asked, shadowOf(train).getLastRequestedPermission());
    }
}
