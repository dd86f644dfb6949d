/*
 * Shows one burst group of pictures full screen above a strip of thumbnails, and lets the user
 * send main-picture, best-picture and split requests for the group through MultishotViewerActions.
 * Startup reads the intent extras into a per-image cache array, queries the group's images and
 * asks ImageDrawableTask to build scaled main thumbnails. The completion message for those
 * thumbnails reaches MainHandler, which unlocks touch input, shows the highlighted shot and queues
 * full-size decodes through ImageDecoderLoader; the decode callbacks store each result in the
 * cache slot whose task id matches. Taps, drags across the strip and back presses lead either to
 * the same display steps or to a request that is paired with a delayed timeout message, and the
 * activity finishes with a result code on whichever message arrives first. Strip position 0 is a
 * single-shot entry, so image i of the list sits at strip position i + 1, and
 * mCurrentHighlightedItemIndex always holds a strip position.
 */
package com.motorola.groupimageviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.motorola.MultishotViewerActions.MultishotViewerActions;
import com.motorola.blur.util.concurrent.ServiceThreadPool;
import com.motorola.checkinwrapper.CheckinLog;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

//##############################################################################
//##############  Class BurstModeView                    ######################
//##############################################################################
public class BurstModeView extends Activity {
  /** service mode */
  protected static final int       SERVICE_MODE = 1;
  /** normal mode */
  protected static final int       NORMAL_MODE  = 2;
  /** dock mode */
  protected static final int       DOCK_MODE    = 3;
  /** A Burst: display images*/
  protected static final int       BURST_MODE   = 4;
  /** current application mode */
  protected int             mAppMode = NORMAL_MODE;
  /** Are we playing a slide show?*/
  protected boolean         mIsSlideshowPlaying = false;
  /**  Option Menu List */
  List<String> actionList = null;
  List<String> editActionList = null;
  
  private String TAG = "GroupImageViewer";
  /**  No main picture id */
  public  static final int  NO_MAIN_PICTURE        = -1;
  /**  Handler for main thread */
  Handler                  mHandler               = new MainHandler();
  /**
   * Dialog ids (used with showDialog and onCreateDialog) and Handler message codes are separate
   * number spaces. SPLIT_BURST_PICTURE_DIALOG, SELECT_BEST_PICTURE_DIALOG and
   * PROGRESS_DIALOG_UPDATING (0, 1, 2) only need to differ from each other, as the message codes 0
   * to 7 do among themselves, so a dialog id that equals a message code has no effect on either.
   */
  private static final int SELECT_BEST_PICTURE_DIALOG         = 1;
  private static final int SPLIT_BURST_PICTURE_DIALOG         = 0;
  /**
   * Each request code comes as a pair. The completion code is handed to MultishotViewerActions
   * together with mHandler, and the matching _TIMEOUT code is posted with a delay at the same
   * moment. Whichever message arrives first finishes the activity, and each completion case
   * removes the timeout that is still pending.
   */
  private static final int SELECT_BEST_PICTURE_COMPLETION     = 2;
  private static final int SELECT_BEST_PICTURE_COMPLETION_TIMEOUT = 3;
  /**
   * MainHandler handles this code only by hiding the blackout view, and only when no destroy or
   * split/best request is under way.
   */
  private static final int CREATE_SMALL_THUMBNAIL_COMPLETION  = 0;
  /**
   * Tells MainHandler that the main thumbnails exist. mOnMainThumbnailLoaded posts it after its
   * last thumbnail, createInitialThumbnails receives it as its completion code, and
   * onConfigurationChanged sends it directly.
   */
  private static final int CREATE_MAIN_THUMBNAIL_COMPLETION   = 1;
  private static final int SPLIT_MULTISHOT_PICTURE_COMPLETION = 4;
  private static final int SPLIT_MULTISHOT_PICTURE_COMPLETION_TIMEOUT = 5;
  private static final int UPDATE_MAIN_PICTURE_COMPLETION     = 6;
  private static final int UPDATE_MAIN_PICTURE_COMPLETION_TIMEOUT = 7;

  /**
   * The value is in milliseconds, as sendEmptyMessageDelayed takes it, so each request has 20
   * seconds to report completion before its timeout case finishes the activity with the error
   * result.
   */
  private static final int XMP_UTILS_REQ_COMPLETION_TIMEOUT_THRESHOLD = 20000;

  /**
   * This dialog is shown only after the user confirms a split, and it is dismissed by either
   * outcome of that split.
   */
  private static final int PROGRESS_DIALOG_UPDATING           = 2;
  /**  Image List */
  private ImageManager.IImageList mImagesList             = null;
  /**  Uri from Intent */
  private Uri                mIntentUri              = null;
  /**  Layout for Image */
  private ImageView          mBurstModeView          = null;
  /** Layout for captured thumbnails*/
  private ImageView          mBurstModeThumbnailView = null;
  /**  Layout for Thumbnail List  */
  private ListView           mThumbList              = null;
  /**  Image for burstModeView animator  */
  private BurstModeAnimatedView mBurstView           = null;
  /**  Current touch point on the ThumbList  */
  private int                mCurrentEvent           = -1;
  /**  Last Touch point on the ThumbList  */
  private int                mLastEvent              = -1;
  /**  current list item index being touched  */
  private int                mCurrentTouchListItemIndex = -1;
  /**  last list item index being touched  */
  private int                mLastTouchListItemIndex = -1;
  /**  counter for the number of thumbnail uploaded */
  private int                mMainThumbnailUploadedTotal = 0;
  /**  Checkin log tag  */
  private static final String MOT_MEDIA_STATS_L2              = "MOT_MEDIA_STATS_L2";

  /**  Burst Mode multishot Group Id  */
  private String mMultiShotGroupId = null;
  /** is a touch session in progress */
  private boolean mTouchSessionStart = false;
  /** current highlighted list item*/
  private int mCurrentHighlightedItemIndex = -1;
  /** On OnDestroy in progress */
  private boolean  mOnDestroyInprogress = false;
  /** On split or best picture in progress */
  private boolean  mSplitOrBestPictInProgress = false;
  /** Display width*/
  private int                mDisplayWidth = 0;
  /** Display height */
  private int                mDisplayHeight = 0;

  /**
   * Comes from the intent's rotation extra. Any value other than 0 or 180 makes the aspect ratio
   * height over width, and the value is passed on to every thumbnail request and image-view
   * request.
   */
  private int                mRotation = 0;

  /**
   * Read from the display in onCreate and again in onConfigurationChanged.
   */
  private int                mOrientation = 0;

  /**  album image cache  */
  private ImageCacheItem[]   mBurstMainImageCache       = null;
  /**  Cache Empty image Bitmap */
  private Bitmap             mEmptyImageBitmap          = null;
  /**  Cache temporary thumbnail */
  private Bitmap             mTempThumb                 = null;
  /**  view with progress bar */
  private View               mBurstModePrepare          = null;
  /**  Image Blackout */
  private ImageView          mBlackout                  = null;
  /**  Image Loader for background processing */
  private ImageDecoderLoader mImageLoader               = null;
  /**  Thumbnail cache */
  private HashMap<Long,Bitmap>  mThumbnailCache              = new HashMap<Long,Bitmap>();
  /**  Main thumbnail cache */
  private HashMap<Long,Bitmap> mMainThumbnailCache            = new HashMap<Long,Bitmap>();
  /** Single thread pool for multishot update requests */
  private ThreadPoolExecutor mSinglePool   = null;

  private int mSplitBurstPictureCount = 0;

  /**  Creates and manages the background thumbnail async tasks */
  private  ImageDrawableTask mImageDrawableTask        = null;

  /**
   * Static. onCreate sets it to the activity, and it is passed as the context of every
   * MultishotViewerActions request.
   */
  private static Context mContext = null;
  /** Split burst pictures button event listener*/
  private DialogInterface.OnClickListener mSplitBurstPicturesBtnListener = null;
  /** Select Best Picture event listener*/
  private DialogInterface.OnClickListener mSelectBestPictureBtnListener = null;
  /** Burst Mode main picture Uri */
  private Uri mMainPictureUri = null;
  /** Burst Mode main picture Id*/
  private int mMainPictureId = NO_MAIN_PICTURE;
  /** image cache holder class */
  private static class ImageCacheItem {
    /**  asynchronous Image Decoder */
    public ImageDecoder   imageDecoder   = null;
    /**  asynchronous Image Thumb Decoder */
    public ImageDecoder   thumbDecoder = null;
    /**  Image Index */
    public int            imageIndex     =0;
    /**  Asynchronous Task  Id */
    public long           asyncTaskId    = 0;
    /**  Returns best decoder */
    public ImageDecoder getDecoder() {
      // The full-size decoder is preferred once it is present. Before that the thumbnail decoder
      // is returned, and null is returned when neither has been stored.
      return imageDecoder!=null? imageDecoder: thumbDecoder;
    }

