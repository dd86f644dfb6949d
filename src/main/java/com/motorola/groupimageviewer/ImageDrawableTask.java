/*
 * Builds image thumbnails from the device's external MediaStore images, decoding each at one
 * sixteenth scale on AsyncTask background threads and storing results in caller-supplied maps
 * keyed by the full-size image id. load() shows a placeholder drawable that points weakly at a
 * per-view BitmapDownloaderTask; that task's background step runs downloadBitmap, and its UI step
 * sets the bitmap only if the view still shows that task's placeholder. createInitialThumbnails()
 * starts a CreateMainThumnailsTask that runs createMainBitmap over the whole list, rotating and
 * fitting each image to the view size. Both paths report to the shared Handler with empty
 * messages: small thumbnails send 0 once the shared counter reaches the list size, and each
 * main-thumbnail run sends its type. Running main tasks are tracked by start time in
 * mAsyncTaskCache until cleanAllAsyncTask cancels them and drops the map.
 */
package com.motorola.groupimageviewer;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *
 * Creates decoded Image bitmaps. Should be used to create small
 * and large thumbnails
 *
 */
public class ImageDrawableTask {	

	public static final String TAG = "ImageDrawableTask";
	/**
	 * Message what sent to mHandler once small-thumbnail jobs have counted up to the list size.
	 */
	private static int CREATE_SMALL_THUMBNAIL_COMPLETION = 0;

	private Context mContext = null;
	/**
	 * Image list read by every decode path; load() always replaces it, while
	 * createInitialThumbnails() only fills it when it is still null.
	 */
	private ImageManager.IImageList mImagesList = null;
	private int mPosition = -1;
	/**
	 * Receives the small thumbnails from downloadBitmap, keyed by the Long image id.
	 */
	private HashMap mCache = null;
	private Handler mHandler = null;
	/**
	 * Number of downloadBitmap calls that reached an image id of 1 or more, whether or not a
	 * thumbnail resulted; it is compared to the list size to decide when to send completion.
	 */
	private int mSmallThumbnailCreated = 0;
	/**
	 * Main-thumbnail tasks keyed by their start time in milliseconds; null while tracking is off,
	 * after cleanAllAsyncTask.
	 */
	private HashMap<Long, CreateMainThumnailsTask> mAsyncTaskCache = null;

	/**
	 * Constructor of <code>ImageDrawableTask</code>.
	 * @param context The context associated with this task
	 */
	public ImageDrawableTask(Context context, Handler handler,
			HashMap cache, HashMap mainBitmapCache ) {
		mContext = context;
		mCache = cache;
		mHandler = handler;		
		mAsyncTaskCache = new HashMap<Long, CreateMainThumnailsTask>();
	}

	/**
	 * Cancels every tracked task that has not finished, with interruption, and removes it through
	 * the iterator so the loop stays valid while entries are dropped; then the map is emptied and
	 * set to null.
	 */
	public void cleanAllAsyncTask() {
		if ( mAsyncTaskCache != null ) {
			Iterator<Map.Entry<Long, CreateMainThumnailsTask>> it =
					mAsyncTaskCache.entrySet().iterator();
			if ( it != null ) {			
				while (it.hasNext()) {
					Map.Entry<Long, CreateMainThumnailsTask> pairs = it.next();
					CreateMainThumnailsTask temp = pairs.getValue();
					if ( temp != null ) {
						if ( temp.getStatus() != AsyncTask.Status.FINISHED ) {
							temp.cancel( true );
							it.remove();
						}
					}
				}
			}
			if ( mAsyncTaskCache != null )  {
				mAsyncTaskCache.clear();
			}
			// With the map null, still-running tasks skip their removal step and new tasks go
			// unrecorded until createAsyncTaskCacheObject is called.
			mAsyncTaskCache = null;
		}		
	}

	/**
	 * Turns tracking back on with an empty map; call it after cleanAllAsyncTask before starting
	 * main-thumbnail runs that should be cancellable.
	 */
	public void createAsyncTaskCacheObject() {
		mAsyncTaskCache = new HashMap<Long, CreateMainThumnailsTask>();
	}

