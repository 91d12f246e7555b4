package kz.dalteto.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import kz.albevo.sdk.util.Logger;
import kz.dalteto.model.PhotoStoreResponse;
import kz.dalteto.model.exceptions.PhotoSizeException;
import kz.dalteto.util.FileUtils;

/**
 * Фрагмент, который принимает внутри себя arg и запускает background task
 * Task возвращает path файла
 * Чтобы получить path, нужно implement {@link kz.dalteto.ui.fragment.PhotoStoreFragment.PhotoStoreCallback}
 * interface
 *
 * Input path тоже может быть пустым, тогда нужно передавать {@link Uri} из Intent.
 * Фрагмент принимает {@link Uri}, и возвращает новый путь файла (копия файла, не Uri).
 */
public class PhotoStoreFragment extends Fragment {
    private static final String TAG = Logger.makeLogTag("PhotoStoreFragment");
    private static final String PHOTO_LOADING_TAG = "photo_loading_tag";

    private static final String URI_KEY = "uri_path";
    private static final String INPUT_PATH_KEY = "input_path";
    private static final String SHOULD_COPY_KEY = "should_copy";

    private PhotoStoreCallback mCallback;
    private String              mToString;

    public static Bundle createBundle(String inputPath, boolean shouldCopy) {
        Bundle result = new Bundle();
        result.putString(INPUT_PATH_KEY, inputPath);
        result.putBoolean(SHOULD_COPY_KEY, shouldCopy);

        return result;
    }

    public static Bundle createBundle(@NonNull Uri uri) {
        Bundle result = new Bundle();
        result.putParcelable(URI_KEY, uri);
        // A uri never asks for a copy.
        result.putBoolean(SHOULD_COPY_KEY, false);

        return result;
    }

    public static PhotoStoreFragment newInstance(Bundle bundle) {
        PhotoStoreFragment result = new PhotoStoreFragment();
        result.setArguments(bundle);

        return result;
    }

    public interface PhotoStoreCallback {
        void onPhotoLoaded(PhotoStoreResponse photoStoreResponse, Fragment fragment);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The callback must be the host activity itself; no other parent can receive the result.
        if (context instanceof PhotoStoreCallback) {
            mCallback = (PhotoStoreCallback) context;
        } else {
            throw new IllegalStateException("Your parent activity have to implement PhotoStoreCallback interface");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance means a configuration change does not run onCreate again, so the
        // task starts only once; onAttach still runs for the new activity and rebinds mCallback,
        // so the result goes to whichever activity is attached when the task finishes.
        setRetainInstance(true);

        PhotoStoreTask asyncTask = new PhotoStoreTask(getContext(), getArguments()) {
            @Override
            protected void onPostExecute(PhotoStoreResponse photoStoreResponse) {
                super.onPostExecute(photoStoreResponse);

                // A null response, which comes from a failed uri copy, is reported to the
                // callback as an error.
                if (photoStoreResponse == null) {
                    photoStoreResponse = new PhotoStoreResponse(new IOException("Input path from uri storage is null"));
                }
                mCallback.onPhotoLoaded(photoStoreResponse, PhotoStoreFragment.this);
            }
        };

        asyncTask.execute();
    }

    @Override
    public String toString() {
        // Built once from the arguments and cached. It throws when neither a path nor a uri was
        // passed.
        if (mToString != null) {
            return mToString;
        }
        Bundle bundle = getArguments();

        String inputPath = bundle.getString(INPUT_PATH_KEY);
        Uri uri = bundle.getParcelable(URI_KEY);
        boolean shouldCopy = bundle.getBoolean(SHOULD_COPY_KEY, false);

        if (inputPath == null && uri == null) {
            throw new IllegalArgumentException("Bundle doesn't contain required arguments." + "\n" + bundle.toString());
        }

        mToString = PHOTO_LOADING_TAG + ": inputPath: " + inputPath + " uri: " + uri + " shouldCopy: " + shouldCopy;

        return mToString;
    }

    class PhotoStoreTask extends AsyncTask<Void, Void, PhotoStoreResponse> {
        private static final int IMAGE_QUALITY                 = 80;

        private static final float FILE_SIZE_MAX_MB            = 8.0f;
        private static final float PREFERABLE_IMAGE_WIDTH      = 1200.0f;
        private static final float PREFERABLE_IMAGE_HEIGHT     = 900.0f;

        private static final float IMAGE_WIDTH_MAX             = 5000.0f;
        private static final float IMAGE_WIDTH_MIN             = 400.0f;
        private static final float IMAGE_HEIGHT_MAX            = 3750.0f;
        private static final float IMAGE_HEIGHT_MIN            = 300.0f;

        private Context      mContext;
        private boolean      mShouldCopy;
        @Nullable
        private String       mInputPath;
        @Nullable
        private Uri          mUri;

        public PhotoStoreTask(Context context, @NonNull Bundle bundle) {
            // Only the application context is kept, so the task does not reference the activity.
            mContext = context.getApplicationContext();
            mInputPath = bundle.getString(INPUT_PATH_KEY);
            mUri = bundle.getParcelable(URI_KEY);

            // Either a path or a uri is required. When both are present, the path is used and the
            // uri is ignored.
            if (mInputPath == null && mUri == null) {
                throw new IllegalArgumentException("Bundle doesn't contain required arguments." + "\n" + bundle.toString());
            }

            mShouldCopy = bundle.getBoolean(SHOULD_COPY_KEY, false);
        }