    /** Cleanup image Bitmap decoder */
    public void  cleanUp() {
     Bitmap bmp;

     // Calls the decoder to release its resources
     // The decoder output is then released
     if(imageDecoder!=null) {
       bmp = imageDecoder.getOutputBitmap();
       imageDecoder.release();
       if(bmp!=null) {
         BitmapUtil.recycleBitmap(bmp);
       }
     }

    // Calls the decoder to release its resources
    // The decoder output is then released
    if(thumbDecoder!=null) {
      bmp = thumbDecoder.getOutputBitmap();
      thumbDecoder.release();
      if(bmp!=null) {
        BitmapUtil.recycleBitmap(bmp);
      }
    }
    // Clear values
    imageDecoder = null;
    // Setting asyncTaskId back to 0 means a decode still in flight for this slot no longer matches
    // it in findMainItemCacheIndexById. That callback then frees its own decoder instead of
    // storing it here.
    thumbDecoder = null;
    imageIndex = 0;
    asyncTaskId = 0;
  }

 }

  /**
   * Length of mBurstMainImageCache, taken from the max_multishot_pictures_count extra (6 when that
   * extra is absent). It stays 0 when the extras carry no BurstMode flag. onDestroy loops to this
   * bound, so it must equal the array length.
   */
  private int mMaxBurstModePicture = 0;
  /**
   * Width over height of the shown picture after rotation, taken from the intent's size extras or
   * from the first image of the list. A value of 0 means the ratio is unknown, and adjustImageView
   * then fills the whole display.
   */
  private float mAspectRatio = 0;
  /**
   * Selects the source of the fallback thumbnail shown while the full image is not decoded. True
   * reads the slot's thumbDecoder output; false looks up mMainThumbnailCache by the image's
   * fullSizeImageId.
   */
  private boolean mThumbnailFromDatabase = false;
  /**
   * The CREATE_MAIN_THUMBNAIL_COMPLETION case sets this. Until then the strip's touch listener
   * swallows every event. onResume treats a false value as a sign that onStop cut the main
   * thumbnails short, and rebuilds them.
   */
  private boolean mMainThumbnailUpdated = false;
  /** main image thumbnail loaded */
  private ImageDecoderLoader.OnImageDecoderLoaded mOnMainThumbnailLoaded = new ImageDecoderLoader.OnImageDecoderLoaded() {
    public void run(final long   task_id,  final ImageDecoder decoder) {
      // Retrieve index of image loaded
      Log.v(TAG,"mOnMainThumbnailLoaded");
      // The slot is found by task id, so only the decode most recently queued for a slot is
      // accepted. A result whose id no slot holds is freed in the else branch.
      int index = findMainItemCacheIndexById(task_id);
      Log.v(TAG,"mOnMainThumbnailLoaded...index:"+index);

      // Found index ?
      mMainThumbnailUploadedTotal++;
      // The count grows on every callback, matched or not. With 6 images, the matched callback
      // that raises the count to 6 posts the completion message and starts the count again from 0.
      if ( index != -1 ) {
        // Cleanup asynchronous Id
        mBurstMainImageCache[index].asyncTaskId =  0;
        // Store decoder
        mBurstMainImageCache[index].thumbDecoder = decoder;

        // Display main picture
        if ( mMainThumbnailUploadedTotal == mImagesList.getCount() ) {
          mHandler.sendEmptyMessage(CREATE_MAIN_THUMBNAIL_COMPLETION);
          mMainThumbnailUploadedTotal = 0;
        }
      } else {
       // Index not found, cleanup decoder objet
       if(decoder!=null) {
         // Release decoder output first
         BitmapUtil.recycleBitmap(decoder.getOutputBitmap());
         // Then release decoder
         decoder.release();
       }
      }
    }
  };



  /** main image loaded */
  private ImageDecoderLoader.OnImageDecoderLoaded mOnMainImageLoaded = new ImageDecoderLoader.OnImageDecoderLoaded() {
    public void run(final long   task_id,  final ImageDecoder decoder) {
      // Retrieve index of image loaded
      Log.v(TAG,"OnMainImageLoaded");
      int index = findMainItemCacheIndexById(task_id);

      // Found index ?
      if ( index != -1 ) {
        // Cleanup asynchronous Id
        mBurstMainImageCache[index].asyncTaskId =  0;
        // A decode queued again (turning the device) replaces the earlier one, which is freed
        // once updateImageView below shows the new one in its place
        if (decoder != null && mBurstMainImageCache[index].imageDecoder != null) {
          BitmapUtil.recycleBitmap(mBurstMainImageCache[index].imageDecoder.getOutputBitmap());
          mBurstMainImageCache[index].imageDecoder.release();
        }
        // Store decoder
        mBurstMainImageCache[index].imageDecoder = decoder;
        // Shows the new bitmap in the main view and moves the highlight frame over the matching
        // strip row.
        updateImageView(index);

      } else {
       // Index not found, cleanup decoder objet
        Log.d(TAG,"OnMainImageLoaded item not found");
       if(decoder!=null) {
         // Release decoder output first
         BitmapUtil.recycleBitmap(decoder.getOutputBitmap());
         // Then release decoder
         decoder.release();
       }
      }
    }
  };
  /** main image decoded in background, not displayed */
  private ImageDecoderLoader.OnImageDecoderLoaded mOnMainImageDecoded = new ImageDecoderLoader.OnImageDecoderLoaded() {
    // Used for every image except the highlighted one. All shots are therefore decoded ahead of
    // time, and a later tap or drag can show them at once once checkForValidMainPicture finds
    // their bitmap.
    public void run(final long   task_id,  final ImageDecoder decoder) {
      // Retrieve index of image loaded
      Log.v(TAG,"OnMainImageLoaded");
      int index = findMainItemCacheIndexById(task_id);

      // Found index ?
      if ( index != -1 ) {
        // Cleanup asynchronous Id
        mBurstMainImageCache[index].asyncTaskId =  0;
        // A decode queued again (turning the device) replaces the earlier one, which is released;
        // its bitmap may still be in the highlight frame, so it is not recycled here
        if (mBurstMainImageCache[index].imageDecoder != null) {
          mBurstMainImageCache[index].imageDecoder.release();
        }
        // Store decoder
        mBurstMainImageCache[index].imageDecoder = decoder;
      } else {
       // Index not found, cleanup decoder objet
        Log.d(TAG,"OnMainImageLoaded item not found");
       if(decoder!=null) {
         // Release decoder output first
         BitmapUtil.recycleBitmap(decoder.getOutputBitmap());
         // Then release decoder
         decoder.release();
       }
      }
    }
  };

  /**
   * The highlighted strip position and the pending-request flag are the state carried across a
   * restart. The image list and the caches are rebuilt from the intent.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    Log.d(TAG, "onSaveInstanceState..mCurrentHighlightedItemIndex:" +mCurrentHighlightedItemIndex);

    // Save UI state changes to the savedInstanceState.
    // This bundle will be passed to onCreate if the process is
    // killed and restarted.
    savedInstanceState.putInt("CurrentHighlightedIndex", mCurrentHighlightedItemIndex);
    savedInstanceState.putBoolean("SplitOrBestPictInProgress", mSplitOrBestPictInProgress);
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    // Restore UI state from the savedInstanceState.
    // This bundle has also been passed to onCreate.
    super.onRestoreInstanceState(savedInstanceState);
    // getInt and getBoolean return 0 and false when a key is absent. This method runs after
    // onCreate and before onResume builds the list, so a restored highlight of 1 or more survives
    // and the thumbnail completion keeps it rather than choosing the main picture.
    mCurrentHighlightedItemIndex = savedInstanceState.getInt("CurrentHighlightedIndex");
    mSplitOrBestPictInProgress = savedInstanceState.getBoolean("SplitOrBestPictInProgress");
    Log.d(TAG, "onRestoreInstanceState..mCurrentHighlightedItemIndex:" +mCurrentHighlightedItemIndex);
  }

  /**
   * super is not called, so back never closes the screen directly. It commits the highlighted shot
   * as the main picture, or splits a group of one image, and every path through updateMainPicture
   * ends in finishApp, at the latest when the timeout message arrives.
   */
  @Override public void onBackPressed() {
    updateMainPicture();
  }


