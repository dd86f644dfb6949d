/*
 * Wraps the framework's bitmap decode and create calls so that a failure comes back as a null
 * result and is not thrown to the caller. Each wrapper calls the matching BitmapFactory or Bitmap
 * method inside a try block. That block catches Error, which covers OutOfMemoryError, and
 * Exception, logs the message, and calls status() on an Error. Any bitmap obtained is passed to
 * createLog before it is returned. The shared lock guards additions to the static logs list and
 * the recycle calls, and callers must check each returned bitmap for null.
 */
package com.motorola.groupimageviewer;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.Log;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BitmapUtil {
    private static final boolean BITMAP_LOGGING_ENABLED = false;
    /**
     * Monitor taken by addCheckpoint when appending to logs and by recycleBitmap around each
     * recycle.
     */
    static Object lock = new Object();
    /**
     * Entries appended by addCheckpoint and pruned by recycleAll; being static, they stay for the
     * life of the process until pruned.
     */
    static List<BitmapCreationLog> logs = new ArrayList<BitmapCreationLog>();
    static int freed = 0;
    static String TAG = "BitmapUtil";
    /**
     * Decodes with default options, so the framework scales the image to the screen density;
     * returns null if the resource cannot be decoded or decoding throws.
     */
    public static Bitmap decodeResourceBitmap(Resources res, int resId) {
        Bitmap b = null;
        try {
            b = BitmapFactory.decodeResource(res, resId);
        } catch (Error e) {
            // Catching Error keeps an OutOfMemoryError from a large decode inside this method; b
            // stays null and the caller receives null.
            Log.v(TAG, "decodeResourceBitmap " + e.toString());
            status();
        }catch (Exception se) {
            Log.v(TAG, "decodeResourceBitmap " + se.toString());
        }
        if(b == null) {
            
        } else {
            createLog(b);
        }
        return b;
    }
    
    /**
     * Same steps as decodeResourceBitmap apart from the log text.
     */
    public static Bitmap decodeResource(Resources res, int resId) {
        Bitmap b = null;
        try {
            b = BitmapFactory.decodeResource(res, resId);
        } catch (Error e) {
            Log.v(TAG, "decodeResource " + e.toString());
            status();
        }catch (Exception se) {
            Log.v(TAG, "decodeResource " + se.toString());
        }
        if(b == null) {
            
        } else {
            createLog(b);
        }
        return b;
    }
    public static Bitmap decodeResourceWithoutScaling(Resources res, int id) {
        Bitmap b = null;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false returns the resource at its stored pixel size, without scaling it for
            // the screen density.
            options.inScaled = false;
            b = BitmapFactory.decodeResource(res, id, options);
        } catch (Error e) {
            Log.v(TAG, "decodeResourceWithoutScaling " + e.toString());
            status();
        }catch (Exception se) {
            Log.v(TAG, "decodeResourceWithoutScaling " + se.toString());
        }
        if(b == null) {
            
        } else {
            createLog(b);
        }
        return b;
    }
    
    public static Bitmap decodeByteArray(byte[] data, int offset, int length) {
        Bitmap b = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Purgeable pixels let the system free the pixel memory under pressure and decode again
        // when the bitmap is next used.
        opts.inPurgeable = true;
        try {
            b = BitmapFactory.decodeByteArray(data, offset, length, opts);
        } catch (Error e) {
            Log.v(TAG, "decodeByteArray " + e.toString());
            status();
        }catch (Exception se) {
            Log.v(TAG, "decodeByteArray " + se.toString());
        }
        if(b == null) {
            
        } else {
            createLog(b);
        }
        return b;
    }
    
    public static Bitmap decodeByteArray(byte[] data, int offset, int length, BitmapFactory.Options opts) {
        Bitmap b = null;
        // A null opts is replaced with fresh options; a non-null opts is changed in place, so the
        // caller's object has inPurgeable set to true afterwards.
        if(opts == null)
            opts = new BitmapFactory.Options();
        opts.inPurgeable = true;
        try {
            b = BitmapFactory.decodeByteArray(data, offset, length, opts);
        } catch (Error e) {
            Log.v(TAG, "decodeByteArray with options " + e.toString());
            status();
        }catch (Exception se) {
            Log.v(TAG, "decodeByteArray " + se.toString());
        }
        if(b == null) {
            
        } else {
            createLog(b);
        }
        return b;
    }
    
    private static void createLog(Bitmap b) {
    }
    
    /**
     * A null src returns null without calling the framework; otherwise this returns the scaled
     * copy, or null if scaling throws. filter chooses smoothing when the size changes.
     */
    public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight,
            boolean filter) {
        Bitmap b = null;
        if (src == null)
            return b;
        try {
            b = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, filter);
        } catch (Error e) {
            Log.v(TAG, "createScaledBitmap " + e.toString());
            status();
        }catch (Exception se) {
            Log.v(TAG, "createScaledBitmap " + se.toString());
        }
        if(b == null) {
            
        } else {
            createLog(b);
        }
        return b;
    }
    
    /**
     * Passes opts and outPadding straight through. With inJustDecodeBounds set in opts, the
     * framework fills only the size fields and returns null, which comes back here just like a
     * failure.
     */
    public static Bitmap decodeFileDescriptor(FileDescriptor fileDescriptor, Rect outPadding,
            BitmapFactory.Options opts) {
        Bitmap b = null;
        try {
            b = BitmapFactory.decodeFileDescriptor(fileDescriptor, outPadding, opts);
        } catch (Error e) {
            Log.v(TAG, "decodeFileDescriptor " + e.toString());
            status();
        }catch (Exception se) {
            Log.v(TAG, "decodeFileDescriptor " + se.toString());
        }
        if(b == null) {
            
        } else {
            createLog(b);
        }
        
        return b;
    }
    
    /**
     * Formats the current thread's stack one frame per line, skipping the first five entries and
     * the last one. Example: a 12-entry trace yields entries 5 through 10, six lines, and a trace
     * of six or fewer entries gives an empty string.
     */
    public static String getStack() {
        StringBuffer sb = new StringBuffer();
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        for(int i = 5; i < st.length - 1;i++) {
            sb.append(st[i]);
            sb.append("\n");
        }
        return sb.toString();
    }
    
    /**
     * Recycles under lock, so it never overlaps another recycleBitmap or addCheckpoint; null is
     * ignored. The bitmap must not be drawn after this.
     */
    public static void recycleBitmap(Bitmap bm) {
        if (bm != null) {
            synchronized (lock) {
                bm.recycle();
            }
        }
    }
    
    @SuppressWarnings("unused")
    public static void status() {
    }
    
    /**
     * Appends a marker entry whose only set field is checkpoint; its type stays 0, so recycleAll
     * removes it as well.
     */
    public static void addCheckpoint(String s) {
        BitmapCreationLog log = new BitmapCreationLog();
        log.checkpoint = s;
        synchronized (lock) {
            logs.add(log);
        }
        
    }
    
    // drops the log entries of bitmaps that are still marked as live
    public static void recycleAll() {
        BitmapCreationLog log;
        Iterator<BitmapCreationLog> i = logs.iterator();
        while(i.hasNext()) {
            log = i.next();
            // Removal goes through the iterator, because calling logs.remove inside this loop
            // would throw ConcurrentModificationException.
            if(log.type == 0)
                i.remove();
        }
    }
    
    /**
     * Copies with the source's own config and the requested mutability; a null src or a failed
     * copy returns null.
     */
    public static Bitmap copy(Bitmap src, boolean isMutable) {
        Bitmap b = null;
        if(src != null) {
            try {
                b = src.copy(src.getConfig(), isMutable);
            } catch(Error e) {
                Log.v(TAG, "copy bitmap " + e.toString());
                status();
            } catch (Exception se) {
                Log.v(TAG, "copy bitmap " + se.toString());
            }
            
            if(b == null) {
                
            } else {
                createLog(b);
            }
        }
            
            return b;
    }
    
    
    /**
     * The framework may hand back source itself when it is immutable, so the result and source can
     * be the same object; recycling one then recycles both.
     */
    public static Bitmap createBitmap(Bitmap source) {
        Bitmap b = null;
        if(source != null) {
            try {
                b = Bitmap.createBitmap(source);
            } catch(Error e) {
                Log.v(TAG, "createBitmap bitmap " + e.toString());
                status();
            } catch (Exception se) {
                Log.v(TAG, "createBitmap " + se.toString());
            }
            
            if(b == null){
                
            } else {
                createLog(b);
            }
        }
        return b;
    }

    /**
     * Record kept in logs. In this code only checkpoint is written and only type is read, and its
     * default of 0 is the value recycleAll removes.
     */
    static class BitmapCreationLog {
        public int bitmapHash;
        public long createtime;
        public long freetime;
        public String address;
        public String stack;
        public int type = 0;
        public String createthread;
        public String freethread;
        public String checkpoint;
        
        public int width;
        public int height;
    }
    
    /**
     * The rectangle must lie inside source. Out-of-range values make the framework throw
     * IllegalArgumentException, which is caught as an Exception and gives null.
     */
    public static Bitmap createBitmap(Bitmap source, int x, int y, int width,
            int height) {
        Bitmap b = null;
        if(source != null) {
            try {
                b = Bitmap.createBitmap(source, x, y, width, height);
            } catch (Error e) {
                Log.v(TAG, "createBitmap bitmap no matrix " + e.toString());
                status();
            } catch (Exception se) {
                Log.v(TAG, "createBitmap " + se.toString());
            }
            
            if(b == null) {
                
            } else {
                createLog(b);
            }
        }
        return b;
    }
    
    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        Bitmap b = null;
        try {
            b = Bitmap.createBitmap(width, height, config);
        } catch (Error e) {
            // Only the requested size is logged here, not the error text. Example: 2000 by 1500 in
            // ARGB_8888 asks for 12,000,000 bytes.
            Log.v(TAG, "createBitmap width, height " + width + " " + height);
            status();
        } catch (Exception se) {
            Log.v(TAG, "createBitmap " + se.toString());
        }
        
        if(b == null) {
            
        } else {
            createLog(b);
        }
        
        return b;
    }
    
    /**
     * Applies m to the source rectangle; filter smooths the result when m scales or rotates it.
     */
    public static Bitmap createBitmap(Bitmap source, int x, int y, int width,
            int height, Matrix m, boolean filter) {
        Bitmap b = null;
        if(source != null) {
            try {
                b = Bitmap.createBitmap(source, x, y, width, height, m, filter);
            } catch (Error e) {
                // With no matrix the scales stay 0.
                float[] p = new float[9];
                if (m != null) m.getValues(p);
                // Logs the rectangle and the matrix scale factors, tying a failed allocation to
                // the output size that was requested.
                Log.v(TAG, "createBitmap x, y, width, height " + x +" " + y +" " + width + " "+ height + " matrix x-scale " + p[Matrix.MSCALE_X] + " y-scale " + p[Matrix.MSCALE_Y]);
                Log.v(TAG, "createBitmap bitmap " + e.toString());
                status();
            }catch (Exception se) {
                Log.v(TAG, "createBitmap " + se.toString());
            }
            
            if(b == null) {
                
            } else {
                createLog(b);
            }
        }
        
        return b;
    }
    
    /**
     * colors must hold at least offset + (height - 1) * stride + width entries; a shorter array
     * makes the framework throw, which yields null. Example: offset 0, stride 100 and 100 by 50
     * need 4,900 + 100 = 5,000 entries.
     */
    public static Bitmap createBitmap(int[] colors, int offset, int stride,
            int width, int height, Bitmap.Config config) {
        Bitmap b = null;
        try {
            b = Bitmap.createBitmap(colors, offset, stride, width, height, config);
        } catch (Error e) {
            Log.v(TAG, "createBitmap color " + e.toString());
            status();
        }catch (Exception se) {
            Log.v(TAG, "createBitmap " + se.toString());
        }
        if (b == null) {
            
        } else {
            createLog(b);
        }
        return b;
    }

}