        @Override
        protected PhotoStoreResponse doInBackground(Void... params) {
            try {
                /* Если у нас пришел uri из интент, самое время скопировать картинку во
         * внутрений каталог и получить inputPath */
                if (mInputPath == null && mUri != null) {
                    mInputPath = FileUtils.copyUriStorage(mContext, mUri);
                }

                // Reached when copying from the uri produced no path; returning null makes the
                // callback receive an error response.
                if (mInputPath == null) {
                    Logger.e(TAG, "Input path from uri storage is null: uri=" + mUri);

                    return null;
                }

                /* Готовим BitmapFactory к получению ширины и высоты изображения */
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(mInputPath, bmOptions);

                /* Получаем ширину и высоту фотографии */
                int photoWidth = bmOptions.outWidth;
                int photoHeight = bmOptions.outHeight;

                // Bounds come from the stored pixels, so when the orientation says the image must
                // be rotated the sides are swapped before checking. Example: stored 4000x3000 that
                // needs rotating is checked as 3000 wide by 4000 tall, which fails because 4000 is
                // above the height maximum of 3750.
                if (FileUtils.isRotateNeeded(FileUtils.getOrientation(mInputPath))) {
                    photoWidth = bmOptions.outHeight;
                    photoHeight = bmOptions.outWidth;
                }

                /* Если ширина и высота не входят в границы API проверяем можно ли уменьшить
         * размер фотографии до приемлимого нам размера
         */
                Bitmap resultBitmap;
                if (!isPhotoSizeValid(photoWidth, photoHeight)) {
                    /* Производим преоьразование в bitmap */
                    resultBitmap = FileUtils.scaleBitmap(mInputPath, PREFERABLE_IMAGE_WIDTH, PREFERABLE_IMAGE_HEIGHT);

                    /* Проверяем преобразованный размер повторно */
                    if (!isPhotoSizeValid(resultBitmap.getWidth(), resultBitmap.getHeight())) {
                        return new PhotoStoreResponse(getPhotoResponseError(
                                resultBitmap.getWidth(), resultBitmap.getHeight()));
                    }
                } else {
                    /* Производим преобразование в bitmap без приведения размеров */
                    resultBitmap = BitmapFactory.decodeFile(mInputPath);
                }

                /* Поворачиваем Bitmap на нужное значение */
                try {
                    resultBitmap = FileUtils.rotateBitmap(mInputPath, resultBitmap);
                } catch (IOException e) {
                    Logger.e(TAG, e.getLocalizedMessage(), e);
                }

                /* Получаем путь куда поместим новый файл фотографии*/
                String outputFilePath = mInputPath;
                // Without copying, the result overwrites the input file in place. The uri bundle
                // always sets this to false, so the file made from the uri is rewritten rather
                // than copied again.
                if (mShouldCopy) {
                    File outputFile = FileUtils.createTempImageFile(mContext, "");
                    outputFilePath = outputFile.getAbsolutePath();
                }

                /* Пишем полученный Bitmap в файл фотографии*/
                OutputStream outputStream = new FileOutputStream(outputFilePath);
                // Every accepted image is re-encoded as JPEG at quality 80, even when its size was
                // already valid and whatever its input format was.
                try {
                    resultBitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, outputStream);
                } finally {
                    outputStream.close();
                }

                /* Проверяем на размер получившийся файл фотографии */
                if (getFileSizeInMegabytes(outputFilePath) > FILE_SIZE_MAX_MB) {
                    return new PhotoStoreResponse(new PhotoSizeException(PhotoSizeException.LARGE_FILE_SIZE));
                } else {
                    resultBitmap.recycle();
                    return new PhotoStoreResponse(outputFilePath);
                }
            } catch (IOException | OutOfMemoryError | NullPointerException e) {
                return new PhotoStoreResponse(e);
            }
        }

        /**
         * Метод проверяет принадлежит ли аргумент width-height к диапазону API
         */
        private boolean isPhotoSizeValid(int width, int height) {
            // Inclusive bounds: 400..5000 wide and 300..3750 high. Example: 5000x3750 passes;
            // 5001x3750 fails.
            return width >= IMAGE_WIDTH_MIN
                    && width <= IMAGE_WIDTH_MAX
                    && height >= IMAGE_HEIGHT_MIN
                    && height <= IMAGE_HEIGHT_MAX;
        }

        /**
         * Метод возвращает размер файла в MB
         */
        private float getFileSizeInMegabytes(@NonNull String path) {
            File file = new File(path);

            return file.length() / (1024f * 1024f);
        }

        /**
         * Метод возвращает ошибку в виде {@link PhotoSizeException} для случая, когда
         * размеры нашей картинки не подходят API
         *
         * Возможные коды ошибок:
         * 0 - ширина меньше допустимой, 1 - ширина больше допустимой,
         * 2 - высота меньше допустимой, 3 - высота больше допустимой
         */
        @NonNull
        private PhotoSizeException getPhotoResponseError(int width, int height) {
            // Checks run in this order and only the first failure is reported. Example: 300x200
            // gives SMALL_WIDTH even though the height is also too small.
            if (width < IMAGE_WIDTH_MIN) {
                return new PhotoSizeException(PhotoSizeException.SMALL_WIDTH);
            } else if (width > IMAGE_WIDTH_MAX) {
                return new PhotoSizeException(PhotoSizeException.LARGE_WIDTH);
            } else if (height < IMAGE_HEIGHT_MIN) {
                return new PhotoSizeException(PhotoSizeException.SMALL_HEIGHT);
            } else if (height > IMAGE_HEIGHT_MAX) {
                return new PhotoSizeException(PhotoSizeException.LARGE_HEIGHT);
            } else {
                // Not reached from doInBackground, which calls this only for sizes that fail the
                // check.
                return new PhotoSizeException();
            }
        }
    }
}