  /**
   * Fits the view to the display and keeps mAspectRatio. In portrait, width is the display width
   * and height is width / ratio; in landscape, height is the display height and width is height *
   * ratio. A negative ratio follows the same rule, and 0 fills the display. Example: a 480x854
   * display with ratio 0.75 gives 480x640; an 854x480 display with ratio 1.333 gives 639x480. The
   * view is returned so calls can be nested.
   */
  private View adjustImageView(ImageView imageView) {
    if ( mAspectRatio > 0 ) {
      if (mDisplayWidth < mDisplayHeight) {
        imageView.getLayoutParams().width = mDisplayWidth;
        imageView.getLayoutParams().height = (int)(mDisplayWidth/mAspectRatio);
      } else {
        imageView.getLayoutParams().height = mDisplayHeight;
        imageView.getLayoutParams().width = (int)(mDisplayHeight*mAspectRatio);
      }
    } else if ( mAspectRatio < 0 ) {
      if (mDisplayWidth < mDisplayHeight) {
        imageView.getLayoutParams().width = mDisplayWidth;
        imageView.getLayoutParams().height = (int)(mDisplayWidth/mAspectRatio);
      } else {
        imageView.getLayoutParams().height = mDisplayHeight;
        imageView.getLayoutParams().width = (int)(mDisplayHeight*mAspectRatio);
      }
    } else {
      imageView.getLayoutParams().height = mDisplayHeight;
      imageView.getLayoutParams().width = mDisplayWidth;
    }
    return imageView;
  }

  /**
   * A group of one image gets the split request. Otherwise the highlighted strip position p maps
   * to image p - 1, and the loop looks for a different image whose id equals mMainPictureId.
   * Example: with highlight 3 and image 0 as the main picture, the paths of image 2 (new main) and
   * image 0 (current main) go to updateMultishotMainPicture. When the highlighted image already is
   * the main picture, no other image matches, mainPictureDataPath stays null and the activity
   * finishes with result 1 without sending any request.
   */
  public void updateMainPicture() {

    String currentDataPath = null;
    String mainPictureDataPath = null;
    if ( mImagesList != null &&
             mImagesList.getCount() ==1) {

       boolean status = false;
       // The request reports back to mHandler with SPLIT_MULTISHOT_PICTURE_COMPLETION. A false
       // status means the request was not started, so no timeout is armed in that case.
       status  = MultishotViewerActions.updateAllMutishotsAsNormalPicture(mMultiShotGroupId,
                                                       mHandler,
                                                       SPLIT_MULTISHOT_PICTURE_COMPLETION, mContext,mSinglePool);
      if (status == false) {
        Toast.makeText(getApplicationContext(), R.string.return_with_error, Toast.LENGTH_SHORT).show();
            // finish and return with error
        finishApp(1);
      } else {
        mHandler.sendEmptyMessageDelayed(SPLIT_MULTISHOT_PICTURE_COMPLETION_TIMEOUT,XMP_UTILS_REQ_COMPLETION_TIMEOUT_THRESHOLD);
      }
    } else {
      if ( mImagesList != null &&
              mCurrentHighlightedItemIndex > 0 &&
              mImagesList.getCount() > mCurrentHighlightedItemIndex - 1) {
         currentDataPath = mImagesList.getImageAt(mCurrentHighlightedItemIndex - 1).getDataPath();
         for (int i = 0; i< mImagesList.getCount(); i++) {
           if (mImagesList.getImageAt(i).fullSizeImageId() == mMainPictureId &&
                 i != (mCurrentHighlightedItemIndex -1)) {
              mainPictureDataPath  = mImagesList.getImageAt(i).getDataPath();
              break;
           }
         }
      } else {
        finishApp(1);
      }

      boolean status;
      if(currentDataPath !=null && mainPictureDataPath != null) {
        // Both pictures are passed as file URIs built from the images' data paths, not as content
        // URIs.
        Uri currentMainPicture = Uri.fromFile(new File(mainPictureDataPath));
        Uri newMainPicture  = Uri.fromFile(new File(currentDataPath));
        status  = MultishotViewerActions.updateMultishotMainPicture(newMainPicture,
                                                                    currentMainPicture,
                                                                    mHandler, UPDATE_MAIN_PICTURE_COMPLETION, mContext,mSinglePool);
        if (status == false) {
            // finish and return with error
            finishApp(1);
          } else {
             mHandler.sendEmptyMessageDelayed(UPDATE_MAIN_PICTURE_COMPLETION_TIMEOUT,XMP_UTILS_REQ_COMPLETION_TIMEOUT_THRESHOLD);
          }
      } else {
        finishApp(1);
      }
    }
  }
  /**
   *  Main handler for activity, manages all background processing
   */
  private class MainHandler extends Handler {
    private Activity   mActivityReference = null;
    public  void       setActivityReference(Activity activityReference) {
      mActivityReference = activityReference;
    }

    @Override
    public void handleMessage(Message msg) {

     // MainHandler is created as a field with the no-argument Handler constructor, so it is bound
     // to the looper of the thread that builds the activity, the main thread. Every case may
     // therefore touch views. A message code not listed falls out of the switch without effect.
     switch ( msg.what ) {

        // Callback for bitmap loaded or ready
        case CREATE_SMALL_THUMBNAIL_COMPLETION:
          // Hide blackout unless destroy or split/best picture is in progress
          if (mOnDestroyInprogress == false && mSplitOrBestPictInProgress == false ) {
            mBlackout.setVisibility(View.INVISIBLE);
          }
          break;
        case CREATE_MAIN_THUMBNAIL_COMPLETION:
          // Skipped while the activity is being destroyed or a split/best request is pending, so
          // no view work and no decode starts at those times.
          if ( (mImagesList != null) && (mOnDestroyInprogress == false) && (mSplitOrBestPictInProgress == false ) ) {
            mMainThumbnailUpdated = true;

            // Display the main picture if itemindex is zero
            if ( mCurrentHighlightedItemIndex < 1 ) {
              for ( int i = 0 ; i < mImagesList.getCount(); i++ ) {
                if (mImagesList.getImageAt(i).fullSizeImageId() == mMainPictureId) {
                  // Need only to check validity of image.  The rest of the
                  // UI is automatically computed.
                  mCurrentHighlightedItemIndex = i+ 1;
                  break;
                }
              }
            }
            Log.d(TAG,"handleMessage..mCurrentHighlightedItemIndex:" +mCurrentHighlightedItemIndex);
            // load the main picture
            if (mThumbnailFromDatabase == true) {
              Bitmap tmpBmp = mBurstMainImageCache[ mCurrentHighlightedItemIndex  - 1].thumbDecoder.getOutputBitmap();
              mBurstModeView.setVisibility(View.GONE);
              adjustImageView(mBurstModeThumbnailView);
              mBurstModeThumbnailView.setImageBitmap(tmpBmp);
              mBurstModeThumbnailView.setVisibility(View.VISIBLE);
            } else {
              Bitmap tmpBmp = mMainThumbnailCache.get(mImagesList.getImageAt(mCurrentHighlightedItemIndex - 1).fullSizeImageId());
              mBurstModeView.setVisibility(View.GONE);
              adjustImageView (mBurstModeThumbnailView);
              mBurstModeThumbnailView.setImageBitmap(tmpBmp);
              mBurstModeThumbnailView.setVisibility(View.VISIBLE);
            }


            // Hide progress bar
            mBurstModePrepare.setVisibility(View.GONE);

            // Every image gets a full-size decode at display size. Only the highlighted image uses
            // mOnMainImageLoaded, which shows it when done; the rest are stored by
            // mOnMainImageDecoded. Each call overwrites the slot's asyncTaskId, so results of
            // earlier decodes for that slot are rejected by the callbacks.
            for( int i = 0 ; i < mImagesList.getCount(); i++ ) {
              ImageManager.IImage image = mImagesList.getImageAt(i);

              if (i == mCurrentHighlightedItemIndex - 1 ) {
                // Queue job for background image loading
                Log.d(TAG,"handleMessage calling loadmainimage dispWidth="+mDisplayWidth+ " dispHeight="+mDisplayHeight);
                mBurstMainImageCache[i].asyncTaskId =
                        mImageLoader.loadMainImage(image, mDisplayWidth, mDisplayHeight, mOnMainImageLoaded);
              } else {
                mBurstMainImageCache[i].asyncTaskId =
                        mImageLoader.loadMainImage(image, mDisplayWidth, mDisplayHeight, mOnMainImageDecoded);
              }
            }
          }// end if images list is not null
          break;

          // Removing the timeout here means the pending timeout message is not handled after the
          // success result has been set.
          case SELECT_BEST_PICTURE_COMPLETION:
             if(mHandler != null) {
               mHandler.removeMessages(SELECT_BEST_PICTURE_COMPLETION_TIMEOUT);
             }
             // finish and return with completion result
             finishApp(2);
          break;

          case SELECT_BEST_PICTURE_COMPLETION_TIMEOUT:
            // finish and return with error
            finishApp(1);
          break;
          case SPLIT_MULTISHOT_PICTURE_COMPLETION:
            if(mHandler != null) {
              mHandler.removeMessages(SPLIT_MULTISHOT_PICTURE_COMPLETION_TIMEOUT);
            }
            // Dismiss Progress dialog
            try {
                dismissDialog(PROGRESS_DIALOG_UPDATING);
            } catch (Exception e) {
            }
          // finish and return with completion result
          finishApp(2);
          break;
          case SPLIT_MULTISHOT_PICTURE_COMPLETION_TIMEOUT:
            // Dismiss Progress dialog
            try {
                dismissDialog(PROGRESS_DIALOG_UPDATING);
            } catch (Exception e) {
            }
          // finish and return with error
          finishApp(1);
          break;
          case UPDATE_MAIN_PICTURE_COMPLETION:
            if(mHandler != null) {
              mHandler.removeMessages(UPDATE_MAIN_PICTURE_COMPLETION_TIMEOUT);
            }
          // finish and return with completion result
          finishApp(2);
          break;
          case UPDATE_MAIN_PICTURE_COMPLETION_TIMEOUT:
          // finish and return with error
          finishApp(1);
        }// End switch
      }; // End Handler handleMessage

  };  // end MainHandler class

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // requestWindowFeature must come before setContentView, which throws otherwise. A window
    // animation style of 0 means the window opens without an animation.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                              , WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().setWindowAnimations(0);
    setContentView(R.layout.burstmode_view);
    // Both flags are reset here. onRestoreInstanceState may then set mSplitOrBestPictInProgress
    // back to true.
    mOnDestroyInprogress = false;
    mSplitOrBestPictInProgress = false;

