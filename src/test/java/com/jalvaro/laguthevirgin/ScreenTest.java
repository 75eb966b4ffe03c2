package com.jalvaro.laguthevirgin;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.AudioStubServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private static AudioStubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AndroidSystem.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void opensWithTitleControlsAndExpandedList() {
        AndroidSystem.bindPlayer();
        final Audio519540 activity = Robolectric.buildActivity(Audio519540.class).setup().get();
        AndroidSystem.run();
        assertEquals("Audio", activity.getSupportActionBar().getTitle().toString());
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        final RecyclerView list = activity.findViewById(R.id.recycler);
        // two assets, the remote file, the stream, and the M3U's two files
        assertEquals(6, list.getAdapter().getItemCount());
    }
}
