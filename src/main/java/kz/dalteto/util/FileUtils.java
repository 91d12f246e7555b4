package kz.dalteto.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Camera and gallery helpers for advert photos. Photos are kept in a temporary folder of the app's
 * external cache, which the camera app can write to (the internal cache without external storage).
 */
public final class FileUtils {

    private static final String TEMP_FOLDER = "photos";
    private static final String IMAGE_PREFIX = "photo_";
    private static final String IMAGE_SUFFIX = ".jpg";

    /**
     * Creates an empty image file in the temporary folder.
     *
     * @param name a part of the file name, e.g. the advert id; may be empty
     */
    @NonNull
    public static File createTempImageFile(@NonNull Context context, @NonNull String name) throws IOException {
        File folder = getTempFolder(context);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        return File.createTempFile(IMAGE_PREFIX + name + "_", IMAGE_SUFFIX, folder);
    }

    /**
     * Deletes every file of the temporary folder.
     */
    public static void clearTempStorage(@NonNull Context context) {
        File[] files = getTempFolder(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * Copies the content behind the uri into a new temporary file.
     *
     * @return the path of the copy
     */
    @NonNull
    public static String copyUriStorage(@NonNull Context context, @NonNull Uri uri) throws IOException {
        File file = createTempImageFile(context, "");
        InputStream input = context.getContentResolver().openInputStream(uri);
        if (input == null) {
            throw new IOException("Cannot open " + uri);
        }
        try (InputStream in = input; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
        }
        return file.getAbsolutePath();
    }

    public static boolean isContentType(@NonNull Uri uri) {
        return ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    /**
     * @return the file path of a file uri, or the path the media store keeps for a content uri;
     * null when there is none
     */
    @Nullable
    public static String getPath(@NonNull Context context, @NonNull Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * @return the EXIF orientation of the image file, {@link ExifInterface#ORIENTATION_NORMAL}
     * when it cannot be read
     */
    public static int getOrientation(@NonNull String path) {
        try {
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * @return true when the orientation turns the image by 90 or 270 degrees, so width and height
     * swap
     */
    public static boolean isRotateNeeded(int orientation) {
        return orientation == ExifInterface.ORIENTATION_ROTATE_90
                || orientation == ExifInterface.ORIENTATION_ROTATE_270
                || orientation == ExifInterface.ORIENTATION_TRANSPOSE
                || orientation == ExifInterface.ORIENTATION_TRANSVERSE;
    }

    /**
     * Turns the bitmap decoded from the file upright, as the file's EXIF orientation says.
     */
    @NonNull
    public static Bitmap rotateBitmap(@NonNull String path, @NonNull Bitmap bitmap) throws IOException {
        int degrees;
        boolean flip = false;
        switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                degrees = 90;
                flip = true;
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                degrees = 270;
                flip = true;
                break;
            default:
                return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        if (flip) {
            matrix.postScale(-1, 1);
        }
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    /**
     * Decodes the image file scaled down, keeping its proportions, to fit within the given size.
     */
    public static Bitmap scaleBitmap(@NonNull String path, float maxWidth, float maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Decode at the largest power-of-two reduction that is still larger than the target.
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= maxWidth
                && options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }

        float scale = Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight());
        if (scale >= 1) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    @NonNull
    private static File getTempFolder(@NonNull Context context) {
        File cache = context.getExternalCacheDir();
        return new File(cache != null ? cache : context.getCacheDir(), TEMP_FOLDER);
    }

    private FileUtils() {
    }
}
