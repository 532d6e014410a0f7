/*
 * Wraps another FileSystem so listings and file text come from FileCacheStore first, while
 * AsyncTasks refresh the cache from the delegate and post change callbacks through a Handler.
 * Moves, copies, deletes and folder creation go to the delegate when HttpUtils reports a network;
 * otherwise they update the cache and enqueue a pending operation. Every queued operation
 * reschedules a GcmNetworkManager one-off task tagged with the delegate's key. Watching a
 * directory or file starts a 60-second polling loop, checkForChanges, that compares list hashes or
 * revisions with the delegate. Listing a directory also warms the cache by prefetching small files
 * and relisting ancestor directories.
 */
package unnamed;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;

import java.util.ArrayList;
import java.util.Iterator;

import net.ia.iawriter.application.WriterApplication;
import net.ia.iawriter.filesystem.DelayedFsOperationService;
import net.ia.iawriter.filesystem.FileInfo;

/**
 * A file system wrapper that caches directory listings and file contents of another file
 * system and queues operations while the network is unavailable.
 */
public class CachedFileSystem implements FileSystem {
    /**
     * The wrapped file system; network reads and writes, and every method the cache does not
     * handle, go to it.
     */
    public FileSystem delegate;
    /**
     * Created without a Looper argument, so it is bound to the constructing thread's looper;
     * delayed refreshes and every listener callback are posted here, so onChange runs on that
     * thread.
     */
    private Handler handler;
    /**
     * One polling Runnable shared by directory and file watching; removing it from the handler
     * stops both checks at once.
     */
    private Runnable refreshTask;
    private GcmNetworkManager scheduler;
    WriterApplication app;
    /**
     * Null when nothing is watched; each posted callback rechecks for null because a listener can
     * be cleared between posting and running.
     */
    private FileSystem.FileSystemListener dirListener = null, fileListener = null;
    /**
     * The watched directory and file; readText replaces fileInfo when the same file is read again,
     * so later revision checks compare against the latest read.
     */
    private FileInfo dirInfo, fileInfo;
    /**
     * Hash of the watched directory's last full listing, as computed by listHash; -1 until one is
     * recorded, so the first poll after watch reports a change unless listFilesCached has listed
     * that directory meanwhile.
     */
    private int lastListHash = -1;

    /**
     * Files whose size is MAX_PREFETCH_SIZE or larger, and listings with MAX_PREFETCH_COUNT
     * entries or more, are skipped when warming the cache.
     */
    private static final long MAX_PREFETCH_SIZE = 30000, MAX_PREFETCH_COUNT = 300;

    public CachedFileSystem(WriterApplication app, FileSystem delegate) {
        this.app = app;
        this.delegate = delegate;
        scheduler = GcmNetworkManager.getInstance(app);
        handler = new Handler();
        refreshTask = new Runnable() {
            @Override
            public void run() {
                checkForChanges();
            }
        };
        // Called here as well, so a sync task for this key is registered even before anything is
        // queued.
        scheduleSyncTask();
    }

