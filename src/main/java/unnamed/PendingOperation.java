/*
 * A queued file-system operation: a type code, a source file (mF1), a target file (mF2) and an
 * attempt count. FileCacheStore stores these as JSON and calls matches so that a newly queued
 * operation replaces equivalent ones already in the queue.
 */
package unnamed;

import net.ia.iawriter.filesystem.FileInfo;

public class PendingOperation {
    public static final int MAX_ATTEMPTS = 5;
    public static final int OPERATION_SAVE = 1;
    public static final int OPERATION_DELETE = 2;
    public static final int OPERATION_RENAME = 3;
    public static final int OPERATION_MOVE = 4;
    public static final int OPERATION_CREATE_DIRECTORY = 5;
    public int mOperation = -1;
    public FileInfo mF1 = null;
    public FileInfo mF2 = null;
    public int mAttempts = 0;

    public PendingOperation(int operation, FileInfo src, FileInfo dst) {
        this.mOperation = operation;
        this.mF1 = src;
        this.mF2 = dst;
    }

    /**
     * Two operations match when their types are equal and each file slot is either null in both or
     * holds the same file. Two saves of one file match, but a save and a delete of that file do
     * not, and neither do renames to different targets.
     */
    public boolean matches(PendingOperation other) {
        if (this.mOperation != other.mOperation) {
            return false;
        }
        if (this.mF1 != null || other.mF1 != null) {
            if (this.mF1 == null) {
                return false;
            }
            if (!this.mF1.isSameFile(other.mF1)) {
                return false;
            }
        }
        if (this.mF2 != null || other.mF2 != null) {
            if (this.mF2 == null) {
                return false;
            }
            if (!this.mF2.isSameFile(other.mF2)) {
                return false;
            }
        }
        return true;
    }
}
