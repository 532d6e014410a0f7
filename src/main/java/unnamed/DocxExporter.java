/*
 * Builds a .docx file by copying every entry of a bundled template archive into a new temporary
 * zip under the cache's export folder, then adding the given markup as word/document.xml.
 * clearExportCache wipes that folder. Any failure while creating the file yields null instead of a
 * file.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.ia.iawriter.application.WriterApplication;

public class DocxExporter {
	public static void clearExportCache() {
		deleteRecursively(new File(WriterApplication.getContext().getCacheDir(), "export"));
	}

	/**
	 * Children are deleted first because File.delete does not remove a directory that still has
	 * entries.
	 */
	private static void deleteRecursively(File file) {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				deleteRecursively(child);
			}
		}

		file.delete();
	}

	public File createDocx(WriterApplication application, String mainDocument, String filename) {
		try {
			InputStream emptyDocxStream = application.getAssets().open("word.zip");
			File docxOutput = new File(application.getCacheDir(), "export");
			docxOutput.mkdirs();
			// createTempFile rejects prefixes shorter than three characters, so the name is
			// right-padded with spaces; e.g. "ab" becomes "ab ".
			File tmpFile = File.createTempFile(String.format("%-3s", filename), ".docx", docxOutput);
			OutputStream dest = new FileOutputStream(tmpFile);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
					emptyDocxStream));
			ZipOutputStream zos = new ZipOutputStream(
					new BufferedOutputStream(dest));

			// copy all the provided files
			ZipEntry ze;

			while ((ze = zis.getNextEntry()) != null) {
				// A fresh entry that carries only the name lets the output stream compute the size
				// and checksum itself, instead of reusing the template's compressed values.
				ZipEntry tmp = new ZipEntry(ze.getName());
				zos.putNextEntry(tmp);
				/* read and write until last byte is encountered */
				int size;
				byte[] buffer = new byte[1024];
				while ((size = zis.read(buffer)) != -1) {
					zos.write(buffer, 0, size);
				}
				zos.closeEntry();
			}

			// also add the document.xml
			ZipEntry documentEntry = new ZipEntry("word/document.xml");
			zos.putNextEntry(documentEntry);
			zos.write(mainDocument.getBytes());
			zos.closeEntry();
			zis.close();
			zos.close();
			emptyDocxStream.close();
			dest.close();
			return tmpFile;
		} catch (Exception e) {
			return null;
		}
	}
}