	public boolean isAsyncTaskCacheValid() {
		if ( mAsyncTaskCache != null ) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Creates the main thumb nails in background thread
	 * @param imagesList The backing list of images
	 * @param cache
	 * @param type The main thumbnail or small thumnail
	 * @param width Width of ImageView
	 * @param height Height of ImageView
	 * @param rotation This specifies hte current rotation position
	 */
	public void createInitialThumbnails( ImageManager.IImageList imagesList,
			HashMap cache, int type, int width, int height,
			int rotation ) {

		// A list already stored, for example by load(), is kept, and this run decodes that one.
		if ( mImagesList == null ) {
			mImagesList = imagesList;
		}
		CreateMainThumnailsTask createMainThumnailsTask =  new CreateMainThumnailsTask(cache,
				type, width, height, rotation );
		// The start time is both the task's parameter and its key in the map, so the task can
		// later remove its own entry; two calls in the same millisecond share one key, and the
		// later task replaces the earlier one in the map.
		long currentTime = System.currentTimeMillis();				
		createMainThumnailsTask.execute( currentTime ); 

		// The task is already running when it is recorded; when tracking is off it runs untracked.
		if ( mAsyncTaskCache != null ) {			
			mAsyncTaskCache.put( currentTime, createMainThumnailsTask );
		}
	}

	/**
	 * The main function used to load in Aynctask
	 * @param imagesList the backing list of images
	 * @param imageView The <code>ImageView</code> used.
	 * @param imagePosition The position of the image in the backing list of images
	 */
	public void load( ImageManager.IImageList imagesList, ImageView imageView, int imagePosition ) {

		// Negative positions are ignored and leave the view unchanged.
		if ( imagePosition >= 0 ) {
			mImagesList = imagesList;
			mPosition = imagePosition;
			BitmapDownloaderTask bitmapDownloaderTask = new BitmapDownloaderTask(imageView);
			// Placeholder icon shown until the background decode finishes; wrapping it in
			// DownloadedDrawable ties the view to this task, so a later load() on the same view
			// makes this task's result stale.
			Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(),
					R.drawable.ic_menu_single_shot);
			DownloadedDrawable downloadedDrawable = new DownloadedDrawable( bitmapDownloaderTask,
					mContext.getResources(), bitmap );
			imageView.setImageDrawable( downloadedDrawable );
			// The position travels as a string and is parsed back in downloadBitmap.
			bitmapDownloaderTask.execute( Integer.toString( imagePosition ) );
		}       
	}

	/**
	 * Updates the image view
	 * @param imageView The image view to use
	 * @param fullsizeImageId The id of the original fullsize source image
	 * @param imageWidth Width of the image
	 * @param imageHeight Height of the image
	 * @param viewWidth Width of the ImageList object
	 * @param viewHeight Height of the ImageList object
	 */
	public void updateImageView( ImageView imageView, int fullsizeImageId,
			int imageWidth, int imageHeight, int viewWidth, int viewHeight, int rotation ) {

		// Decoding runs on the calling thread, not in a task; a null result leaves the current
		// image in place.
		Bitmap bitmap = createImageBitmap( fullsizeImageId, imageWidth,
				imageHeight, viewWidth, viewHeight, rotation );
		if ( bitmap != null ) {
			imageView.setImageBitmap( bitmap );
		}
	}

