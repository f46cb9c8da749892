package com.velridex.paypeoplesface;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestBase {

    @Test
    public void listsTheChosenDaysProjectEntriesNewestFirst() throws Exception {
        java.io.File photo = photoFile(jpeg(0x3366CC));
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
    }
}