    mSinglePool = ServiceThreadPool.newSingleThreadExecutor();

    mContext = this;

    // One listener serves both buttons of the split dialog. The positive button marks a request in
    // progress, which freezes the display cases of MainHandler, then sends the split, arms its
    // timeout and shows the non-cancelable progress dialog.
    mSplitBurstPicturesBtnListener = new  DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
          switch (whichButton) {
              case DialogInterface.BUTTON_POSITIVE: {
                mSplitOrBestPictInProgress = true;
                boolean status = false;
                status  = MultishotViewerActions.updateAllMutishotsAsNormalPicture(mMultiShotGroupId,
                                                                            mHandler,
                                                                            SPLIT_MULTISHOT_PICTURE_COMPLETION, mContext,mSinglePool);
               if (status == false) {
                Toast.makeText(getApplicationContext(), R.string.return_with_error, Toast.LENGTH_SHORT).show();
                // finish and return with error
                finishApp(1);
              } else {
                 mHandler.sendEmptyMessageDelayed(SPLIT_MULTISHOT_PICTURE_COMPLETION_TIMEOUT,XMP_UTILS_REQ_COMPLETION_TIMEOUT_THRESHOLD);
                 // bring up progress dialog
                 showDialog(PROGRESS_DIALOG_UPDATING);
              }
                // A usage event carrying the current time in milliseconds is logged whether or not
                // the request started.
                long currTime = System.currentTimeMillis();
                final String log = "[ID=GroupImageViewerSplitShot;ver=0.1;"+ "time="+currTime+ ";]";
                CheckinLog.logEvent(
                        getApplicationContext().getContentResolver(),
                        MOT_MEDIA_STATS_L2,
                        log);
                break;
              }
             case DialogInterface.BUTTON_NEGATIVE:
               dialog.dismiss();
               break;
          }
        }
      };
      // Takes the highlighted strip position p and sends the id of image p - 1, narrowed from long
      // to int, as the best picture. When nothing is highlighted (p below 1), status stays false,
      // so the user sees the error toast and the activity finishes with result 1. The usage event
      // is logged only when a request was attempted.
      mSelectBestPictureBtnListener = new  DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
              switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                   mSplitOrBestPictInProgress = true;
                   boolean status = false;
                    if ( mCurrentHighlightedItemIndex > 0 ) {
                      int currentImageId = (int)mImagesList.getImageAt(mCurrentHighlightedItemIndex -
                                                                            1).fullSizeImageId();

                      status  = MultishotViewerActions.updateSelectBestPicture(mMultiShotGroupId,currentImageId,
                                                                           mHandler,
                                                                           SELECT_BEST_PICTURE_COMPLETION, mContext,mSinglePool);
                     long currTime = System.currentTimeMillis();
                     final String log = "[ID=GroupImageViewerBestPic;ver=0.1;"+ "time="+currTime+ ";]";
                     CheckinLog.logEvent(
                            getApplicationContext().getContentResolver(),
                            MOT_MEDIA_STATS_L2,
                            log);
                    }
                    if (status == false) {
                      Toast.makeText(getApplicationContext(), R.string.return_with_error, Toast.LENGTH_SHORT).show();
                      // finish and return with error
                      finishApp(1);
                    } else {
                      mHandler.sendEmptyMessageDelayed(SELECT_BEST_PICTURE_COMPLETION_TIMEOUT,XMP_UTILS_REQ_COMPLETION_TIMEOUT_THRESHOLD);
                    }
                 break;
               case DialogInterface.BUTTON_NEGATIVE:
                dialog.dismiss();
                break;
            }
          }
      };

    // Built before parseIntent and the list query, both of which call into it. The two maps it
    // receives are the same ones the adapter and MainHandler read.
    mImageDrawableTask = new ImageDrawableTask(this, mHandler,mThumbnailCache,mMainThumbnailCache);

    mBurstModePrepare = findViewById(R.id.progress_bar_prepareviewer);
    mBlackout = (ImageView) findViewById(R.id.blackout);

    // Get current display resolution
    Display display = getWindowManager().getDefaultDisplay();

    // The display size in pixels is the decode target for every main image and thumbnail, and
    // onConfigurationChanged reads it again.
    mDisplayWidth  = display.getWidth();
    mDisplayHeight = display.getHeight();
    mOrientation = display.getOrientation();

   // One pixel high at the display width; it is recreated when the configuration changes and
   // recycled in onDestroy.
   mEmptyImageBitmap = BitmapUtil.createBitmap(mDisplayWidth, 1, Bitmap.Config.RGB_565);

    // Select the appropriate layout given the type of source we handle
   mBurstModeView =  (ImageView)findViewById(R.id.burstmode_view);
   mBurstModeThumbnailView =  (ImageView)findViewById(R.id.burstmode_thumbnail_view);
   // Tapping the large image acts like back and commits the highlighted shot.
   mBurstModeView.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View v ) {
        updateMainPicture();
      }
    });

    mThumbList = (ListView) findViewById(R.id.thumbList);
    mBurstView = (BurstModeAnimatedView)findViewById(R.id.burstModeAnimate);
    mThumbList.setOnTouchListener( new View.OnTouchListener() {
      @Override
      public boolean onTouch( View v, MotionEvent event  )  {

        // Ignore any touch until the main thumbnails are loaded
        if ( mMainThumbnailUpdated == false ) return true;

        Rect rect = new Rect();
        Rect globalRect = new Rect();
        boolean processed = false;
        View view;
        ImageView tview;
        int i;
        Bitmap tmpBmp;

        int len = mThumbList.getCount();
        // compute previous touch state

        mLastEvent = mCurrentEvent;
        // mLastEvent and mCurrentEvent hold the last two actions, and the drag rules below test
        // that pair.
        mCurrentEvent = event.getAction();

        // Ignore a down event that directly follows a move event
        if (mCurrentEvent == MotionEvent.ACTION_DOWN && mLastEvent == MotionEvent.ACTION_MOVE ) {
            return true;
        }
        // A move counts as a drag only when the previous action was not the down. The first move
        // after a down falls through to return false at the end, so the ListView also handles it.
        // The first drag move of a session clears the highlight.
        if (event.getAction() ==  MotionEvent.ACTION_MOVE && mLastEvent != MotionEvent.ACTION_DOWN ) {
              if (mTouchSessionStart == false) {
                  globalRect.setEmpty();
                  mCurrentHighlightedItemIndex = -1;
                  mTouchSessionStart = true;
              }
            
           // Determine the list item object at the touched point
           for(i=1; !processed && i<len; i++ ) {
             // i is a list position; only the rows on screen have a view
             view = mThumbList.getChildAt(i - mThumbList.getFirstVisiblePosition());
             if (view == null) continue;
             view.getHitRect(rect);
             // getHitRect gives the row's rectangle in the ListView's coordinates, the same space
             // as the event's getX and getY, so the two compare directly. A row counts only when
             // it differs from the current touch row, so staying over one row does nothing. The
             // first row a session reaches is only stored; drawing starts with the next row.
             // Example: dragging from row 2 onto row 3 stores 2 on the first pass; the second pass
             // stores last 2 and current 3, frames row 3, shows image 2 and highlights 3.
             if (rect.contains((int)event.getX(),(int)event.getY() ) && mCurrentTouchListItemIndex != i) {

               // Seen as processed
               processed = true;

               // Change index of current TouchItem
               mLastTouchListItemIndex = mCurrentTouchListItemIndex;  // Store last touch item
               mCurrentTouchListItemIndex = i;
               //  get parameters of the list item
               //  and call burstView to render
               if (mLastTouchListItemIndex > -1 ) {
                 view.getGlobalVisibleRect(globalRect);
                 tview = (ImageView)view.findViewById(R.id.thumbImage);
                 tmpBmp = ((BitmapDrawable)tview.getDrawable()).getBitmap();

                 mBurstView.drawAnimatedView(globalRect, tmpBmp);
                 mBurstView.setVisibility(View.VISIBLE);
                 
                 // Shows the full decode when it is ready, and otherwise the thumbnail in the
                 // thumbnail view. No decode is queued while dragging; the lift does that.
                 if (checkForValidMainPicture(i - 1)) {
                   updateImageView(i - 1);
                 } else {
                   if (mThumbnailFromDatabase == true) {
                     tmpBmp = mBurstMainImageCache[i - 1].thumbDecoder.getOutputBitmap();
                     mBurstModeView.setVisibility(View.GONE);
                     adjustImageView (mBurstModeThumbnailView);
                     mBurstModeThumbnailView.setImageBitmap(tmpBmp);
                     mBurstModeThumbnailView.setVisibility(View.VISIBLE);
                   } else {
                     tmpBmp = mMainThumbnailCache.get(mImagesList.getImageAt(i - 1).fullSizeImageId());
                     mBurstModeView.setVisibility(View.GONE);
                     adjustImageView (mBurstModeThumbnailView);
                     mBurstModeThumbnailView.setImageBitmap(tmpBmp);
                     mBurstModeThumbnailView.setVisibility(View.VISIBLE);
                   }
                 }
                 mCurrentHighlightedItemIndex = i;
               }
             } //current touch point is on ThumbList rectangle
           } //end iterating through list view

           return true;
        } else if (event.getAction() ==  MotionEvent.ACTION_UP && mLastEvent == MotionEvent.ACTION_MOVE
                   && mLastTouchListItemIndex > -1) {
                // The lift ends the drag and resets all touch tracking. The row under the lift
                // point becomes the highlight, or else the last row the drag reached. When that
                // image's full decode is not ready, a thumbnail is shown and a decode with
                // mOnMainImageLoaded is queued.
                int backUpTouchIndex = mCurrentTouchListItemIndex;
                mCurrentTouchListItemIndex = -1;
                mLastTouchListItemIndex = -1;
                mCurrentEvent = -1;
                mLastEvent = -1;
                boolean validTouch = false;
                for(i=1; i<len; i++ ) {
                    view = mThumbList.getChildAt(i - mThumbList.getFirstVisiblePosition());
                    if (view == null) continue;
                    view.getHitRect(rect);
                    if (rect.contains((int)event.getX(),(int)event.getY() ) ) {
                       validTouch = true;
                       tview = (ImageView)view.findViewById(R.id.thumbImage);
                       mCurrentHighlightedItemIndex  = i;
                       if (checkForValidMainPicture(i-1)) {
                         updateImageView(i - 1);
              } else {
                     if (mThumbnailFromDatabase == true) {
                           tmpBmp = mBurstMainImageCache[i -1].thumbDecoder.getOutputBitmap();
                           mBurstModeView.setImageBitmap(tmpBmp);
                           mBurstModeThumbnailView.setVisibility(View.GONE);
                           mBurstModeView.setVisibility(View.VISIBLE);   
                     } else {
                           tmpBmp = mMainThumbnailCache.get(mImagesList.getImageAt(i-1).fullSizeImageId());
                           mBurstModeView.setVisibility(View.GONE);
                           adjustImageView (mBurstModeThumbnailView);
                           mBurstModeThumbnailView.setImageBitmap(tmpBmp);
                           mBurstModeThumbnailView.setVisibility(View.VISIBLE);
                     }
                       ImageManager.IImage image = mImagesList.getImageAt(i-1);
                       mBurstMainImageCache[i-1].asyncTaskId =
                              mImageLoader.loadMainImage(image, mDisplayWidth, mDisplayHeight, mOnMainImageLoaded);
                         }
                     }
                }
                // backUpTouchIndex above 0 ensures an image row. A value of 0 or -1 leaves the
                // highlight as the drag left it.
                if (validTouch == false && backUpTouchIndex > 0 ) {
                  mCurrentHighlightedItemIndex = backUpTouchIndex;
                  if (checkForValidMainPicture(backUpTouchIndex -1)) {
                  updateImageView(backUpTouchIndex - 1);
                  } else {
                     if (mThumbnailFromDatabase == true) {
                           tmpBmp = mBurstMainImageCache[backUpTouchIndex - 1].thumbDecoder.getOutputBitmap();
                           mBurstModeView.setVisibility(View.GONE);
                           adjustImageView (mBurstModeThumbnailView);
                           mBurstModeThumbnailView.setImageBitmap(tmpBmp);
                           mBurstModeThumbnailView.setVisibility(View.VISIBLE);
                     } else {
                           tmpBmp = mMainThumbnailCache.get(mImagesList.getImageAt(backUpTouchIndex - 1).fullSizeImageId());
                           mBurstModeView.setVisibility(View.GONE);
                           adjustImageView (mBurstModeThumbnailView);
                           mBurstModeThumbnailView.setImageBitmap(tmpBmp);
                           mBurstModeThumbnailView.setVisibility(View.VISIBLE);
                     }
                    ImageManager.IImage image = mImagesList.getImageAt(backUpTouchIndex-1);
                    mBurstMainImageCache[backUpTouchIndex-1].asyncTaskId =
                            mImageLoader.loadMainImage(image, mDisplayWidth, mDisplayHeight, mOnMainImageLoaded);
                  }
                }
                // Clearing the session flag makes the next drag start by clearing the highlight
                // again.
                mTouchSessionStart = false;
                return true;
        } else if (event.getAction() ==  MotionEvent.ACTION_UP) {
           if (mCurrentTouchListItemIndex > 0 ) {
             mCurrentHighlightedItemIndex  = mCurrentTouchListItemIndex;
             if (checkForValidMainPicture(mCurrentTouchListItemIndex - 1)) {
                updateImageView(mCurrentTouchListItemIndex - 1);
             } else {
               if (mThumbnailFromDatabase == true) {
                 tmpBmp = mBurstMainImageCache[mCurrentTouchListItemIndex - 1].thumbDecoder.getOutputBitmap();
                 mBurstModeView.setVisibility(View.GONE);
                 adjustImageView (mBurstModeThumbnailView);
                 mBurstModeThumbnailView.setImageBitmap(tmpBmp);
                 mBurstModeThumbnailView.setVisibility(View.VISIBLE);
               } else {
                 tmpBmp = mMainThumbnailCache.get(mImagesList.getImageAt(mCurrentTouchListItemIndex - 1).fullSizeImageId());
                 mBurstModeView.setVisibility(View.GONE);
                 adjustImageView (mBurstModeThumbnailView);
                 mBurstModeThumbnailView.setImageBitmap(tmpBmp);
                 mBurstModeThumbnailView.setVisibility(View.VISIBLE);
               }
                ImageManager.IImage image = mImagesList.getImageAt(mCurrentTouchListItemIndex-1);
                mBurstMainImageCache[mCurrentTouchListItemIndex-1].asyncTaskId =
                        mImageLoader.loadMainImage(image, mDisplayWidth, mDisplayHeight, mOnMainImageLoaded);
             }
           }
           mCurrentTouchListItemIndex = -1;
           mLastTouchListItemIndex = -1;
        }
        // Returning false leaves the event to the ListView as well, so the rows' own click
        // listeners can still run.
        return false;
    }


    });

    // The adapter reports no rows until buildImagesList fills mImagesList and calls
    // notifyDataSetChanged.
    ThumbNewListAdapter adapter = new ThumbNewListAdapter(this);
    mThumbList.setAdapter(adapter);
    parseIntent(getIntent());
  }

  /**
   * True only when the slot has a full-size decoder with an output bitmap; a thumbnail decoder
   * alone does not count. The argument is an image index (strip position minus 1) and must be
   * below the length of the cache array.
   */
  private boolean checkForValidMainPicture(int index) {
    if (mBurstMainImageCache[index] != null &&  mBurstMainImageCache[index].imageDecoder != null && mBurstMainImageCache[index].imageDecoder.getOutputBitmap() != null) {
      return true;
    }
    return false;
  }


  /**
   * The list is queried only when none is held. When a list is held, even an empty one, the
   * blackout and the progress bar are only hidden.
   */
  public void reloadImagesList() {

    if ( mImagesList == null ) {

      // Destroy old cursor
      destroyImagesList();
      buildImagesList();
    } else {
      // If we are here it is that the list should have had something.  Display already
      // what we have
      mBlackout.setVisibility(View.GONE);
      mBurstModePrepare.setVisibility(View.GONE);
    }
  }

  @Override
  public void onResume() {
     Log.d(TAG,"Start onResume");
     super.onResume();
     // Both of the first two cases go through reloadImagesList. With no list it queries one; with
     // an empty list it only hides the blackout and the progress bar again.
     if ( mImagesList == null) {
       mBlackout.setVisibility(View.VISIBLE);
       reloadImagesList();
     } else if(mImagesList != null && mImagesList.getCount() == 0) {
       mBlackout.setVisibility(View.VISIBLE);
       reloadImagesList();
     } else if (mMainPictureId != NO_MAIN_PICTURE && mMainThumbnailUpdated == false
                && mImageDrawableTask.isAsyncTaskCacheValid() == false) {
       // onStop cancelled the main thumbnails before they were done, so they are made again
       mImageDrawableTask.createAsyncTaskCacheObject();
       mImageDrawableTask.createInitialThumbnails(mImagesList, mMainThumbnailCache, CREATE_MAIN_THUMBNAIL_COMPLETION, mDisplayWidth, mDisplayHeight, mRotation);
     }
    Log.d(TAG,"Finish onResume");
  }
  /**
  *  Called when the Activity is no longer visible.
  */
  @Override
  public void onStop() {
    Log.d(TAG, "ViewImage onStop");
    // Cancels every queued decode and thumbnail task and drops their pending completion messages,
    // so no result reaches the views while the activity is stopped. onResume restarts only the
    // main thumbnails; their completion then queues the full decodes again.
    if ( mImageLoader != null ) {
      mImageLoader.cancelAllTasks();
    }
    // Cancel any still pending callbacks
    mHandler.removeMessages(CREATE_MAIN_THUMBNAIL_COMPLETION);
    mHandler.removeMessages(CREATE_SMALL_THUMBNAIL_COMPLETION);

    mImageDrawableTask.cleanAllAsyncTask();

    super.onStop();
  }

  @Override
  public void onPause() {
    super.onPause();
  }
  /**
  *  The final call you receive before your activity is destroyed.
  */
  @Override
  public void onDestroy() {
   Log.d(TAG, "onDestroy");

   // Set first so that any MainHandler message handled during the teardown skips its view work.
   mOnDestroyInprogress = true;

   if ( mImageLoader != null ) {
    // Stop loading image right now
    mImageLoader.stop();
    mImageLoader = null;
   }
   destroyImagesList();

   // Clear cache bitmap
   for ( int i = 0; i < mMaxBurstModePicture; i++ ) {
     mBurstMainImageCache[i].cleanUp();
     mBurstMainImageCache[i] = null;
   }

   mBurstMainImageCache = null;

   // Release empty image bitmap
   if ( mEmptyImageBitmap != null ) {
     BitmapUtil.recycleBitmap(mEmptyImageBitmap);
     mEmptyImageBitmap = null;
   }

   // Release temporary thumbnail cache
   if ( mTempThumb != null ) {
     BitmapUtil.recycleBitmap(mTempThumb);
     mTempThumb = null;
   }
   if ( mThumbnailCache != null ) {
      mThumbnailCache.clear();
    }

   if(mMainThumbnailCache != null) {
     mMainThumbnailCache.clear();
   }

   mOnMainImageLoaded = null;
   mThumbList = null;
   mMainThumbnailUploadedTotal = 0;
   mThumbnailFromDatabase = false;
   mMainThumbnailUpdated = false;

   // shutdown stops the executor from taking new requests, while requests already handed to it
   // still run.
   mSinglePool.shutdown();
   mSinglePool = null;

   super.onDestroy();
  }


  /**
   * Sets the result on the parent activity when this one is embedded in another (getParent()
   * non-null), and on this activity otherwise. Callers pass 1 on the error paths and 2 on
   * completion. Calling overridePendingTransition(0, 0) right after finish() turns off the exit
   * animation.
   */
  private void finishApp(int result) {

    // Clear in-progress flag before exit
    mSplitOrBestPictInProgress = false;

    Intent returnIntent = new Intent();
    if(getParent() == null) {
      setResult(result, returnIntent);
    }else{
      getParent().setResult(result, returnIntent);
    }

    finish();
    overridePendingTransition(0, 0);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The menu item ids reuse the string resource ids, and onOptionsItemSelected switches on them.
    MenuItem itemSplitBurstAsJPE = menu.add(0, R.string.split_burst_set_menu,0,R.string.split_burst_set_menu);
    itemSplitBurstAsJPE.setIcon(android.R.drawable.ic_menu_preferences);
    MenuItem itemBestPicture = menu.add(0, R.string.select_best_picture_menu,0,R.string.select_best_picture_menu);
    itemBestPicture.setIcon(android.R.drawable.ic_menu_preferences);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean     processed = true;
    // A menu choice only shows its confirmation dialog; the request itself starts from that
    // dialog's positive button.
    switch(item.getItemId()) {
      case R.string.split_burst_set_menu:
           showDialog(SPLIT_BURST_PICTURE_DIALOG);
           break;
      case R.string.select_best_picture_menu:
           showDialog(SELECT_BEST_PICTURE_DIALOG);
           break;
      default:
        processed = false;
    }
    return processed;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // A host whose showDialog calls only this older form gets the same dialogs.
    return onCreateDialog(id, null);
  }

  /**
   * With showDialog, the activity keeps each dialog after its first creation and reuses it for the
   * same id. An unknown id returns null.
   */
  @Override
  protected Dialog onCreateDialog(int id, Bundle args) {
      Dialog dialog;

      switch (id) {
          case SPLIT_BURST_PICTURE_DIALOG:
            dialog = splitBurstPictures();
            break;
          case SELECT_BEST_PICTURE_DIALOG:
            dialog = selectBestPictures();
            break;
          case PROGRESS_DIALOG_UPDATING:
            ProgressDialog progressDlg = new ProgressDialog(this);
            progressDlg.setTitle(null);
            progressDlg.setIndeterminate(true);
            progressDlg.setMessage(getString(R.string.wait));
            progressDlg.setCancelable(false);
            dialog = progressDlg;
            break;
          default:
            dialog = null;
    }
    return dialog;
  }

  /**
   * Both buttons use the same listener, which tells them apart by the whichButton argument.
   */
  AlertDialog splitBurstPictures() {
      return new AlertDialog.Builder(this)
          .setIcon(R.drawable.ic_dialog_warning)
          .setMessage(R.string.split_multishot_prompt)
          .setTitle(getString(R.string.split_multishot_dialog_title))
          .setPositiveButton(getString(R.string.ok), mSplitBurstPicturesBtnListener)
          .setNegativeButton(getString(R.string.cancel), mSplitBurstPicturesBtnListener)
          .create();
   }

  AlertDialog selectBestPictures() {
    return new AlertDialog.Builder(this)
          .setIcon(R.drawable.ic_dialog_warning)
          .setMessage(R.string.select_best_picture_prompt)
          .setTitle(getString(R.string.select_best_picture_dialog_title))
          .setPositiveButton(getString(R.string.ok), mSelectBestPictureBtnListener)
          .setNegativeButton(getString(R.string.cancel), mSelectBestPictureBtnListener)
          .create();
  }

  /**
   * Runs instead of a restart for the changes this activity handles, so views and caches survive
   * and are refitted here. The display size is read again, the main thumbnails are rebuilt at the
   * new size into the cleared mMainThumbnailCache, and CREATE_MAIN_THUMBNAIL_COMPLETION is sent at
   * once. MainHandler then shows the highlight again and queues new full-size decodes at the new
   * size, which replace the earlier decodes in their slots.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
     super.onConfigurationChanged(newConfig);

     Display display = getWindowManager().getDefaultDisplay();

    mDisplayWidth  = display.getWidth();
    mDisplayHeight = display.getHeight();
    mOrientation = display.getOrientation();

    if( mEmptyImageBitmap != null) {
      BitmapUtil.recycleBitmap(mEmptyImageBitmap);
    }

    mEmptyImageBitmap = BitmapUtil.createBitmap(mDisplayWidth, 1, Bitmap.Config.RGB_565);
    
    if ( mImagesList != null && mImagesList.getCount() > 0 ) {
      mBurstModeView.setVisibility(View.INVISIBLE);
      mMainThumbnailCache.clear();
      // The task object is created again if it is absent, and its task cache is restored if onStop
      // invalidated it, before new thumbnails are requested.
      if (mImageDrawableTask == null ) {
        mImageDrawableTask = new ImageDrawableTask(this, mHandler,mThumbnailCache,mMainThumbnailCache);
      }
      if (mImageDrawableTask.isAsyncTaskCacheValid() == false) {
        mImageDrawableTask.createAsyncTaskCacheObject();
      }
      
      mImageDrawableTask.createInitialThumbnails(mImagesList, mMainThumbnailCache, CREATE_MAIN_THUMBNAIL_COMPLETION, mDisplayWidth, mDisplayHeight, mRotation); 
      mHandler.sendEmptyMessage(CREATE_MAIN_THUMBNAIL_COMPLETION);
      mThumbList.setVisibility(View.VISIBLE);
      // notifyDataSetChanged rebuilds the rows, and getView reloads their thumbnails.
      ThumbNewListAdapter adapter = (ThumbNewListAdapter)mThumbList.getAdapter();
      adapter.notifyDataSetChanged();
    }
  }

  /**
   *  void fillImageCache
   *  Queues background thumbnail loading for every image of the list
   */
  void fillImageCache() {
    // Queues one thumbnail decode per image at display size. mOnMainThumbnailLoaded collects them
    // and, after the last one, posts CREATE_MAIN_THUMBNAIL_COMPLETION. It needs at least as many
    // cache slots as the list has images, and a started mImageLoader.
    for( int i = 0; i < mImagesList.getCount(); i++) {
      mBurstMainImageCache[i].imageIndex = i;
      // Queue job for background image loading
      mBurstMainImageCache[i].asyncTaskId =
            mImageLoader.loadThumbnail(mImagesList.getImageAt(i), mDisplayWidth, mDisplayHeight, mOnMainThumbnailLoaded);
    }
  }

  /**
   * Without extras, the mode stays SERVICE_MODE, the cache array stays null and nothing is shown.
   * With the BurstMode flag, it reads the group id, the slot count, the starting main picture id,
   * its size and its rotation, and shows that picture at once through ImageDrawableTask, before
   * onResume queries the list.
   */
  private void parseIntent(Intent intent) {
    Bundle extras=getIntent().getExtras();

     int initialImageWidth = -1;
     int initialImageHeight = -1;
    // Handle intents from other sources
    mIntentUri = intent.getData();

    mAppMode = SERVICE_MODE;
    Log.v(TAG, "ParseIntent");

    if ( extras != null ) {
      Log.v(TAG, "There are Extras");
      // Determine the specific type of source for this intent
      if ( extras.getBoolean("BurstMode",false) ) {
        Log.v(TAG, "BurstMode");
        mAppMode = BURST_MODE;
        mMultiShotGroupId = extras.getString("multishotGroupId");
        mMaxBurstModePicture = extras.getInt("max_multishot_pictures_count", 6);
        mMultiShotGroupId = extras.getString("multishotGroupId");
        String initialMediaId = extras.getString("initialMediaId");
        if (initialMediaId != null) {
          // Integer.parseInt throws NumberFormatException when the extra is not a decimal integer.
          mMainPictureId = Integer.parseInt(initialMediaId);
        }
        initialImageWidth = extras.getInt("ImageWidth");
        initialImageHeight = extras.getInt("ImageHeight");
        mRotation = extras.getInt("rotation");
      }// end if Burst Mode

      // The main view is shown whenever extras exist; the size branch below swaps it for the
      // thumbnail view.
      mBurstModeView.setVisibility(View.VISIBLE);

      // Create Imagecache
      mBurstMainImageCache = new ImageCacheItem[mMaxBurstModePicture];
      for (int i = 0; i < mMaxBurstModePicture; i++)
          mBurstMainImageCache[i] = new ImageCacheItem();

      // The aspect ratio is computed only when both size extras are positive, and the rotation
      // swaps them. For example, 4000x3000 at rotation 90 gives 3000 / 4000 = 0.75. Without sizes,
      // the picture is requested at display size into the main view.
      if (mMainPictureId > 0) {
        if ( initialImageWidth > 0 && initialImageHeight > 0 ) {
          // aspect ratio
          if(mRotation == 0 || mRotation == 180) {
            mAspectRatio = (float)initialImageWidth / (float)initialImageHeight;
          } else {
            mAspectRatio = (float)initialImageHeight / (float)initialImageWidth;
          }

          mBurstModeView.setVisibility(View.GONE);
          adjustImageView (mBurstModeThumbnailView);
          mBurstModeThumbnailView.setVisibility(View.VISIBLE);
          mImageDrawableTask.updateImageView((ImageView) adjustImageView (mBurstModeThumbnailView),
                                               mMainPictureId, initialImageWidth,
                                               initialImageHeight, mDisplayWidth, mDisplayHeight, mRotation);
        } else {  
          mImageDrawableTask.updateImageView(mBurstModeView,
                                               mMainPictureId, mDisplayWidth, mDisplayHeight, mDisplayWidth, mDisplayHeight, mRotation);
        }
      }
    } // end if extras Bundle is not null
   }

  private void destroyImagesList() {

    if ( mImagesList != null ) {
        // deactivate is called before the reference is dropped; a null list is left alone.
        mImagesList.deactivate();
        mImagesList = null;
    }
  }

  /**
   * Queries the images of mMultiShotGroupId. When there are none, nothing else happens and the
   * progress view stays as it is. Otherwise the aspect ratio is recomputed from image 0 and
   * swapped for rotation just as in parseIntent, and the loader is started once.
   */
  private void buildImagesList() {

    mImagesList = ImageManager.instance().burstModeImages(
          this,
          getContentResolver(),
          ImageManager.DataLocation.ALL,
          1,
          mMultiShotGroupId);

    if ( mImagesList.getCount() > 0 ) {

      // aspect ratio
      if(mRotation == 0 || mRotation == 180) {
        mAspectRatio = (float)mImagesList.getImageAt(0).getWidth() / (float)mImagesList.getImageAt(0).getHeight();
      } else {
        mAspectRatio = (float)mImagesList.getImageAt(0).getHeight() / (float)mImagesList.getImageAt(0).getWidth();
      }

      if ( mImageLoader == null ) {
         mImageLoader = new ImageDecoderLoader(mHandler);
         mImageLoader.start();
      }

      // Re-reads the main picture id for the group, replacing the one from the intent. When the
      // group has none (NO_MAIN_PICTURE), no thumbnails are made and the strip is not made visible
      // here.
      mMainPictureId = MultishotViewerActions.getMultiShotMainPictureId(this, mMultiShotGroupId);

      if (mMainPictureId != NO_MAIN_PICTURE ) {
        // For example, id 57 appends the path segment 57 to the external images content URI.
        mMainPictureUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mMainPictureId);
        mImageDrawableTask.createInitialThumbnails(mImagesList, mMainThumbnailCache, CREATE_MAIN_THUMBNAIL_COMPLETION, mDisplayWidth, mDisplayHeight, mRotation);
        mThumbnailFromDatabase = false;

        mThumbList.setVisibility(View.VISIBLE);

        ThumbNewListAdapter adapter = (ThumbNewListAdapter)mThumbList.getAdapter();
        adapter.notifyDataSetChanged();
      }
    }
  }

  // Shows the decoded main image at viewNum and animates its list item,
  // when the list item view is visible
  private void updateImageView(int viewNum) {

    // Does nothing until the slot holds a full-size decoder. A null decoder stored by
    // mOnMainImageLoaded therefore leaves the display unchanged.
    if ( mBurstMainImageCache[viewNum] != null && mBurstMainImageCache[viewNum].imageDecoder != null) {
      Bitmap bp       = mBurstMainImageCache[viewNum].imageDecoder.getOutputBitmap();
      mBurstModeView.setImageBitmap(bp);
      mBurstModeThumbnailView.setVisibility(View.GONE);
       mBurstModeView.setVisibility(View.VISIBLE);
         Rect globalRect = new Rect();
          // viewNum is an index into mImagesList, while list positions are offset by one because
          // position 0 is the single-shot entry, so image 0 sits at position 1. getChildAt counts
          // only the visible rows, from the first visible position; a row out of sight has no
          // view, and the frame is hidden.
          View burstView = mThumbList.getChildAt(viewNum + 1 - mThumbList.getFirstVisiblePosition());
          if (burstView != null) {
            burstView.getGlobalVisibleRect(globalRect);
          }
          mBurstView.drawAnimatedView(globalRect,bp);
          mBurstView.setVisibility(burstView != null ? View.VISIBLE : View.INVISIBLE);
    }
  }

  /**
   *  int findMainItemCacheIndexById
   *  Finds the item cache index using its asyncTaskId
   *
   *  @param task_id  Asynchronous task Id
   *  @return int index cache  or -1 if cache not handled
   */
  private int findMainItemCacheIndexById(long task_id) {

    // Scans every slot linearly and compares ids. The callbacks then set the matched slot's id to
    // 0, so the same nonzero id never matches twice.
    if ( mBurstMainImageCache != null ) {
      // Retrieve index of image loaded
      for(int i = 0; i < mBurstMainImageCache.length; i++ ) {
        if ( task_id == mBurstMainImageCache[i].asyncTaskId ) {
          return i;
        }
      }
    }
    // Return default ignore index
    return -1;
  }

  /**
   *  void resetImageData
   *  Cleans up image from all object swithout releasing
   *  anything else
   */
  public void resetImageData() {
    // Cancel lormal image loader tasks
    if ( mImageLoader != null ) {
      // Unlike onDestroy, this keeps the slots and the loader. Decodes are cancelled, each slot is
      // emptied with cleanUp, and the list is dropped so that the next reloadImagesList queries it
      // again.
      mImageLoader.cancelAllTasks();
    }


    if ( mBurstMainImageCache != null ) {
      for (int i = 0; i < mMaxBurstModePicture; i++  ) {
        mBurstMainImageCache[i].cleanUp();
      }
    }

    // Destroy image list
    destroyImagesList();
  }

  // Adapter for the thumbnail list; item 0 is the single shot entry
  class ThumbNewListAdapter extends BaseAdapter {
    int mCurrentItem = 0;
    String[] items = null;
    Cursor mCursor = null;
    protected Context mContext = null;


    /**
     * The adapter reads the activity's mImagesList, its thumbnail caches and its cache slots
     * directly; it holds no copy of the data.
     */
    public ThumbNewListAdapter(Context context) {
       if(context == null) {
         throw new IllegalArgumentException("Context cannot be null");
       }
       mContext = context;
    }

    @Override
    public boolean areAllItemsEnabled () {
      return true;
    }

    @Override
    public boolean isEnabled(int position) {
      return true;
    }

    @Override
    public int getCount() {
      // Adds one row for the single-shot entry: 5 images give 6 rows, with row 0 showing the
      // single-shot icon. With no list there are 0 rows.
      return (mImagesList != null ? mImagesList.getCount()+ 1 : 0);
    }

    @Override
    public long getItemId(int position) {
      return -1;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public int getItemViewType (int position) {
      return 0;
    }

    @Override
    public int getViewTypeCount () {
      return 1;
    }

    @Override
    public boolean isEmpty () {
      return mImagesList == null || mImagesList.getCount() == 0;
    }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
      // Each call inflates a fresh row and binds a click listener that captures this position.
      View thumbListItem = View.inflate(mContext, R.layout.thumbnail_list_item, null);
      LinearLayout lv = (LinearLayout) thumbListItem.findViewById(R.id.thumbImageLayout);
      ImageView icon = (ImageView) thumbListItem.findViewById(R.id.thumbImage);

      lv.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Row 0 commits the choice as back does. Any other row frames itself, becomes the
          // highlight and shows image position - 1, and queues a full-size decode only when that
          // image is not yet decoded.
          if (position == 0) {
            updateMainPicture();
          } else {
            Rect globalRect = new Rect();
            Bitmap tmpBmp;
            View view;
            ImageView tview;

            // The tapped row itself
            view = v;
            tview = (ImageView)view.findViewById(R.id.thumbImage);
            tmpBmp = ((BitmapDrawable)tview.getDrawable()).getBitmap();
            view.getGlobalVisibleRect(globalRect);
            mBurstView.drawAnimatedView(globalRect, tmpBmp);
            mBurstView.setVisibility(View.VISIBLE);

            mCurrentHighlightedItemIndex  = position;
            if(checkForValidMainPicture(position - 1)) {
              updateImageView(position - 1);
            } else {

                  if (mThumbnailFromDatabase == true) {
                  Bitmap tempBmp = mBurstMainImageCache[position -1].thumbDecoder.getOutputBitmap();
                  mBurstModeView.setVisibility(View.GONE);
                  adjustImageView (mBurstModeThumbnailView);
                  mBurstModeThumbnailView.setImageBitmap(tempBmp);
                  mBurstModeThumbnailView.setVisibility(View.VISIBLE);
                  } else {
                    Bitmap tempBmp = mMainThumbnailCache.get(mImagesList.getImageAt(position - 1).fullSizeImageId());

                    mBurstModeView.setVisibility(View.GONE);
                    adjustImageView (mBurstModeThumbnailView);
                    mBurstModeThumbnailView.setImageBitmap(tempBmp);
                    mBurstModeThumbnailView.setVisibility(View.VISIBLE);
                  }
            // Queue job for background image loading
            ImageManager.IImage image = mImagesList.getImageAt(position-1);
            mBurstMainImageCache[position - 1].asyncTaskId =
                  mImageLoader.loadMainImage(image,  mDisplayWidth,
                            mDisplayHeight, mOnMainImageLoaded);
            }
          }
        }
      });

      // Load the image into the view if an image is available.
      if (position == 0) {
        icon.setImageResource(R.drawable.ic_menu_single_shot);
      } else {
          // Thumbnails come from mThumbnailCache by image id. On a miss, ImageDrawableTask.load is
          // asked to fill the icon for image position - 1.
          long id = mImagesList.getImageAt(position - 1).fullSizeImageId();
          Bitmap bitmap = mThumbnailCache.get(id);

          if(bitmap != null) {
            icon.setImageBitmap(bitmap);
          } else {
            mImageDrawableTask.load(mImagesList, icon, position - 1);
          }
      }
      return thumbListItem;
    }
  }// end ThumbNewListAdapter class


}