	/**
	 * Creates a bitmap
	 * @param fullsizeImageId The id of the original image
	 * @param imageWidth Width of the image
	 * @param imageHeight Height of the image
	 * @param viewWidth Width of the Imagelist object
	 * @param viewHeight Height of the ImageList object
	 * @return the scaled bitmap, or null if it could not be created
	 */
	Bitmap createImageBitmap( int fullsizeImageId, int imageWidth, int imageHeight,
			int viewWidth, int viewHeight, int rotation ) {


		Bitmap bitmap = null; 
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes at 1/16 of each side, so a 4000x3000 photo comes back at roughly 250x187, which
		// uses far less memory.
		options.inSampleSize = 16;
		try { 
			final Uri uri = 
				ContentUris.withAppendedId( android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fullsizeImageId);
			final InputStream inputStream =
				mContext.getContentResolver().openInputStream( uri );		                   	 		  
			if ( inputStream != null ) {	
				float ratio = 0;
				// The ratio is the displayed width over height, built from the caller's
				// dimensions; a 90 or 270 rotation swaps them, so a 4000x3000 image rotated 90
				// gives 3000/4000 = 0.75.
				if ( rotation == 0 || rotation == 180 ) {
					ratio = (float)imageWidth/(float)imageHeight;
				}
				else {
					ratio = (float)imageHeight/(float)imageWidth;
				}
				Bitmap tBitmap = BitmapFactory.decodeStream( inputStream, null, options );
				Matrix matrix = new Matrix();
				Bitmap tempBitmap = null;              							
				if ( tBitmap != null ) {
					// The rotation is applied to the small decoded bitmap and the source is
					// recycled; with no rotation the same bitmap is used.
					if ( rotation != 0 ) {
						matrix.setRotate( rotation );
						tempBitmap = Bitmap.createBitmap( tBitmap, 0, 0, tBitmap.getWidth(),
								tBitmap.getHeight(), matrix, true );
						tBitmap.recycle();
					}
					else {
						tempBitmap = tBitmap;
					}
				}
				int newWidth = viewWidth; 
				int newHeight = viewHeight;
				if ( tempBitmap != null ) {
					// One side is fitted to the view and the other is derived from the ratio: for
					// ratio 0.75 in a 480x800 view, the width is narrower, so the height becomes
					// 480/0.75 = 640 and the center-cropped thumbnail is 480x640; in an 800x480
					// view with ratio 1.33, the width becomes 480*1.33 = 640.
					if ( ratio > 0 ) {
						if ( viewWidth < viewHeight ) {
							newHeight = (int)(viewWidth / ratio); 
						}
						else {
							newWidth = (int)(viewHeight * ratio);
						}    
						bitmap = ThumbnailUtils.extractThumbnail(tempBitmap, newWidth, newHeight );
						tempBitmap.recycle();  
					}
					else if ( ratio < 0 ) {
						if ( viewWidth < viewHeight ) {
							newHeight = (int)(viewWidth / ratio); 
						}
						else {
							newWidth = (int)(viewHeight * ratio);
						}    
						bitmap = ThumbnailUtils.extractThumbnail(tempBitmap, newWidth, newHeight );
						tempBitmap.recycle();  
					}
					else {
						bitmap = ThumbnailUtils.extractThumbnail(tempBitmap, newWidth, newHeight );
						tempBitmap.recycle();
					}
				}
				inputStream.close();
			}
		}
		catch ( Exception ex ) {
			// Any failure, such as a missing image, is printed and yields a null result.
			ex.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Function to create large thumbnails
	 * @param cache The caceh to use
	 * @param type Small or big thumbnails
	 * @param width Width of ImageView
	 * @param height Height of ImageView
	 * @return always false
	 */
	Boolean createMainBitmap( HashMap cache, int type, int width, int height,
			int rotation ) {
		Bitmap bitmap = null;
		// Requires mImagesList to be set; an image that fails to decode is skipped and the loop
		// moves on to the next.
		for ( int count = 0; count < mImagesList.getCount(); count = count + 1 ) {
			bitmap = null;
			long image_id = mImagesList.getImageAt( count ).fullSizeImageId(); 
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 16;
			try { 
				final Uri uri = 
					ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
							image_id);
				final InputStream inputStream =
					mContext.getContentResolver().openInputStream(uri);
				if ( inputStream != null ) {
					Bitmap tBitmap = BitmapFactory.decodeStream( inputStream, null, options );
					Matrix matrix = new Matrix();
					Bitmap tempBitmap = null;
					if ( tBitmap != null ) {
						final int size = tBitmap.getHeight();
						final int bmpWidth = tBitmap.getWidth();
						if ( rotation != 0 ) {
							matrix.setRotate( rotation );
							tempBitmap = Bitmap.createBitmap( tBitmap, 0, 0, bmpWidth, size,
									matrix, true );
							tBitmap.recycle();
						}
						else {
							tempBitmap = tBitmap;
						}
					}
					// Here the ratio comes from the decoded and already rotated bitmap, so no
					// width/height swap is needed: a 250x187 decode rotated 90 becomes 187x250,
					// ratio 0.748.
					if ( tempBitmap != null ) {
						float ratio = (float)tempBitmap.getWidth()/
									(float)tempBitmap.getHeight();
						int newWidth = width; 
						int newHeight = height;
						if ( ratio > 0 ) {
							if ( width < height ) {
								newHeight = (int)(width / ratio);
							}
							else {
								newWidth = (int)(height * ratio);
							} 
							bitmap = ThumbnailUtils.extractThumbnail( tempBitmap, newWidth, newHeight );
							tempBitmap.recycle();
						}
						else if ( ratio < 0 ) {
							if ( width < height ) {
								newHeight = (int)(width / ratio);
							}
							else {
								newWidth = (int)(height * ratio);
							}
							bitmap = ThumbnailUtils.extractThumbnail( tempBitmap, newWidth, newHeight );
							tempBitmap.recycle();
						}
						else {
							bitmap = ThumbnailUtils.extractThumbnail( tempBitmap, newWidth, newHeight );
							tempBitmap.recycle();
						}
					}
					inputStream.close();        	   
				}
			}
			catch ( Exception ex ) {
				ex.printStackTrace();
			}
			// Only successful decodes are cached, keyed by the Long image id; an existing entry
			// for the same id is replaced.
			if ( bitmap != null ) {
				cache.put( image_id, bitmap );
			}
		}
		// The result is not used by the task; completion is signalled through the handler instead.
		return false;       
	}


	/**
	 * Runs on a background thread for one position; it prefers the thumbnail stored in the
	 * database and falls back to decoding the full image at 1/16 and center-cropping it to 96x96.
	 */
	Bitmap downloadBitmap( String imagePosition ) {

		Bitmap bitmap = null;
		// Proceeds only with a non-null, non-empty list.
		if ( mImagesList != null && ( mImagesList == null || mImagesList.getCount() > 0 ) ) {
			Bitmap thumbnail;
			long image_id;
			try {
				thumbnail = mImagesList.getImageAt( Integer.parseInt( imagePosition ) ).
				    miniThumbFromDb();
				image_id = mImagesList.getImageAt( Integer.parseInt( imagePosition ) ).
				fullSizeImageId();
			}
			catch ( Exception ex ) {
				// Any failure looking up the position, such as an unparsable string, returns null
				// without counting toward completion.
				return bitmap;
			}

			// Ids below 1 are skipped and not counted.
			if (  image_id >= 1 ) {
				if ( thumbnail == null ) {
					final BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 16;
					try {                        
						final Uri uri =
							ContentUris.withAppendedId(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
									image_id);
						final InputStream inputStream =
							mContext.getContentResolver().openInputStream(uri);
						if ( inputStream != null ) {
							Bitmap tBitmap = BitmapFactory.decodeStream( inputStream, null, options );
							if ( tBitmap != null ) {
								thumbnail = ThumbnailUtils.extractThumbnail(tBitmap, 96, 96 );
								tBitmap.recycle();
							}
							inputStream.close();
						}
					}
					catch ( Exception ex ) {
						ex.printStackTrace();
					}
				}

				if ( thumbnail != null ) {
					mCache.put( image_id, thumbnail );                	
				}
				// This is counted even when no thumbnail was produced, so completion is reached
				// once every valid position has been tried.
				mSmallThumbnailCreated = mSmallThumbnailCreated + 1; 
				bitmap = thumbnail;
			}
		}
		return bitmap;

	}

	/**
	 * This class creates small thumbnails
	 */
	class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {        
		/**
		 * Position string recorded for log messages.
		 */
		private String mImagePosition;

		/**
		 * Weak so that a task outliving its view does not keep the view alive; get() returns null
		 * once the view is collected.
		 */
		private final WeakReference<ImageView> imageViewReference;

		public BitmapDownloaderTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>( imageView ); 
		}

		@Override
		protected Bitmap doInBackground( String... params ) {
			mImagePosition = params[0];
			Log.d( TAG, "doInBackground...position:" + mImagePosition );
			return downloadBitmap( mImagePosition );
		}


		// Once the image is downloaded, associates it to the imageView
		@Override
		protected void onPostExecute( Bitmap bitmap ) {
			// A cancelled task never updates the view.
			if ( isCancelled() ) {
				bitmap = null;
			}


			if ( imageViewReference != null ) {
				ImageView imageView = imageViewReference.get(); 
				// The view is updated only if its drawable is still this task's placeholder; if
				// the view was reused by a later load(), or was collected (getBitmapDownloaderTask
				// returns null for a null view), the bitmap is dropped.
				BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

				if ( this == bitmapDownloaderTask && bitmap != null ) {
					Log.d( TAG, "Updating ImageView...imagePosition:" + mImagePosition );
					imageView.setImageBitmap( bitmap );
				}
				else {
					Log.d( TAG, "Error in Downloading....imagePosition:" + mImagePosition );
					if ( mImagePosition != null ) {

					}
				}
			}
			// Background tasks may count on past the number of pictures before this runs, so any
			// count from there on sends the message.
			if ( mSmallThumbnailCreated >= mImagesList.getCount() ) {
				mHandler.sendEmptyMessage( CREATE_SMALL_THUMBNAIL_COMPLETION );
			}
		}

	}

