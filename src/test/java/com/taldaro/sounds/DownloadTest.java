package com.taldaro.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Test
    public void audioDownloadThroughTheService() throws Exception {
        TestSupport.server();
        TestSupport.behindCheck();
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_SEARCH).putExtra(android.app.SearchManager.QUERY, "blue")).setup().get();
        RecyclerView results = activity.findViewById(R.id.fullintegralakaspringshopkins);
        TestSupport.waitFor(() -> results.getAdapter().getItemCount() > 0);
        results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.gravityvoiceproducedsonsreverberate).performClick();
        Intent sent = shadowOf(activity).getNextStartedService();
        System.out.println("sent " + sent);
        WholenumberAmplifierVirginalLeslieLeather service = Robolectric.buildService(WholenumberAmplifierVirginalLeslieLeather.class, sent).create().get();
        service.onStartCommand(sent, 0, 1);
        TestSupport.waitFor(() -> DownloadsDatabase.getInstance(activity).loadFinishedItems().size() > 0);
        DownloadItem done = DownloadsDatabase.getInstance(activity).loadFinishedItems().get(0);
        System.out.println("file " + done.audioPath + " " + new File(done.audioPath).length());
        TestSupport.idle(500);
        RecyclerView downloads = activity.findViewById(R.id.theirresonategiraffes);
        System.out.println("downloads rows " + downloads.getAdapter().getItemCount());
    }
}
