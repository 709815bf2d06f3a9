/*
 * Exercises BravevelCloud and cloud filter application under Robolectric, with FreshSdk.start
 * before every test. The catalogue calls must all answer false or empty. Each download must end
 * through its callback on a thread other than the caller's, with ok false, a null path and a null
 * error, and with no progress reported. A shadow of BravevelCloudFilter makes any absolute path
 * count as a cached cloud package, so applyEffect on a path under the files directory reaches the
 * licence check.
 */
package com.bravevel.effect.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bravevel.effect.BravevelEffects;
import com.bravevel.effect.FreshSdk;
import com.bravevel.effect.Outcome;
import com.bravevel.effect.internal.BravevelCloudFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The cloud catalogue as the stand-in answers it: cloud filters are not enabled. The stand-in's
 * cloud cache is made to hold every absolute path, so that applying one meets the cloud licence.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BravevelCloudTest.EveryAbsolutePathIsCached.class)
public class BravevelCloudTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Implements(value = BravevelCloudFilter.class, isInAndroidSdk = false)
    public static class EveryAbsolutePathIsCached {
        /**
         * Replaces the native cache lookup: a path starting with '/' counts as cached and a
         * relative one never does.
         */
        @Implementation
        protected static boolean nativeIsCachedCloudFilterPath(String localPath) {
            return localPath.startsWith("/");
        }
    }

    @Before
    public void freshSdk() {
        FreshSdk.start(app);
    }

    @Test
    public void catalogueIsEmptyAndDownloadsFailOnAWorkerThread() throws InterruptedException {
        assertFalse(BravevelCloud.isEnabled());
        assertFalse(BravevelCloud.fetch());
        assertTrue(BravevelCloud.list().isEmpty());
        assertTrue(BravevelCloud.cachedList().isEmpty());
        assertTrue(BravevelEffects.getCloudFilters().isEmpty());

        List<String> outcomes = new ArrayList<>();
        List<Float> progress = new ArrayList<>();
        // One count per download, so the wait ends only after both callbacks have run.
        CountDownLatch done = new CountDownLatch(2);
        Thread caller = Thread.currentThread();
        BravevelCloud.DownloadCallback callback = (id, ok, path, error) -> {
            // The two callbacks may run on different worker threads, so the shared list is
            // guarded.
            synchronized (outcomes) {
                // The last field records whether the callback ran off the test thread, and the
                // expected value is true.
                outcomes.add(id + ":" + ok + ":" + path + ":" + error + ":" + (Thread.currentThread() != caller));
            }
            done.countDown();
        };
        BravevelCloud.download("f1", callback);
        BravevelCloud.download("f2", progress::add, callback);

        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Sorting removes any dependence on which worker finished first.
        outcomes.sort(null);
        assertEquals(List.of("f1:false:null:null:true", "f2:false:null:null:true"), outcomes);
        assertTrue(progress.isEmpty());
        // The failed downloads leave lastError as the empty string.
        assertEquals("", BravevelCloud.lastError());
    }

    @Test
    public void applyingACachedCloudPackageMeetsTheCloudLicence() {
        String cached = app.getFilesDir().getAbsolutePath() + "/cloud/glow.bravevel";
        // The expected answer is the licence refusal, compared as the string that Outcome.of gives
        // for the callback.
        assertEquals("Cloud filters are not enabled for this license",
                Outcome.of(cb -> BravevelEffects.applyEffect(cached, cb)));
    }
}