	/**
	 * Background run of createMainBitmap for the whole list; its type is passed back to the
	 * handler as the message what when it ends.
	 */
	class CreateMainThumnailsTask extends AsyncTask<Long, Void, Boolean> {
		/**
		 * Replaced by the constructor's map, so results go straight into the caller's cache.
		 */
		HashMap mCache = new HashMap();
		int mType = -1;
		int mWidth = -1;
		int mHeight = -1;    	
		int mRotation = 0;
		/**
		 * Set from the execute parameter at start so that onPostExecute can remove the matching
		 * map entry.
		 */
		long mTaskId = -1;

		public CreateMainThumnailsTask( HashMap cache, int type, int width,
				int height, int rotation ) {
			mCache = cache;
			mType = type;
			mWidth = width;
			mHeight = height;   
			mRotation = rotation;
		}

		/**
		 * AsyncTask does not call this for a cancelled task, so cancelled runs send no message and
		 * leave their entry to cleanAllAsyncTask.
		 */
		@Override
		protected void onPostExecute( Boolean bFlag ) {
			Log.d( TAG, "Sending empty message:" + mType );
			if ( mAsyncTaskCache != null ) {			
				mAsyncTaskCache.remove( mTaskId );
			}
			mHandler.sendEmptyMessage( mType );
		}

		@Override
		protected Boolean doInBackground( Long... arg0 ) {
			mTaskId = arg0[0];
			return createMainBitmap( mCache, mType, mWidth, mHeight, mRotation );
		}		

	}	


	/**
	 * Placeholder bitmap drawable that remembers which task is loading into its view; the
	 * reference is weak so the drawable does not keep the task alive.
	 */
	static class DownloadedDrawable extends BitmapDrawable {
		private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

		public DownloadedDrawable( BitmapDownloaderTask bitmapDownloaderTask,
				Resources resources, Bitmap bitmap ) {
			super( resources, bitmap );                
			bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>( bitmapDownloaderTask ); 
		}

		public BitmapDownloaderTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}



	/**
	 * Returns the task behind a view's placeholder, or null for a null view, for a view showing
	 * any other drawable, or for a collected task.
	 */
	private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
		if ( imageView != null ) {
			Drawable drawable = imageView.getDrawable();
			if ( drawable instanceof DownloadedDrawable ) {
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		} 
		return null;
	}

}
