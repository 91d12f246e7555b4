/*
 * Keeps pending events as one Java-serialized list in a file in the app cache folder. Each put
 * reads the whole list, appends and rewrites the file, so its cost grows with the number of stored
 * events. clear deletes the file, and the next access recreates it empty. An empty or unreadable
 * file reads as an empty list, because read logs the failure and returns null, which getAll
 * replaces with a new list. No method here locks; the dispatcher synchronizes on the storage
 * object around its writes.
 */
package kz.torvilio.metric;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import kz.albevo.sdk.util.Logger;

/**
 * File storage serializer implement
 */
public class FileStorage implements Storage {

    private static final String TAG = Logger.makeLogTag(FileStorage.class.getSimpleName(), "metric");

    /**
     * Despite the .json name, the content is Java object serialization.
     */
    private static final String STATISTICS_FILE = "statistics.json";

    private File mCacheFolder;

    public FileStorage(Context context) {
        this.mCacheFolder = context.getCacheDir();
    }

    @Override
    public void put(@NonNull Event event) {
        // Read, append and rewrite of the whole file; concurrent callers need an outside lock for
        // every event to survive.
        List<Event> eventList = getAll();
        eventList.add(event);
        write(eventList);
    }

    @Override
    @NonNull
    public List<Event> getAll() {
        List<Event> eventList = read();
        if (eventList == null) {
            eventList = new ArrayList<>();
        }
        return eventList;
    }

    @Override
    public void clear() {
        final File file = getFile();
        if (file.exists()) {
            boolean isDeleted = file.delete();
            if (!isDeleted) {
                Logger.e(TAG, "Couldn't delete file " + file.getName());
            }
        }
    }

    @Override
    public boolean isEmpty() {
        return getAll().isEmpty();
    }

    @VisibleForTesting
    public void setCacheFolder(@NonNull File cacheFolder) {
        mCacheFolder = cacheFolder;
    }

    /**
     * Return file where Event list cache
     *
     * @return file object
     */
    @NonNull
    private File getFile() {
        File statisticsFile = new File(mCacheFolder, STATISTICS_FILE);
        // A newly created file is empty, and reading it fails on the missing stream header, which
        // read turns into null.
        if (!statisticsFile.exists()) {
            try {
                statisticsFile.createNewFile();
            } catch (IOException e) {
                Logger.e(TAG, e.getLocalizedMessage(), e);
                // Failure to create the file is rethrown unchecked, so put, getAll, clear and
                // isEmpty can all throw it.
                throw new RuntimeException(e);
            }
        }
        return statisticsFile;
    }

    /**
     * Write list of Event to cache file
     *
     * @param events List of Event to write
     */
    private void write(@NonNull List<Event> events) {
        final File responseFile = getFile();

        ObjectOutputStream out = null;
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(responseFile);
            out = new ObjectOutputStream(fileOutputStream);
            // The whole list is written as one object, so the list and every Event in it must be
            // serializable.
            out.writeObject(events);
            out.close();
        } catch (IOException e) {
            Logger.e(TAG, e.getLocalizedMessage(), e);
        }

        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                Logger.e(TAG, e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Read list of Event from cache file
     *
     * @return list of Event
     */
    @Nullable
    private List<Event> read() {
        final File file = getFile();

        ObjectInputStream in = null;
        FileInputStream fileInputStream = null;
        List<Event> eventList = null;

        try {
            fileInputStream = new FileInputStream(file);
            in = new ObjectInputStream(fileInputStream);
            // Unchecked cast: the file is expected to hold only what write stored.
            eventList = (List<Event>) in.readObject();
            in.close();
        } catch (IOException | ClassNotFoundException e) {
            Logger.e(TAG, e.getLocalizedMessage(), e);
        }

        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                Logger.e(TAG, e.getLocalizedMessage(), e);
            }
        } else if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException e) {
                Logger.e(TAG, e.getLocalizedMessage(), e);
            }
        }

        return eventList;
    }
}
