/*
 * Drives CheckUpdateService against a local UpdateServer whose address is passed in through a
 * system property. Each check runs asynchronously and reports a result code to a callback on a
 * worker thread. The helper check blocks until that code arrives and the thread has ended, so the
 * checks in a test run strictly one after another. The test takes one release through offered,
 * downloading, finished while the server is down, and offered again.
 */
package com.obdarel.wearable.boomband.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.DownloadHost;
import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class CheckUpdateServiceTest {
    private UpdateServer mServer;
    private CheckUpdateService mService;

    @Before
    public void setUp() throws Exception {
        mServer = UpdateServer.start();
        // System properties are shared by the whole JVM, so tearDown clears this one to keep the
        // server's address out of later tests.
        System.setProperty(CheckUpdateService.PROPERTY_UPDATE_URL, mServer.checkUrl());
        mService = Robolectric.buildService(CheckUpdateService.class).create().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
        System.clearProperty(CheckUpdateService.PROPERTY_UPDATE_URL);
    }

    private int check() throws Exception {
        // One-element arrays let the callback, which runs on another thread, hand back its result
        // and its thread. The latch's countDown makes those writes visible once await returns.
        final int[] result = new int[1];
        final Thread[] worker = new Thread[1];
        final CountDownLatch done = new CountDownLatch(1);
        mService.setResultCallback(r -> {
            result[0] = r;
            worker[0] = Thread.currentThread();
            done.countDown();
        });
        mService.checkUpdateAsync();
        // Fails the test, rather than hanging, if no result arrives within 20 seconds.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // The service takes a new check only once this one's thread has ended.
        worker[0].join();
        return result[0];
    }

    /**
     * A check while the update downloads says so; once the download has failed, the update is
     * offered again and OK queues a new download.
     */
    @Test
    public void pendingDownloadIsReportedAndFailedOneIsOfferedAgain() throws Exception {
        mServer.addRelease("com.obdarel.wearable.boomband", "2.1.0", 131328, new byte[] {1, 2});
        assertEquals(CheckUpdateService.RESULT_NEED_UPDATE, check());
        mService.downloadApk();
        // The id of the first queued download is kept so the later download can be told apart from
        // it.
        long first = mService.getDownloadId();
        assertEquals(CheckUpdateService.RESULT_DOWNLOADING, check());

        mServer.stop();
        // DownloadHost reports the download with that id as finished while the server is stopped.
        // The next check must then offer the update again instead of reporting a download in
        // progress.
        DownloadHost.complete(mService, first);
        assertEquals(CheckUpdateService.RESULT_NEED_UPDATE, check());
        mService.downloadApk();
        assertNotEquals(first, mService.getDownloadId());
    }
}