    /**
     * Lists a directory, mostly returns cached metadata where possible.
     */
    private ArrayList<FileInfo> listFilesCached(final FileInfo dir, final boolean inclDotdot) {
        // Cached listings older than 15 s get a background refresh; those older than 5 minutes, or
        // whose refresh fails, are also prefetched.
        long staleTime = 15000;
        long maxAgeQuick = 5 * 60 * 1000;

        // Cache hit: the cached list is returned now and refreshed later. Example: age 10 s gives
        // no refresh, age 20 s a refresh only, age 6 minutes a refresh plus prefetch.
        ArrayList<FileInfo> result = FileCacheStore.loadDirectory(dir, true);

        if (result != null) {
            final long age = FileCacheStore.getAge(dir);
            if (age > staleTime) {
                class AgeRefresh implements Runnable {
                    private long ageMillis;

                    AgeRefresh(long ageMillis) {
                        this.ageMillis = ageMillis;
                    }

                    @Override
                    public void run() {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                ArrayList<FileInfo> live = delegate.listDirectory(dir);
                                if (live != null) {
                                    FileCacheStore.saveDirectory(dir, live);
                                    // Only the watched directory's listener is told; the null
                                    // check is repeated on the handler thread before onChange.
                                    if (dirListener != null && dirInfo.isSameFile(dir)) {
                                        Runnable update = new Runnable() {
                                            @Override
                                            public void run() {
                                                if (dirListener != null)
                                                    dirListener.onChange();
                                            }
                                        };
                                        handler.post(update);
                                    }
                                }
                                // A null live list means the delegate failed, so the cached
                                // entries are still prefetched through prefetchAll's ancestor
                                // walk.
                                if (ageMillis > maxAgeQuick || live == null)
                                    prefetchAll(dir, live);
                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
                    }
                }
                // The 100 ms post defers the refresh so it starts from the handler's thread rather
                // than inside this call.
                handler.postDelayed(new AgeRefresh(age), 100);
            }
        } else {
            // Cache miss: the delegate is asked on the calling thread, and a null result is
            // returned unchanged.
            result = delegate.listDirectory(dir);
            // A copy is cached rather than result itself, because with inclDotdot the code below
            // removes files from result and appends "..", which would otherwise reach the cache.
            final ArrayList<FileInfo> live = result == null ? null : new ArrayList<>(result);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            if (live != null)
                                FileCacheStore.saveDirectory(dir, live);
                            prefetchAll(dir, live);
                            return null;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
                }
            }, 100);
        }

        // Hashed before the filtering below, so it matches the unfiltered lists checkForChanges
        // gets from the delegate.
        if (result != null && dirListener != null && dir.isSameFile(dirInfo))
            lastListHash = listHash(result);

        // listDirectory gets every entry; listWithParent keeps only directories plus a ".." entry.
        if (!inclDotdot || result == null)
            return result;

        for (Iterator<FileInfo> i = result.iterator(); i.hasNext();) {
            if (!i.next().isDirectory())
                i.remove();
        }
        // A directory string of one character or less gets no ".." entry; longer ones get it
        // appended last.
        if (dir.getDirectory().length() > 1) {
            result.add(new FileInfo(this.getKey(), "..", false, false, false));
        }
        return result;
    }

    /**
     * Also covers each entry's revision, which FileInfo.hashCode leaves out, so a file edited
     * elsewhere changes the hash.
     */
    private static int listHash(ArrayList<FileInfo> list) {
        int hash = list.hashCode();
        for (FileInfo file : list) {
            // Each step multiplies by 31 and adds one revision's hash, so changing a revision or
            // reordering entries changes the result.
            hash = 31 * hash + file.getRevision().hashCode();
        }
        return hash;
    }

    /**
     * Queues a file operation to be performed later by the delayed sync task. The operations are
     * queued one after another, so they replay in the order they were made.
     */
    private void queueOperation(final int operation, final FileInfo file, final FileInfo destination,
            final String txt) {
        // Stored on AsyncTask.SERIAL_EXECUTOR, off the calling thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                FileCacheStore.enqueueOperation(getKey(), operation, file, destination, txt);
                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[] {});

        // Cancels and reschedules the sync task, so its 0–60 s window restarts from this queueing.
        scheduleSyncTask();
    }

    /**
     * Each eligible file is posted to the handler, which starts a task that downloads it only when
     * its cache entry is older than 2 minutes and the cached revision differs from the listing's.
     * Example: size 29999 is considered, 30000 is skipped.
     */
    private void prefetchFiles(ArrayList<FileInfo> files) {
        final long maxFileAge = 120000;

        for (final FileInfo file : files) {
            if (file.isDirectory())
                continue;
            if (file.getSize() >= MAX_PREFETCH_SIZE)
                continue;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            if (FileCacheStore.getAge(file) > maxFileAge) {
                                FileInfo meta = FileCacheStore.loadMetadata(file);

                                if (meta != null && meta.getRevision().equals(file.getRevision())) {
                                    // Revision unchanged: no download, the cache entry is only
                                    // touched.
                                    FileCacheStore.touch(file);
                                } else {
                                    String text = delegate.readText(file);
                                    if (text != null)
                                        FileCacheStore.saveFile(file, text, true);
                                }
                            }

                            try {
                                // Holds the SerialExecutor.SERIAL_EXECUTOR worker for 200 ms after
                                // each file, spacing out delegate requests.
                                Thread.sleep(200);
                            } catch (Exception e) {
                            }

                            return null;
                        }
                    }.executeOnExecutor(SerialExecutor.SERIAL_EXECUTOR, new Void[] {});
                }
            });
        }
    }

    /**
     * Starts two independent background steps: prefetching file texts, which needs a non-null list
     * under 300 entries, and relisting ancestors, which needs a directory string longer than one
     * character; both need HttpUtils to report a network.
     */
    private void prefetchAll(final FileInfo dir, final ArrayList<FileInfo> live) {
        if (live != null && live.size() < MAX_PREFETCH_COUNT && HttpUtils.isNetworkAvailable()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    prefetchFiles(live);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
        }
        if (dir.getDirectory().length() > 1 && HttpUtils.isNetworkAvailable()) {
            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... params) {
                    prefetchRecursive(dir);
                    return null;
                };
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
        }
    }

    /** Load up the metadata cache. */
    private void prefetchRecursive(final FileInfo dir) {
        // Walks up one level per call on the calling thread; only the relisting of stale parents
        // is deferred to the handler and executor.
        final FileInfo parent = new FileInfo(dir.getFileSystem(), dir.getParentPath());
        long staleTime = 15000;

        // A parent cached within the last 15 s is not relisted, but the walk still continues above
        // it.
        if (FileCacheStore.getAge(parent) > staleTime) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            ArrayList<FileInfo> live = delegate.listDirectory(parent);
                            if (live != null)
                                FileCacheStore.saveDirectory(parent, live);

                            try {
                                Thread.sleep(200);
                            } catch (Exception e) {
                            }
                            return null;
                        }
                    }.executeOnExecutor(SerialExecutor.SERIAL_EXECUTOR, new Void[] {});
                }
            });
        }
        // Recursion ends once the parent's directory string is one character or less.
        if (parent.getDirectory().length() > 1)
            prefetchRecursive(parent);
    }

    /**
     * Runs one poll in the background and reschedules itself 60 s later straight away, not when
     * the poll finishes; offline polls do nothing but still reschedule.
     */
    private void checkForChanges() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (!HttpUtils.isNetworkAvailable())
                    return null;
                if (dirListener != null && dirInfo != null) {
                    ArrayList<FileInfo> list = delegate.listDirectory(dirInfo);
                    // lastListHash is not updated here, only by listFilesCached, so the same
                    // difference is reported on each poll until the directory is listed again.
                    if (list != null && listHash(list) != lastListHash) {
                        Runnable update = new Runnable() {
                            @Override
                            public void run() {
                                if (dirListener != null)
                                    dirListener.onChange();
                            }
                        };
                        handler.post(update);
                    }
                }

                if (fileListener != null && fileInfo != null) {
                    // The delegate gets a new FileInfo built from fileInfo, and only its revision
                    // is compared; fileInfo itself stays unchanged here.
                    FileInfo meta = delegate.refreshInfo(new FileInfo(fileInfo));
                    if (meta != null && !meta.isSameRevision(fileInfo)) {
                        Runnable update = new Runnable() {
                            @Override
                            public void run() {
                                if (fileListener != null)
                                    fileListener.onChange();
                            }
                        };
                        handler.post(update);
                    }
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});

        handler.postDelayed(refreshTask, 60000);
    }

    private void scheduleSyncTask() {
        // Any pending task with the same tag is cancelled first; the new one may run from 0 to 60
        // s later, only when connected, and carries the key as the "fs" extra.
        scheduler.cancelTask("delayed_" + getKey(), DelayedFsOperationService.class);
        Bundle extras = new Bundle();
        extras.putString("fs", getKey());
        OneoffTask task = new OneoffTask.Builder().setService(DelayedFsOperationService.class)
                .setTag("delayed_" + getKey()).setExecutionWindow(0, 60).setRequiredNetwork(OneoffTask.NETWORK_STATE_CONNECTED)
                .setExtras(extras).build();
        scheduler.schedule(task);
    }

    @Override
    public String getKey() {
        return delegate.getKey();
    }

    @Override
    public ArrayList<FileInfo> search(String query) {
        return delegate.search(query);
    }

    @Override
    public ArrayList<FileInfo> listDirectory(FileInfo dir) {
        return listFilesCached(dir, false);
    }

    @Override
    public void login(Activity activity, int authId) {
        delegate.login(activity, authId);
    }

    @Override
    public void watch(FileSystem.FileSystemListener listener, FileInfo dir) {
        // A null listener or directory acts as unwatch.
        if (listener == null || dir == null) {
            unwatch();
            return;
        }

        long checkDelay = 60000;
        dirListener = listener;
        dirInfo = dir;
        lastListHash = -1;
        // Removing before posting leaves one pending poll and restarts the 60 s countdown, which
        // also delays the file check sharing refreshTask.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, checkDelay);
    }

    @Override
    public boolean writeText(final FileInfo file, final String text) {
        // Returns true at once; the delegate write, queueing on failure and cache save run later
        // on a worker thread, so callers never see a failure. The cache is saved whether or not
        // the delegate succeeded.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (!delegate.writeText(file, text))
                    queueOperation(PendingOperation.OPERATION_SAVE, file, null, text);

                FileCacheStore.saveFile(file, text, false);
                // Refreshes the directory view when the saved file lies in the watched directory.
                if (dirListener != null
                        && dirInfo.isSameFile(new FileInfo(file.getFileSystem(), file.getDirectory()))) {
                    Runnable update = new Runnable() {
                        @Override
                        public void run() {
                            if (dirListener != null)
                                dirListener.onChange();
                        }
                    };
                    handler.post(update);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});

        return true;
    }

    @Override
    public boolean moveFile(FileInfo file, FileInfo destination) {
        boolean result = true;

        // Offline, the cache is changed, the operation queued and true returned; online, the
        // delegate runs first and the cache changes only if it succeeded.
        if (!HttpUtils.isNetworkAvailable()) {
            FileCacheStore.moveEntry(file, destination);
            queueOperation(PendingOperation.OPERATION_RENAME, file, destination, null);
        } else {
            result = delegate.moveFile(file, destination);
            if (result)
                FileCacheStore.moveEntry(file, destination);
        }

        return result;
    }

    @Override
    public String getDisplayName() {
        return delegate.getDisplayName();
    }

    @Override
    public ArrayList<FileInfo> listWithParent(FileInfo dir) {
        return listFilesCached(dir, true);
    }

    @Override
    public void watchFile(FileSystem.FileSystemListener listener, FileInfo file) {
        if (listener == null || file == null) {
            unwatchFile();
            return;
        }

        long checkDelay = 60000;
        fileListener = listener;
        fileInfo = file;
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask, checkDelay);
    }

    @Override
    public boolean copyFile(FileInfo file, FileInfo destination) {
        boolean result = true;

        // Same offline and online split as moveFile, queued as OPERATION_MOVE.
        if (!HttpUtils.isNetworkAvailable()) {
            FileCacheStore.moveEntry(file, destination);
            queueOperation(PendingOperation.OPERATION_MOVE, file, destination, null);
        } else {
            result = delegate.copyFile(file, destination);
            if (result)
                FileCacheStore.moveEntry(file, destination);
        }

        return result;
    }

    @Override
    public String getShortName() {
        return delegate.getShortName();
    }

    @Override
    public boolean deleteFile(FileInfo file) {
        boolean result = true;

        // Offline, the cache entry is removed and a delete queued; online, the cache entry is
        // removed only after the delegate succeeds.
        if (!HttpUtils.isNetworkAvailable()) {
            FileCacheStore.deleteEntry(file);
            queueOperation(PendingOperation.OPERATION_DELETE, file, null, null);
        } else {
            result = delegate.deleteFile(file);
            if (result)
                FileCacheStore.deleteEntry(file);
        }

        return result;
    }

    @Override
    public int getIconRes() {
        return delegate.getIconRes();
    }

    @Override
    public boolean exists(final FileInfo file) {
        // On the main thread this returns true without any lookup; elsewhere the delegate answers
        // when a network is reported, else the cache.
        if (Looper.myLooper() == Looper.getMainLooper())
            return true;

        if (HttpUtils.isNetworkAvailable())
            return delegate.exists(file);

        return FileCacheStore.exists(file);
    }

    @Override
    public String readText(final FileInfo file) {
        // Reading the watched file stores this FileInfo, so later polls compare against its
        // revision.
        if (fileListener != null && file.isSameFile(fileInfo))
            this.fileInfo = file;

        // Cache hit: the cached text is returned now and revalidated in the background.
        String result = FileCacheStore.loadFile(file);
        if (result != null) {
            final long maxFileAge = 15000;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    String newContent;

                    // Dropbox and Drive delegates use reads that yield content only when it
                    // changed; any other delegate refetches only when the cache is older than 15
                    // s. Example: a generic delegate with a 10 s old cache gives null and nothing
                    // is updated.
                    if (delegate instanceof DropboxFileSystem) {
                        newContent = ((DropboxFileSystem) delegate).readIfChanged(file);
                    } else if (delegate instanceof DriveFileSystem) {
                        newContent = ((DriveFileSystem) delegate).readFileIfChanged(file);
                    } else if (FileCacheStore.getAge(file) > maxFileAge) {
                        newContent = delegate.readText(file);
                    } else {
                        newContent = null;
                    }

                    if (newContent != null) {
                        FileCacheStore.saveFile(file, newContent, true);
                        // Notifies only while this same file is still watched.
                        if (fileListener != null && fileInfo.isSameFile(file)) {
                            Runnable notify = new Runnable() {
                                @Override
                                public void run() {
                                    if (fileListener != null)
                                        fileListener.onChange();
                                }
                            };
                            handler.post(notify);
                        }
                    }

                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});

            return result;
        }

        // Cache miss: the delegate is read on the calling thread; text is cached in the
        // background, while a null result is returned without caching.
        result = delegate.readText(file);
        if (result != null) {
            final String text = result;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    FileCacheStore.saveFile(file, text, true);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
        }

        return result;
    }

    @Override
    public void unwatch() {
        dirListener = null;
        // refreshTask serves both watches, so polling stops only when no file is watched either.
        if (fileListener == null) {
            handler.removeCallbacks(refreshTask);
        }
    }

    @Override
    public FileInfo refreshInfo(final FileInfo file) {
        return delegate.refreshInfo(file);
    }

    @Override
    public void unwatchFile() {
        fileListener = null;
        // Mirrors unwatch: polling continues while a directory is still watched.
        if (dirListener == null) {
            handler.removeCallbacks(refreshTask);
        }
    }

    @Override
    public boolean isWritable() {
        return delegate.isWritable();
    }

    @Override
    public boolean createFolder(FileInfo file) {
        boolean result = true;

        if (!HttpUtils.isNetworkAvailable()) {
            FileCacheStore.createDirectory(file);
            queueOperation(PendingOperation.OPERATION_CREATE_DIRECTORY, file, null, null);
        } else {
            result = delegate.createFolder(file);
            if (result)
                FileCacheStore.createDirectory(file);
        }

        return result;
    }

    /**
     * Cache-first read without revalidation and without touching the watched file; cached text is
     * returned whatever its age.
     */
    public String readCachedText(final FileInfo file) {
        String result = FileCacheStore.loadFile(file);
        if (result != null)
            return result;

        result = delegate.readText(file);
        if (result != null) {
            final String text = result;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    FileCacheStore.saveFile(file, text, true);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
        }
        return result;
    }

    @Override
    public void stopWatch() {
        delegate.stopWatch();
    }

    @Override
    public void logout() {
        // The delegate logs out first; the cached tree under "/" for its key is then removed in
        // the background.
        delegate.logout();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                FileCacheStore.deleteEntry(new FileInfo(delegate.getKey(), "/"));
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
    }

    @Override
    public boolean ensureConnected() {
        return delegate.ensureConnected();
    }

    @Override
    public boolean isConnected() {
        return delegate.isConnected();
    }

    @Override
    public boolean isLoggedIn() {
        return delegate.isLoggedIn();
    }

    @Override
    public boolean canRename() {
        return delegate.canRename();
    }

    @Override
    public boolean canDelete() {
        return delegate.canDelete();
    }

    @Override
    public boolean canMove() {
        return delegate.canMove();
    }
}
