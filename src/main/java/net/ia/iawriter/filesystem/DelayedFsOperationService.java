/*
 * Replays, in queue order, file operations that were recorded for a storage backend to be run
 * later. The task's "fs" extra names the backend; the service loads that backend's queue under
 * FileCacheStore.listLock, runs each operation against the storage behind the cache, drops those
 * that succeed or have used up their attempts, and saves the rest back. A non-empty remainder
 * makes the task ask to be rescheduled, and the backend's stale cache is pruned after each run
 * with a known backend.
 */
package net.ia.iawriter.filesystem;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import java.util.ArrayList;
import java.util.Iterator;

import net.ia.iawriter.application.WriterApplication;

import unnamed.CachedFileSystem;
import unnamed.FileCacheStore;
import unnamed.FileSystem;
import unnamed.FileSystemManager;
import unnamed.PendingOperation;

public class DelayedFsOperationService extends GcmTaskService {
    // Returns 0 when done, 1 when operations remain and the task should run again
    @Override
    public int onRunTask(TaskParams taskParams) {
        Bundle extras = taskParams.getExtras();
        // A task without extras has nothing to replay and counts as done.
        if(extras == null) {
            return RESULT_SUCCESS;
        }

        String fsName = extras.getString("fs");
        FileSystem fileSystem = null;
        // With no "fs" name, fileSystem stays null and the run ends as success without touching
        // any queue or cache.
        if(fsName != null) {
            FileSystemManager fileSystemRegistry = ((WriterApplication) this.getApplicationContext()).documentManager;
            fileSystem = fileSystemRegistry.getFileSystem(fsName);
            // The queue replays on the wrapped storage itself, so each result is the upload's own.
            if(fileSystem instanceof CachedFileSystem) {
                fileSystem = ((CachedFileSystem) fileSystem).delegate;
            }
        }

        int result = RESULT_SUCCESS;

        if(fileSystem != null) {
            // Holding the lock across load, replay and save keeps other users of the queue from
            // interleaving; the lock is static, so it is shared across backends.
            synchronized(FileCacheStore.listLock) {
                ArrayList<PendingOperation> oplist = FileCacheStore.loadDelayedOperations(fsName);
                if(oplist != null) {
                    Iterator<PendingOperation> iterator = oplist.iterator();
                    while (iterator.hasNext()) {
                        PendingOperation operation = iterator.next();
                        boolean ok = false;
                        switch (operation.mOperation) {
                            case PendingOperation.OPERATION_SAVE: {
                                String backup = FileCacheStore.loadBackup(operation.mF1);
                                // A missing backup counts as a failure, so the save is retried
                                // until its attempts run out.
                                ok = (backup != null) && fileSystem.writeText(operation.mF1, backup);
                                if (ok) {
                                    // Delete backup file. Don't care if failed.
                                    FileCacheStore.deleteBackup(operation.mF1);
                                }
                                break;
                            }
                            case PendingOperation.OPERATION_DELETE:
                                ok = fileSystem.deleteFile(operation.mF1);
                                break;
                            case PendingOperation.OPERATION_RENAME:
                                ok = fileSystem.moveFile(operation.mF1, operation.mF2);
                                break;
                            case PendingOperation.OPERATION_MOVE:
                                ok = fileSystem.copyFile(operation.mF1, operation.mF2);
                                break;
                            case PendingOperation.OPERATION_CREATE_DIRECTORY:
                                ok = fileSystem.createFolder(operation.mF1);
                                break;
                        }

                        // A failure stops the replay at this operation so later ones never run
                        // ahead of it; its raised count is saved with the rest. Once mAttempts has
                        // reached MAX_ATTEMPTS, the next failure falls through and the operation
                        // is removed.
                        if (!ok && operation.mAttempts < PendingOperation.MAX_ATTEMPTS) {
                            operation.mAttempts++;
                            break;
                        }
                        iterator.remove();
                    }

                    if (oplist.size() > 0) {
                        result = RESULT_RESCHEDULE;
                    }

                    // Saved whether or not anything was removed, so raised attempt counts persist.
                    FileCacheStore.saveDelayedOperations(fsName, oplist);
                }
            }
            // Runs outside the lock, even when no queue was loaded.
            FileCacheStore.deleteStaleCache(fsName);
        }

        return result;
    }
}
