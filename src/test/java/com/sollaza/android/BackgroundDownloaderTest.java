/*
 * Robolectric tests of the BackgroundDownloader singleton. Each job is a BlockingDownload that
 * stays inside doDownload until released. A Recorder logs every result and the thread it arrived
 * on. finish releases a job, waits for it, and then runs the main looper. Because getInstance
 * returns shared state, each test uses its own key. The tests cover delivery on the main thread,
 * holding a result for a later registration, removing one callback, cancelling, and replacing a
 * running job.
 */
package com.sollaza.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sollaza.android.BackgroundDownloader.Download;
import com.sollaza.android.BackgroundDownloader.OnDownloadComplete;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloaderTest {

	/**
	 * A job that waits until released, then returns its value and counts down mDone.
	 */
	private static class BlockingDownload implements Download<String> {
		/**
		 * Keeps doDownload blocked until finish counts this down; the 5-second timeout lets a job
		 * that is never released still end.
		 */
		final CountDownLatch mRelease = new CountDownLatch(1);
		final CountDownLatch mDone = new CountDownLatch(1);
		final String mValue;
		/**
		 * volatile because the worker thread writes it and the test thread reads it.
		 */
		volatile Thread mThread;

		BlockingDownload(String value) {
			mValue = value;
		}

		@Override
		public String doDownload() {
			mThread = Thread.currentThread();
			try {
				mRelease.await(5, TimeUnit.SECONDS);
			}
			catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			// Counted down before the return, so when mDone fires the result may not have been
			// posted yet.
			mDone.countDown();
			return mValue;
		}
	}

	private static class Recorder implements OnDownloadComplete<String> {
		final List<String> mResults = new ArrayList<String>();
		final List<Thread> mThreads = new ArrayList<Thread>();

		@Override
		public void onDownload(String results) {
			mResults.add(results);
			mThreads.add(Thread.currentThread());
		}
	}

	/**
	 * Releases the job, waits for it to end and runs what it posted to the main looper.
	 */
	private static void finish(BlockingDownload download) throws InterruptedException {
		download.mRelease.countDown();
		assertTrue(download.mDone.await(5, TimeUnit.SECONDS));
		// The pause gives the worker time to return and post its result after mDone fires; idle()
		// then runs the posted delivery on the main looper.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void jobRunsInBackgroundAndDeliversOnceOnMainLooper() throws Exception {
		BackgroundDownloader bd = BackgroundDownloader.getInstance();
		BlockingDownload download = new BlockingDownload("result");
		Recorder callback = new Recorder();

		bd.startDownload("test.deliver", download, callback);
		// Registering the callback the job was started with changes nothing (the overlays do this).
		bd.registerDownloadCallback("test.deliver", callback);
		assertTrue(bd.isDownloading("test.deliver"));
		assertFalse(bd.isDownloading("test.other"));

		finish(download);

		// The job must have run off the main looper's thread.
		assertTrue(download.mThread != Looper.getMainLooper().getThread());
		// Exactly one result, even though the same callback was registered a second time.
		assertEquals(List.of("result"), callback.mResults);
		assertEquals(Looper.getMainLooper().getThread(), callback.mThreads.get(0));
		assertFalse(bd.isDownloading("test.deliver"));
	}

	@Test
	public void resultFinishedWhileUnregisteredIsDeliveredOnceOnNextRegister() throws Exception {
		BackgroundDownloader bd = BackgroundDownloader.getInstance();
		BlockingDownload download = new BlockingDownload("kept");
		Recorder first = new Recorder();
		Recorder second = new Recorder();

		bd.startDownload("test.keep", download, first);
		// Unregistering by key alone leaves no callback, so the result must be held once the job
		// finishes.
		bd.unregisterDownloadCallback("test.keep");
		assertTrue(bd.isDownloading("test.keep"));

		finish(download);
		assertTrue(first.mResults.isEmpty());
		assertFalse(bd.isDownloading("test.keep"));

		// The held result goes to the first callback registered after the job finished. first,
		// registered next, gets nothing, so the result is handed out only once.
		bd.registerDownloadCallback("test.keep", second);
		bd.registerDownloadCallback("test.keep", first);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("kept"), second.mResults);
		assertTrue(first.mResults.isEmpty());
	}

	@Test
	public void unregisteringOneCallbackKeepsTheOthers() throws Exception {
		BackgroundDownloader bd = BackgroundDownloader.getInstance();
		BlockingDownload download = new BlockingDownload("shared");
		Recorder starter = new Recorder();
		Recorder joiner = new Recorder();

		bd.startDownload("test.several", download, starter);
		bd.registerDownloadCallback("test.several", joiner);
		// Removes only starter; joiner still receives the result.
		bd.unregisterDownloadCallback("test.several", starter);

		finish(download);
		assertTrue(starter.mResults.isEmpty());
		assertEquals(List.of("shared"), joiner.mResults);
	}

	@Test
	public void cancelStopsDeliveryAndIsNoOpWhenIdle() throws Exception {
		BackgroundDownloader bd = BackgroundDownloader.getInstance();
		// Cancelling a key that has no running job is a no-op.
		bd.cancelDownload("test.cancel");
		assertFalse(bd.isDownloading("test.cancel"));

		BlockingDownload download = new BlockingDownload("cancelled");
		Recorder callback = new Recorder();
		bd.startDownload("test.cancel", download, callback);
		// isDownloading turns false right away, even though the job is still blocked in
		// doDownload.
		bd.cancelDownload("test.cancel");
		assertFalse(bd.isDownloading("test.cancel"));

		finish(download);
		assertTrue(callback.mResults.isEmpty());
		// Nor is the cancelled result kept for a later registration.
		bd.registerDownloadCallback("test.cancel", callback);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(callback.mResults.isEmpty());
	}

	@Test
	public void startOnRunningKeyReplacesTheJob() throws Exception {
		BackgroundDownloader bd = BackgroundDownloader.getInstance();
		BlockingDownload old = new BlockingDownload("old");
		BlockingDownload replacement = new BlockingDownload("new");
		Recorder oldCallback = new Recorder();
		Recorder newCallback = new Recorder();

		bd.startDownload("test.replace", old, oldCallback);
		bd.startDownload("test.replace", replacement, newCallback);

		// The key still counts as downloading after the old job ends because the replacement is
		// running; the old result reaches no callback.
		finish(old);
		assertTrue(bd.isDownloading("test.replace"));
		finish(replacement);

		assertTrue(oldCallback.mResults.isEmpty());
		assertEquals(List.of("new"), newCallback.mResults);
		assertFalse(bd.isDownloading("test.replace"));
	}
}
