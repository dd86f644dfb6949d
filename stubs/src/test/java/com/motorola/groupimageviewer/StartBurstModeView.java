/*
 * The start: does the host's part that the camera and the phone do, then runs the viewer under
 * Robolectric on a folder of the user's JPEG pictures:
 *   mvn test -Dtest=StartBurstModeView -Dpictures=<folder>
 * Up to 6 pictures (name order) become one burst group whose first picture is the main one. It
 * prints what the screen holds and writes a screenshot to target/burstmodeview.png.
 */
package com.motorola.groupimageviewer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.motorola.android.provider.MediaProvider;
import com.motorola.android.provider.MediaStoreMotExt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartBurstModeView {

    static final String GROUP_ID = "burst-1";

    /** Inserts the pictures as one burst group, as the camera does; the first is the main picture. */
    public static long[] insertGroup(ContentResolver cr, List<File> pictures, String groupId) {
        long[] ids = new long[pictures.size()];
        for (int i = 0; i < ids.length; i++) {
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pictures.get(i).getPath(), size);
            ContentValues image = new ContentValues();
            image.put(MediaStore.Images.Media.DATA, pictures.get(i).getPath());
            image.put(MediaStore.Images.Media.WIDTH, size.outWidth);
            image.put(MediaStore.Images.Media.HEIGHT, size.outHeight);
            image.put("shooting_mode", i == 0 ? 2 : 1);
            image.put("multiburst_group_id", groupId);
            ids[i] = ContentUris.parseId(cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image));
            ContentValues multishot = new ContentValues();
            multishot.put("image_id", ids[i]);
            multishot.put("multiburst_group_id", groupId);
            multishot.put("sequence_number", i);
            cr.insert(MediaStoreMotExt.Images.Multishots.getContentUri("external"), multishot);
        }
        return ids;
    }

    /** The Intent the camera starts the viewer with. */
    public static Intent cameraIntent(Context context, String groupId, long mainId, int width, int height) {
        return new Intent(context, BurstModeView.class)
                .putExtra("BurstMode", true)
                .putExtra("multishotGroupId", groupId)
                .putExtra("max_multishot_pictures_count", 6)
                .putExtra("initialMediaId", Long.toString(mainId))
                .putExtra("ImageWidth", width)
                .putExtra("ImageHeight", height)
                .putExtra("rotation", 0);
    }

    /** Runs the main thread's messages until the condition holds, for 20 s at most. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return waitFor(condition, 20000);
    }

    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void start() throws Exception {
        File[] files = new File(System.getProperty("pictures", "")).listFiles(
                (dir, name) -> name.toLowerCase().matches(".*\\.jpe?g"));
        if (files == null || files.length == 0) {
            throw new IllegalArgumentException("-Dpictures=<folder> must name a folder of JPEG files");
        }
        Arrays.sort(files);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        File dcim = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        List<File> pictures = new ArrayList<File>();
        for (File file : Arrays.copyOf(files, Math.min(6, files.length))) {
            File copy = new File(dcim, file.getName());
            Files.copy(file.toPath(), copy.toPath());
            pictures.add(copy);
        }
        Context app = org.robolectric.RuntimeEnvironment.getApplication();
        long[] ids = insertGroup(app.getContentResolver(), pictures, GROUP_ID);
        ImageManager.IImage main = ImageManager.instance().burstModeImages(app, app.getContentResolver(),
                ImageManager.DataLocation.ALL, 1, GROUP_ID).getImageAt(0);

        BurstModeView activity = Robolectric.buildActivity(BurstModeView.class,
                cameraIntent(app, GROUP_ID, ids[0], main.getWidth(), main.getHeight())).setup().get();
        ImageView picture = activity.findViewById(R.id.burstmode_view);
        BurstModeAnimatedView frame = activity.findViewById(R.id.burstModeAnimate);
        waitFor(() -> picture.getVisibility() == View.VISIBLE && frame.getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.blackout).getVisibility() != View.VISIBLE);

        ListView list = activity.findViewById(R.id.thumbList);
        Rect row = new Rect();
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).getGlobalVisibleRect(row);
            ImageView thumb = list.getChildAt(i).findViewById(R.id.thumbImage);
            Bitmap bitmap = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
            System.out.println("row " + i + ": " + (i == 0 ? "single shot" : pictures.get(i - 1).getName()
                    + " (image " + ids[i - 1] + ")") + ", thumbnail " + bitmap.getWidth() + "x"
                    + bitmap.getHeight() + (row.equals(frame.mOriginalBox) ? ", highlighted" : ""));
        }
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        System.out.println("big view: " + shown.getWidth() + "x" + shown.getHeight() + " picture");

        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        File png = new File("target/burstmodeview.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }
}
