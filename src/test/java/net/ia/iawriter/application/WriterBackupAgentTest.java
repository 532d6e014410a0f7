/*
 * Runs WriterBackupAgent's backup over two files in filesDir, one of them nested, and checks the
 * keys. It then deletes the files and restores from the captured entities together with two
 * entries whose paths climb out of filesDir. The restore must bring back both files byte for byte
 * and create nothing beside filesDir. The shadow below replaces the framework's native file
 * backup, so the agent's output can be captured and fed back.
 */
package net.ia.iawriter.application;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;

/** The documents under filesDir are backed up and restored under the same paths, and nowhere else. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WriterBackupAgentTest.ShadowFileBackupHelperBase.class)
public class WriterBackupAgentTest {

    /** The framework's file helper writes natively, which Robolectric lacks: each file as a 16-byte header and its bytes. */
    @Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
    public static class ShadowFileBackupHelperBase {
        @Implementation
        protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
                ParcelFileDescriptor newState, String[] files, String[] keys) {
            try {
                // Each entity is 16 zero bytes followed by the file contents, under the key the
                // helper was given, and the length in the header counts both parts.
                for (int i = 0; i < files.length; i++) {
                    byte[] bytes = Files.readAllBytes(new File(files[i]).toPath());
                    // copyOf pads the 16-byte zero array with zeros to the full length, so only
                    // the contents need copying in after it.
                    byte[] entity = Arrays.copyOf(new byte[16], 16 + bytes.length);
                    System.arraycopy(bytes, 0, entity, 16, bytes.length);
                    data.writeEntityHeader(keys[i], entity.length);
                    data.writeEntityData(entity, entity.length);
                }
            } catch (IOException e) {
                // A read failure ends the test with the IOException as its cause.
                throw new RuntimeException(e);
            }
        }
    }

    private static void write(File file, String text) throws IOException {
        // Creates missing parent folders, so nested paths like sub/deeper can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(UTF_8));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    private static ParcelFileDescriptor state(File dir) throws IOException {
        // Kept in cacheDir, outside filesDir, so the state file cannot appear among the backed-up
        // keys.
        return ParcelFileDescriptor.open(new File(dir, "backup.state"),
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }

    @Test
    public void documentsAreBackedUpAndRestoredUnderTheSamePaths() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        StringBuilder big = new StringBuilder();
        // 300 lines, each with a multi-byte dash and umlaut, make a file of several kilobytes of
        // non-ASCII UTF-8 that the restore must copy in full.
        for (int i = 0; i < 300; i++) {
            big.append("line ").append(i).append(" – ü\n");
        }
        write(new File(files, "a.md"), "alpha");
        write(new File(files, "sub/deeper/b.md"), big.toString());

        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        // A null old state is passed, as for a first backup.
        BackupAgentController.of(new WriterBackupAgent()).create().get().onBackup(null, out, state(cache));
        List<BackupDataEntity> entities = ((ShadowBackupDataOutput) Shadow.extract(out)).getEntities();
        List<String> keys = new ArrayList<>();
        for (BackupDataEntity entity : entities) {
            keys.add(entity.key());
        }
        // Sorted, so the order in which the agent writes entities plays no part in the check.
        keys.sort(null);
        // Each key is the prefix writer_files_: followed by the path below filesDir, with a
        // leading slash.
        assertEquals(Arrays.asList("writer_files_:/a.md", "writer_files_:/sub/deeper/b.md"), keys);

        new File(files, "a.md").delete();
        new File(files, "sub/deeper/b.md").delete();
        // The folders are removed too, so the restore has to recreate sub/deeper itself.
        new File(files, "sub/deeper").delete();
        new File(files, "sub").delete();
        BackupDataInputBuilder in = BackupDataInputBuilder.newBuilder();
        for (BackupDataEntity entity : entities) {
            in.addEntity(entity);
        }
        // 16 zero header bytes and four zero content bytes, in the same layout the shadow writes.
        byte[] escape = Arrays.copyOf(new byte[16], 20);
        // One key climbs above filesDir directly, the other through .. after a real folder;
        // neither may be written.
        in.addEntity(BackupDataEntity.create("writer_files_:../escape.md", escape));
        in.addEntity(BackupDataEntity.create("writer_files_:/sub/../../shared_prefs/x.xml", escape));
        // 1 is passed as the app version code, and the state file is reused from the backup.
        BackupAgentController.of(new WriterBackupAgent()).create().get().onRestore(in.build(), 1, state(cache));

        assertEquals("alpha", read(new File(files, "a.md")));
        assertEquals(big.toString(), read(new File(files, "sub/deeper/b.md")));
        assertFalse(new File(files.getParentFile(), "escape.md").exists());
        assertFalse(new File(files.getParentFile(), "shared_prefs/x.xml").exists());
    }
}
