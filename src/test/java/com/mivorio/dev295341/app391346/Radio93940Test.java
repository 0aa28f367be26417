package com.mivorio.dev295341.app391346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio93940Test {
    private final AppHost host = new AppHost();

    public Radio93940Test() throws Exception {
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void theListAppearsAndTheFirstStationPlaysOnAFreshLaunch() throws Exception {
        Radio93940 radio = host.start(AppHost.RADIO93940);
        RecyclerView list = (RecyclerView) radio.findViewById(R.id.recycler);
        host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && host.audioService.isPlaying());
        System.out.println(list.getAdapter().getItemCount() + " " + ((TextView) radio.findViewById(R.id.track_title)).getText());
    }
}
