/*
 * Runs image work on four background threads, each fed by its own bounded queue: thumbnail
 * decodes, main-image decodes, edits (rotate and zoom) and GIF animation. Each public load or edit
 * method builds an ImageDecodeTask, offers it to the matching queue without blocking, and returns
 * the task id, or 0 when the queue is full. A worker takes one task at a time, runs executeTask,
 * then marks the task finished and notifies anyone waiting on it. Results reach the caller as
 * OnImageDecoderLoaded callbacks posted to the Handler given to the constructor. start must run
 * before any load or edit method because it creates the queues, and stop cancels all work and
 * joins each worker.
 */
package com.motorola.groupimageviewer;

import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class ImageDecoderLoader {

	private static final String MAIN_IMAGE_THREAD_NAME = "MainImageDecodeThread";
	private static final String THUMBNAIL_THREAD_NAME = "ThumbnailDecodeThread";
	private static final String EDIT_IMAGE_THREAD_NAME = "EditImageThread";
	private static final String ANIMATION_THREAD_NAME = "AnimationThread";

	/**
	 * Values for ImageDecodeTask.editAction; ImageEditThread switches on them, and a task left at
	 * NONE only logs a warning there.
	 */
	private static final int NONE = 0;
	private static final int ROTATE = 1;
	private static final int ZOOM = 2;

	/**
	 * Queue capacities; once a queue holds this many pending tasks, offer fails and the request is
	 * dropped.
	 */
	private static final int MAX_DECODE_TASKS = 25;
	private static final int MAX_ANIMATION_TASKS = 3;
	private static final int MAX_EDITING_TASKS = 3;

	private String TAG = "ImageDecoderLoader";

	private ArrayList<Thread> mThreads = null;

	/**
	 * Every callback is posted here, so callbacks run on this Handler's thread rather than on a
	 * worker.
	 */
	private Handler mHandler = null;

	private LoadThumbnailThread mThumbnailDecodeThread = null;
	private ArrayBlockingQueue<ImageDecodeTask> mThumbnailDecodeTasks = null;

	private LoadMainImageThread mImageDecodeThread = null;
	private ArrayBlockingQueue<ImageDecodeTask> mImageDecodeTasks = null;

	private AnimateImageThread mAnimationThread = null;
	private ArrayBlockingQueue<ImageDecodeTask> mAnimationTasks = null;

	private ImageEditThread mImageEditThread = null;
	private ArrayBlockingQueue<ImageDecodeTask> mImageEditTasks = null;

	/**
	 * One unit of work; isCanceled is written by cancelling threads and read by the worker, and
	 * isFinished is set and waited on under the task's own monitor.
	 */
	private static class ImageDecodeTask {
		long id = 0;
		boolean isCanceled = false;
		OnImageDecoderLoaded callback = null;
		boolean isFinished = false;
		ImageDecoder decoder = null;
		ImageManager.IImage image = null;
		int width = 0;
		int height = 0;
		int bitmapWidth = 0;
		int bitmapHeight = 0;
		int editAction = NONE;
		int angle = 0;
		int zoomLevel = 0;
	}

	public ImageDecoderLoader(Handler handler) {
		super();
		mHandler = handler;
	}
	
	/**
	 * The id is the task's identity hash widened to long; cancelTask matches on it, and callers
	 * get it back from the load and edit methods.
	 */
	private ImageDecodeTask createImageDecodeTask(
			ImageManager.IImage img, int w, int h,
			OnImageDecoderLoaded imgCallback) {
		ImageDecodeTask t = new ImageDecodeTask();
		t.id = t.hashCode();
		t.image = img;
		t.width = w;
		t.height = h;
		t.callback = imgCallback;
		return t;
	}

	/**
	 * bmpWidth and bmpHeight size the output bitmap, while w and h are the target size that
	 * LoadThumbnailThread may shrink to the scaled image size.
	 */
	private ImageDecodeTask createThumbnailDecodeTask(ImageManager.IImage img,
			int bmpWidth, int bmpHeight, int w, int h,
			OnImageDecoderLoaded imgCallback) {
		ImageDecodeTask t = createImageDecodeTask(img, w, h, imgCallback);
		t.bitmapWidth = bmpWidth;
		t.bitmapHeight = bmpHeight;
		return t;
	}

	private ImageDecodeTask createRotationTask(ImageManager.IImage img,
			ImageDecoder dec, int degrees, OnImageDecoderLoaded imgCallback) {
		ImageDecodeTask t = createImageDecodeTask(img, 0, 0, imgCallback);
		t.decoder = dec;
		t.angle = degrees;
		t.editAction = ROTATE;
		return t;
	}

	/**
	 * A zoom acts only on an existing decoder, so no image is attached.
	 */
	private ImageDecodeTask createZoomTask(ImageDecoder dec, int level,
			OnImageDecoderLoaded imgCallback) {
		ImageDecodeTask t = createImageDecodeTask(null, 0, 0, imgCallback);
		t.decoder = dec;
		t.zoomLevel = level;
		t.editAction = ZOOM;
		return t;
	}

	/**
	 * editAction stays NONE because only ImageEditThread reads it; the animation thread only needs
	 * the decoder.
	 */
	private ImageDecodeTask createGifAnimationTask(ImageDecoder dec,
			OnImageDecoderLoaded imgCallback) {
		ImageDecodeTask t = createImageDecodeTask(null, 0, 0, imgCallback);
		t.decoder = dec;
		return t;
	}

	/**
	 * Shares the instance lock with the load methods, so a request made on another thread waits
	 * until start returns. A load method called before start throws NullPointerException, because
	 * its queue is still null.
	 */
	public synchronized void start() {
		Log.v(TAG, "starting");

		mThumbnailDecodeTasks = new ArrayBlockingQueue<ImageDecodeTask>(
				MAX_DECODE_TASKS);
		mThumbnailDecodeThread = new LoadThumbnailThread();
		mThumbnailDecodeThread.setName(THUMBNAIL_THREAD_NAME);
		mThumbnailDecodeThread.setQueue(mThumbnailDecodeTasks);
		mThumbnailDecodeThread.start();

		mImageDecodeTasks = new ArrayBlockingQueue<ImageDecodeTask>(
				MAX_DECODE_TASKS);
		mImageDecodeThread = new LoadMainImageThread();
		mImageDecodeThread.setName(MAIN_IMAGE_THREAD_NAME);
		mImageDecodeThread.setQueue(mImageDecodeTasks);
		mImageDecodeThread.start();

		mAnimationTasks = new ArrayBlockingQueue<ImageDecodeTask>(
				MAX_ANIMATION_TASKS);
		mAnimationThread = new AnimateImageThread();
		mAnimationThread.setName(ANIMATION_THREAD_NAME);
		mAnimationThread.setQueue(mAnimationTasks);
		mAnimationThread.start();

		mImageEditTasks = new ArrayBlockingQueue<ImageDecodeTask>(
				MAX_EDITING_TASKS);
		mImageEditThread = new ImageEditThread();
		mImageEditThread.setName(EDIT_IMAGE_THREAD_NAME);
		mImageEditThread.setQueue(mImageEditTasks);
		mImageEditThread.start();
	}

	/**
	 * Cancelling first marks running tasks canceled and calls cancelDecode, so each join below
	 * waits only for the current step to end rather than for a full decode.
	 */
	public void stop() {
		cancelAllTasks();
		stopThread(mAnimationThread);
		stopThread(mImageDecodeThread);
		stopThread(mThumbnailDecodeThread);
		stopThread(mImageEditThread);
	}

	/**
	 * cancel sets the loop flag and interrupts the thread, which breaks a blocking take; join then
	 * blocks until run returns, or returns early if the caller is interrupted.
	 */
	public void stopThread(BaseImageLoaderThread thread) {
		if (thread != null) {
			thread.cancel();
			try {
				thread.join();
			} catch (InterruptedException e) {
				Log.v(TAG, "stopThread Join interrupted");
			}
		}
	}

	/**
	 * The output bitmap and the target size are the same here.
	 */
	public long loadThumbnail(ImageManager.IImage image, int width, int height,
			OnImageDecoderLoaded callback) {
		return loadThumbnail(image, width, height, width,
				height, callback);
	}

	public synchronized long loadThumbnail(ImageManager.IImage image,
			int bitmapWidth, int bitmapHeight, int imgWidth, int imgHeight,
			OnImageDecoderLoaded callback) {

		Log.v(TAG, "loadThumbnail");

		long taskId = 0;
		ImageDecodeTask newTask = createThumbnailDecodeTask(image, bitmapWidth,
				bitmapHeight, imgWidth, imgHeight, callback);

		// offer returns false at once when MAX_DECODE_TASKS (25) tasks are pending; the caller
		// then gets 0 and no callback ever arrives for this request.
		if (!mThumbnailDecodeTasks.offer(newTask)) {
			Log.e(TAG, "Thumbnail Decode Queue is full.");
		} else {
			taskId = newTask.id;
		}

		return taskId;
	}

	public synchronized long loadMainImage(ImageManager.IImage image,
			int width, int height, OnImageDecoderLoaded callback) {

		Log.v(TAG, "loadMainImage");

		long taskId = 0;
		ImageDecodeTask newTask = createImageDecodeTask(image, width, height,
				callback);

		if (!mImageDecodeTasks.offer(newTask)) {
			Log.e(TAG, "Image Decode Queue is full.");
		} else {
			taskId = newTask.id;
		}

		return taskId;
	}

	public synchronized long rotateImage(ImageManager.IImage image,
			ImageDecoder decoder, int degrees, OnImageDecoderLoaded callback) {
		Log.v(TAG, "rotateImage");

		long taskId = 0;
		ImageDecodeTask newTask = createRotationTask(image, decoder, degrees,
				callback);

		if (!mImageEditTasks.offer(newTask)) {
			Log.e(TAG, "Image Edit Queue is full.");
		} else {
			taskId = newTask.id;
		}

		return taskId;
	}

	public synchronized long zoomImage(ImageDecoder decoder, int zoomLevel,
			OnImageDecoderLoaded callback) {
		Log.v(TAG, "zoomImage");

		long taskId = 0;
		ImageDecodeTask newTask = createZoomTask(decoder, zoomLevel, callback);

		if (!mImageEditTasks.offer(newTask)) {
			Log.e(TAG, "Image Edit Queue is full.");
		} else {
			taskId = newTask.id;
		}

		return taskId;
	}

	public synchronized long animateGifImage(ImageDecoder decoder,
			OnImageDecoderLoaded callback) {
		Log.v(TAG, "animateGifImage");

		long taskId = 0;
		ImageDecodeTask newTask = createGifAnimationTask(decoder, callback);

		if (!mAnimationTasks.offer(newTask)) {
			Log.e(TAG, "Image Animation Queue is full.");
		} else {
			taskId = newTask.id;
		}

		return taskId;
	}

	/**
	 * Asks each worker in turn and stops at the first one that found the id; a task still queued
	 * is removed, and one already running is flagged so its callback is suppressed.
	 */
	public void cancelTask(long taskId) {
		boolean taskFound = false;

		Log.v(TAG, "cancelTask taskId:" + taskId);

		if (mAnimationThread != null) {
			taskFound = mAnimationThread.cancelTask(taskId);
		}

		if (!taskFound && mImageDecodeThread != null) {
			taskFound = mImageDecodeThread.cancelTask(taskId);
		}

		if (!taskFound && mThumbnailDecodeThread != null) {
			taskFound = mThumbnailDecodeThread.cancelTask(taskId);
		}

		if (!taskFound && mImageEditThread != null) {
			mImageEditThread.cancelTask(taskId);
		}
	}

	/**
	 * Queued tasks are dropped without any callback; on the animation thread this also blocks
	 * until the running animation has ended.
	 */
	public void cancelAllTasks() {
		Log.v(TAG, "cancelAllTasks");
		if (mAnimationThread != null) {
			mAnimationThread.cancelAllTasks();
		}

		if (mImageDecodeThread != null) {
			mImageDecodeThread.cancelAllTasks();
		}

		if (mThumbnailDecodeThread != null) {
			mThumbnailDecodeThread.cancelAllTasks();
		}

		if (mImageEditThread != null) {
			mImageEditThread.cancelAllTasks();
		}
	}

	public interface OnImageDecoderLoaded {
		void run(long id, ImageDecoder decoder);
	}

	/**
	 * Carries a result to the Handler's thread; the decoder is null when a decode failed.
	 */
	private static class CallbackRunnable implements Runnable {

		private long mId = 0;
		private ImageDecoder mDecoder = null;
		private OnImageDecoderLoaded mCallback = null;

		public CallbackRunnable(long id, ImageDecoder decoder,
				OnImageDecoderLoaded callback) {
			mId = id;
			mDecoder = decoder;
			mCallback = callback;
		}

		@Override
		public void run() {
			mCallback.run(mId, mDecoder);
		}

	}

	private void sendCallback(long id, ImageDecoder decoder,
			OnImageDecoderLoaded callback) {
		mHandler.post(new CallbackRunnable(id, decoder, callback));
	}

	/**
	 * mCurrentTask is written by run and read by the cancel methods on other threads, always under
	 * this thread's monitor.
	 */
	private abstract class BaseImageLoaderThread extends Thread {
		protected boolean mIsCanceled = false;
		protected ImageDecodeTask mCurrentTask = null;
		protected BlockingQueue<ImageDecodeTask> mTasks = null;

		public void setQueue(BlockingQueue<ImageDecodeTask> queue) {
			mTasks = queue;
		}

		public void run() {

			try {
				while (!mIsCanceled) {

					// take blocks until a task arrives; the interrupt from cancel makes it throw
					// InterruptedException, which ends run.
					ImageDecodeTask currTask = mTasks.take();
					synchronized (this) {
						mCurrentTask = currTask;
					}

					if (currTask != null) {
						executeTask(currTask);

						// AnimateImageThread.cancelCurrentTask waits on this monitor for
						// isFinished, so this notifyAll releases it.
						synchronized (currTask) {
							currTask.isFinished = true;
							currTask.notifyAll();
						}

						synchronized (this) {
							mCurrentTask = null;
						}
					}

				}
			} catch (InterruptedException e) {
				// interrupted while waiting for a task: the thread ends
			}
		}

		/**
		 * Setting the flag alone would not wake a thread blocked in take, hence the interrupt.
		 */
		public void cancel() {
			mIsCanceled = true;
			interrupt();
		}

		/**
		 * Searches the pending queue first and then the running task; a task found in either place
		 * returns true, and a running one is stopped through cancelCurrentTask.
		 */
		public boolean cancelTask(long taskId) {
			boolean taskFound = false;

			Log.e(TAG, "cancelTask: " + taskId);

			if (mTasks != null) {
				Iterator<ImageDecodeTask> it = mTasks.iterator();
				if (it != null) {
					while (it.hasNext() && !taskFound) {
						ImageDecodeTask task = it.next();
						if (task != null) {
							if (task.id == taskId) {

								Log.e(TAG, "Found task in queue");

								taskFound = true;
								// taskFound is now true, so the loop ends without calling next
								// again after the removal.
								mTasks.remove(task);
							}
						}

					}
				}

				ImageDecodeTask curTask = null;
				synchronized (this) {
					curTask = mCurrentTask;
				}
				if (!taskFound && curTask != null) {
					if (curTask.id == taskId) {
						taskFound = true;
						Log.e(TAG, "Found task, current task");
						cancelCurrentTask();
					}
				}
			}

			return taskFound;
		}

		public void cancelAllTasks() {
			if (mTasks != null) {
				mTasks.clear();
			}

			cancelCurrentTask();
		}

		/**
		 * The base version only flags the task and asks its decoder to stop; it does not wait for
		 * executeTask to return.
		 */
		protected void cancelCurrentTask() {
			ImageDecodeTask curTask = null;
			synchronized (this) {
				curTask = mCurrentTask;
			}
			if (curTask != null) {
				curTask.isCanceled = true;

				if (curTask.decoder != null) {
					curTask.decoder.cancelDecode();
				}
			}
		}

		protected abstract void executeTask(ImageDecodeTask task);
	}

	private class LoadThumbnailThread extends BaseImageLoaderThread {

		private LoadThumbnailThread() {
			super();
		}

		/**
		 * Gets the thumbnail decoder, gives it an RGB_565 bitmap of bitmapWidth by bitmapHeight,
		 * scales small images up and decodes unless canceled. If any step throws, the decoder and
		 * bitmap are freed and the callback gets a null decoder; a canceled task gets no callback
		 * and its resources are freed.
		 */
		public void executeTask(ImageDecodeTask task) {

			Log.v(TAG, "Loading Thumbnail Image");

			if (task != null) {
				Bitmap output = null;
				try {
					task.decoder = task.image.getThumbDecoder();

					if (task.decoder != null) {
						output = BitmapUtil.createBitmap(task.bitmapWidth,
								task.bitmapHeight, Bitmap.Config.RGB_565);

						if (output != null) {
							task.decoder.setOutputBitmap(output);

							int iw = task.decoder.getImageWidth();
							int ih = task.decoder.getImageHeight();

							// scale up images smaller than the requested size
							if (iw < task.width && ih < task.height) {

								float widthFactor = (float) task.width / (float) iw;
								float heightFactor = (float) task.height / (float) ih;

								// The smaller factor keeps the aspect ratio and fits the target: a
								// 50x50 image with a 200x150 target gives factors 4 and 3, so
								// scaleFactor is 3 and the target becomes 150x150.
								float scaleFactor = 1.0f;
								if (widthFactor < heightFactor) {
									scaleFactor = widthFactor;
								} else {
									scaleFactor = heightFactor;
								}

								Log.i(TAG, "scaleFactor:" + scaleFactor
										+ " widthFactor:" + widthFactor
										+ " heightFactor:" + heightFactor);

								task.decoder.setBaseZoomLevel(scaleFactor);

								task.width = (int) (iw * scaleFactor);
								task.height = (int) (ih * scaleFactor);
							}

							if (!task.isCanceled) {
								task.decoder.decode();
							}
						}
					}
				} catch (Exception ex) {
					Log.v(TAG, "Catch any exception");
					if (task.decoder != null) {
						task.decoder.release();
						task.decoder = null;
					}

					if (output != null) {
						BitmapUtil.recycleBitmap(output);
						// Cleared so the cancel branch in finally cannot recycle the same bitmap a
						// second time.
						output = null;
					}
				} finally {
					// finally also runs after the catch, so a failed decode still sends a
					// callback, with a null decoder, unless the task was canceled.
					if (!task.isCanceled) {
						sendCallback(task.id, task.decoder, task.callback);
					} else {
						Log.v(TAG, "task canceled");
						if (task != null && task.decoder != null) {
							task.decoder.release();
							task.decoder = null;
						}

						if (output != null) {
							BitmapUtil.recycleBitmap(output);
						}
					}
				}
			}

		}

	}

	private class LoadMainImageThread extends BaseImageLoaderThread {

		private LoadMainImageThread() {
			super();
		}

		/**
		 * Same flow as the thumbnail load, but the decoder comes from getImageDecoder sized to the
		 * task, the bitmap is that same size, and no scaling step is applied.
		 */
		public void executeTask(ImageDecodeTask task) {

			Log.v(TAG, "Loading Main Image");

			Bitmap output = null;
			try {
				task.decoder = task.image.getImageDecoder(task.width,
						task.height, true);

				if (task.decoder != null) {
					output = BitmapUtil.createBitmap(task.width, task.height,
							Bitmap.Config.RGB_565);

					if (output != null) {
						task.decoder.setOutputBitmap(output);

						// A cancel that lands after dequeue but before this point skips the
						// decode, and finally then frees the decoder and bitmap.
						if (!task.isCanceled) {
							task.decoder.decode();
							Log.v(TAG, "Image Decode Complete");
						} else {
							Log.v(TAG, "Skipping Decode - Thread Canceled");
						}
					}
				}
			} catch (Exception e) {
				if (task.decoder != null) {
					task.decoder.release();
					task.decoder = null;
				}

				if (output != null) {
					BitmapUtil.recycleBitmap(output);
					output = null;
				}
			} finally {
				if (!task.isCanceled) {
					sendCallback(task.id, task.decoder, task.callback);
				} else {
					Log.v(TAG, "thread canceled");
					if (task.decoder != null) {
						task.decoder.release();
						task.decoder = null;
					}

					if (output != null) {
						BitmapUtil.recycleBitmap(output);
					}
				}
			}

		}

	}

	private class ImageEditThread extends BaseImageLoaderThread {

		private ImageEditThread() {
			super();
		}

		/**
		 * The callback is sent whether or not the edit succeeded, carrying the task's decoder
		 * unchanged, and only a canceled task skips it.
		 */
		public void executeTask(ImageDecodeTask task) {

			if (task == null) {
				return;
			}

			switch (task.editAction) {
			case ROTATE:
				rotate(task);
				break;

			case ZOOM:
				if (task.decoder != null) {
					task.decoder.zoomTo(task.zoomLevel);
				}
				break;

			default:
				Log.w(TAG, "Requested unknown edit action");
				break;
			}

			if (!task.isCanceled) {
				sendCallback(task.id, task.decoder, task.callback);
			} else {
				Log.v(TAG, "thread canceled");
			}

		}

		/**
		 * Rotates the stored image through rotateImageBy, and only when a decoder is present; a
		 * failure or exception is only logged and the decoder is left as it was.
		 */
		private void rotate(ImageDecodeTask task) {
			Log.v(TAG, "Rotating Image");
			boolean success = false;
			if (task.decoder != null) {
				try {
					success = task.image.rotateImageBy(task.angle);
				} catch (Exception ex) {
					Log.v(TAG, "Exif Rotation Failed " + ex.toString());
				}
				if (!success) {
					Log.v(TAG, "Rotating Image Failed!");
				}
			}
		}

	}

	private class AnimateImageThread extends BaseImageLoaderThread {
		private boolean mIsSleeping = false;

		private AnimateImageThread() {
			super();
		}

		/**
		 * Plays frames in a loop until canceled. Each pass swaps the decoder's output bitmap with
		 * the spare one, selects and decodes the next frame, posts the callback, waits until the
		 * receiver marks the frame rendered, sleeps for the frame delay and advances the frame
		 * index. The bitmap the decoder does not hold at the end is recycled.
		 */
		public void executeTask(ImageDecodeTask task) {

			Log.v(TAG, "Animating Gif Image");

			if (task.decoder != null) {

				int frame = 0;
				int numFrames = task.decoder.getNumberOfFrames();

				Log.e(TAG, "NumFrames=" + numFrames);

				Bitmap b1 = task.decoder.getOutputBitmap();
				task.width = b1.getWidth();
				task.height = b1.getHeight();
				Bitmap b2 = BitmapUtil.createBitmap(task.width, task.height,
						Bitmap.Config.RGB_565);

				// Without a spare bitmap the loop is skipped and the task ends without any
				// callback.
				if (b2 == null) {
					task.isCanceled = true;
				}

				int delay = 0;
				while (!task.isCanceled) {
					try {
						// double buffering: decode into the spare bitmap
						synchronized (task.decoder) {
							task.decoder.setOutputBitmap(b2);
							b2 = b1;
							b1 = task.decoder.getOutputBitmap();
						}
						// setFrameNumber returns the frame's delay; zero or negative values fall
						// back to 100 ms.
						delay = task.decoder.setFrameNumber(frame);
						Log.e(TAG, "GifAnimationTask delay=" + delay);
						if (delay <= 0) {
							delay = 100;
						}
						task.decoder.decode();
					} catch (Exception ex) {
						task.isCanceled = true;
					}

					if (!task.isCanceled) {
						sendCallback(task.id, task.decoder, task.callback);

						synchronized (task.decoder) {
							try {
								// animationFrameRendered is set by whoever displays the frame,
								// under the decoder monitor, before notifying; cancelCurrentTask
								// also sets it so this wait ends.
								while (!task.decoder.animationFrameRendered) {
									task.decoder.wait();
								}
							} catch (Exception ex) {
								Log.w(TAG,
										"Received Exception while waiting. Exiting task.");
								task.isCanceled = true;
							}

							// Reset so the next frame waits for its own render.
							task.decoder.animationFrameRendered = false;
						}

						if (!task.isCanceled) {
							try {
								// mIsSleeping tells cancelCurrentTask when an interrupt is needed
								// to cut the sleep short.
								synchronized (this) {
									mIsSleeping = true;
								}
								Thread.sleep(delay);
								synchronized (this) {
									mIsSleeping = false;
								}
							} catch (InterruptedException e) {
								Log.e(TAG, "Woken up");
								task.isCanceled = true;
							}

							// With 3 frames the index runs 0, 1, 2, 0, and so on.
							frame++;
							if (frame >= numFrames) {
								frame = 0;
							}
						}
					} else {
						// give the previous buffer back to the decoder; the
						// other one is recycled below
						synchronized (task.decoder) {
							task.decoder.setOutputBitmap(b2);
							b2 = b1;
							b1 = null;
						}
					}
				}

				// b2 is now the bitmap the decoder no longer holds as its output.
				if (b2 != null) {
					BitmapUtil.recycleBitmap(b2);
				}

			}

			Log.v(TAG, "AnimateGifImageThread finishing");

		}

		/**
		 * Besides flagging the task, this wakes the frame wait, interrupts a sleep and then blocks
		 * until run marks the task finished, so the caller returns only after the animation loop
		 * has let go of its bitmaps.
		 */
		@Override
		protected void cancelCurrentTask() {
			ImageDecodeTask curTask = null;
			synchronized (this) {
				curTask = mCurrentTask;
			}
			if (curTask != null) {

				curTask.isCanceled = true;

				// wake the animation thread if it waits for a rendered frame
				synchronized (curTask.decoder) {
					curTask.decoder.animationFrameRendered = true;
					curTask.decoder.notifyAll();
				}

				// Checked and interrupted under the same monitor that guards mIsSleeping, so the
				// flag and the interrupt agree.
				synchronized (this) {
					if (mIsSleeping) {
						interrupt();
					}
				}

				// Released by the notifyAll in run once executeTask has returned.
				synchronized (curTask) {
					try {
						while (!curTask.isFinished) {
							curTask.wait();
						}
					} catch (Exception ex) {

					}
				}
			}
		}

	}
}
