package com.elbeto.befly_c.protocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a zip file, folders included, into a folder.
 */
public class XZip {

	/**
	 * @param zipFile   the zip to unpack
	 * @param folder    the folder it is unpacked into, created when missing
	 * @param deleteZip whether the zip is deleted once it has been unpacked
	 */
	public static void unzip(File zipFile, File folder, boolean deleteZip) throws IOException {
		byte[] buffer = new byte[65536];
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File target = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					int read;
					while ((read = zis.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			zis.close();
		}
		if (deleteZip) {
			zipFile.delete();
		}
	}
}
