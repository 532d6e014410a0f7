/*
 * Handles save and load requests one at a time on the IntentService worker thread. A save for a
 * file without a real name first takes the text's first paragraph as the name and picks a free
 * filename through createFile, then writes through the document manager and records the text hash,
 * the selection start and, outside "saf", the last used location in preferences. A load reads the
 * text, records the same last location on success, and answers with a local broadcast that carries
 * the text and file only when the read worked.
 */
package net.ia.iawriter.filesystem;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.ia.iawriter.R;
import net.ia.iawriter.application.WriterApplication;

import unnamed.FileSystem;
import unnamed.FileSystemManager;

public class FileAccessService extends IntentService {

    public FileAccessService() {
        super("FileAccessService");
    }

    /**
     * Picks the first free name by adding a counter. For example, if "Notes.md" and "Notes 1.md"
     * exist, it returns "Notes 2.md". The loop runs until exists reports a free name.
     */
    public FileInfo createFile(FileSystemManager fileSystemRegistry, String contentUuid, String fileSystemName, String directory, String name) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WriterApplication.getContext());
        // Read from settings on each call; the default is ".md".
        boolean useTxtFormat = prefs.getBoolean("setting.switchDefaultExtension", false);
        String ext = useTxtFormat ? ".txt" : ".md";

        FileSystem fileSystem = fileSystemRegistry.getFileSystem(fileSystemName);

        String filename = name + ext;
        int counter = 1;
        FileInfo fileInfo = null;
        // Each pass builds a fresh FileInfo, so the one that breaks the loop names the free file;
        // the bare name is tried before "name 1".
        while(true) {
            fileInfo = new FileInfo(fileSystemName, directory, filename);
            if(!fileSystem.exists(fileInfo)) {
                break;
            }
            filename = name + " " + counter + ext;
            counter++;
        }

        // The uuid passed in is carried over to the new FileInfo.
        fileInfo.setUuid(contentUuid);
        return fileInfo;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        WriterApplication app = (WriterApplication)getApplicationContext();
        // getAction() must be non-null; actions other than SAVE and LOAD are ignored.
        if(intent.getAction().equals("net.ia.iawriter.SAVE")) {
            FileInfo fileInfo = intent.getParcelableExtra("net.ia.iawriter.FILE");
            String text = intent.getStringExtra("net.ia.iawriter.TEXT");
            int selectionStart = intent.getIntExtra("net.ia.iawriter.SELECTION", -1);

            // A display name equal to this marker string means the file still needs a name.
            boolean hasFileName = !fileInfo.getDisplayName().equals("net.ia.iawriter.NEW_IAWRITER_FILE.XkZ8fxJNbTchmdcY");
            if(!hasFileName) {
                String filename = app.markdownStyler.firstParagraph(text);
                // An empty first paragraph falls back to the default file name.
                if(filename.length() == 0) {
                    filename = getString(R.string.default_file_name);
                }
                fileInfo = createFile(app.documentManager, fileInfo.getUuid(), fileInfo.getFileSystem(), fileInfo.getDirectory(), filename);
            }

            // Preferences are only updated when the save reports success.
            if(app.documentManager.saveFile(fileInfo, text)) {
                app.documentManager.updateFile(fileInfo);

                SharedPreferences.Editor editor = app.preferences.edit();

                String key = fileInfo.getUriString();
                // Keys are per file URI; String.hashCode is defined by the language, so the same
                // text gives the same hash on every run.
                editor.putString(key + ".hash", String.valueOf(text.hashCode()));
                editor.putInt(key + ".sel_start", selectionStart);

                // Documents from "saf" are never recorded as the last opened location.
                if(!fileInfo.getFileSystem().equals("saf")) {
                    editor.putString("setting.lastFileSystem", fileInfo.getFileSystem());
                    editor.putString("setting.lastFileDirectory", fileInfo.getDirectory());
                    editor.putString("setting.lastFileName", fileInfo.getDisplayName());
                }

                editor.apply();
            }
        }
        else if(intent.getAction().equals("net.ia.iawriter.LOAD")) {
            FileInfo fileInfo = intent.getParcelableExtra("net.ia.iawriter.FILE");

            String text = app.documentManager.readText(fileInfo);
            if(text != null) {
                if(!fileInfo.getFileSystem().equals("saf")) {
                    SharedPreferences.Editor editor = app.preferences.edit();
                    editor.putString("setting.lastFileSystem", fileInfo.getFileSystem());
                    editor.putString("setting.lastFileDirectory", fileInfo.getDirectory());
                    editor.putString("setting.lastFileName", fileInfo.getDisplayName());
                    editor.apply();
                }
            }

            Intent localIntent = new Intent("net.ia.iawriter.BROADCAST");
            // A failed read still sends the broadcast, with no extras.
            if(text != null) {
                localIntent.putExtra("net.ia.iawriter.TEXT", text);
                localIntent.putExtra("net.ia.iawriter.FILE", fileInfo);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
        }
    }
}
