/*
 * Enables or shows file action items for a selection of FileInfo entries. Rename, delete and move
 * are enabled only when the selection is non-empty and every file allows that action. Transfer
 * items appear only for a non-empty selection that contains no directory. Each target is hidden
 * while it is the current file system, and "external" also needs ensureConnected() to return true.
 * The two other remote targets need both ensureConnected() and isLoggedIn().
 */
package unnamed;

import android.view.Menu;

import java.util.List;

import net.ia.iawriter.R;
import net.ia.iawriter.filesystem.FileInfo;

public final class FileActionMenu {

    public static void update(Menu menu,
                              List<FileInfo> fileInfoList,
                              FileSystemManager documentManager) {
        // Each flag stays true only while every file checked so far allows the action; after the
        // first refusal, later files are not asked. Example: for three files where the second
        // cannot be renamed, enabledRename ends false and the third file's canRename() is never
        // called.
        boolean enabledRename = !fileInfoList.isEmpty(),
                enabledDelete = !fileInfoList.isEmpty(),
                enabledMove   = !fileInfoList.isEmpty();
        // True for an empty selection, which keeps transferable false. For a non-empty selection it
        // starts false and turns true at the first directory.
        boolean containsDirectory = fileInfoList.isEmpty();

        for (FileInfo file : fileInfoList) {
            if (enabledRename)
                enabledRename = file.canRename();
            if (enabledDelete)
                enabledDelete = file.canDelete();
            if (enabledMove)
                enabledMove = file.canMove();
            if (!containsDirectory)
                containsDirectory = file.isDirectory();
        }

        menu.findItem(R.id.action_rename).setEnabled(enabledRename);
        menu.findItem(R.id.action_delete).setEnabled(enabledDelete);
        menu.findItem(R.id.action_move).setEnabled(enabledMove);

        boolean transferable =
                !fileInfoList.isEmpty() &&
                        !containsDirectory;

        menu.findItem(R.id.action_transfer_documents).setVisible(
                transferable &&
                !documentManager.getFsKey().equals("documents"));
        // The && chain short-circuits, so ensureConnected() and isLoggedIn() are called only when
        // the selection is transferable and that file system is not the current one.
        menu.findItem(R.id.action_transfer_external_fs).setVisible(
                transferable &&
                        !documentManager.getFsKey().equals("external") &&
                        documentManager.getFileSystem("external").ensureConnected());
        menu.findItem(R.id.action_transfer_dropbox).setVisible(
                transferable &&
                        !documentManager.getFsKey().equals("dropbox") &&
                                documentManager.getFileSystem("dropbox").ensureConnected() &&
                                documentManager.getFileSystem("dropbox").isLoggedIn());
        menu.findItem(R.id.action_transfer_drive).setVisible(
                transferable &&
                        !documentManager.getFsKey().equals("drive") &&
                                documentManager.getFileSystem("drive").ensureConnected() &&
                                documentManager.getFileSystem("drive").isLoggedIn());
    }
}
