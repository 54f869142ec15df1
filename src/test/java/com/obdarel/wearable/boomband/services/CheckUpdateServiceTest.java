package com.obdarel.wearable.boomband.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.DownloadHost;
import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class CheckUpdateServiceTest {
    private static final String PKG = "com.obdarel.wearable.boomband";
    private UpdateServer mServer;
    private CheckUpdateService mService;

    @Before
    public void setUp() throws Exception {
        mServer = UpdateServer.start();
        System.setProperty(CheckUpdateService.PROPERTY_UPDATE_URL, mServer.checkUrl());
        mService = Robolectric.buildService(CheckUpdateService.class).create().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
        System.clearProperty(CheckUpdateService.PROPERTY_UPDATE_URL);
    }

    private int check() throws Exception {
        BlockingQueue<Integer> results = new LinkedBlockingQueue<>();
        mService.setResultCallback(results::add);
        mService.checkUpdateAsync();
        return results.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void newerReleaseIsOfferedAndDownloaded() throws Exception {
        byte[] apk = "apk 2.1.0".getBytes();
        mServer.addRelease(PKG, "2.0.4", 131076, "old".getBytes());
        mServer.addRelease(PKG, "2.1.0", 131328, apk);
        assertEquals(CheckUpdateService.RESULT_NEED_UPDATE, check());

        mService.downloadApk();
        DownloadManager dm = (DownloadManager) mService.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager sdm = Shadow.extract(dm);
        assertEquals(1, sdm.getRequestCount());
        long id = mService.getDownloadId();
        DownloadHost.complete(mService, id);
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(sdm.getRequest(id));
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, request.getStatus());
        assertArrayEquals(apk, Files.readAllBytes(new File(request.getDestination().getPath()).toPath()));
    }

    @Test
    public void noNewerReleaseIsUpToDate() throws Exception {
        mServer.addRelease(PKG, "2.0.5", 131077, "same".getBytes());
        assertEquals(CheckUpdateService.RESULT_OK, check());
    }

    @Test
    public void serverDownIsNetworkError() throws Exception {
        mServer.stop();
        assertEquals(CheckUpdateService.RESULT_NETWORK_ERROR, check());
    }
}
