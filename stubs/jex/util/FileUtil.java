// Stand-in for the JEX framework class FileUtil.
package jex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtil {

	/**
	 * the files in dir whose names end with one of endings (all files when none is given); null when dir is missing
	 */
	public static File[] getFiles(File dir, boolean recursive, String... endings) {
		if (dir == null || !dir.isDirectory()) {
			return null;
		}
		List<File> result = new ArrayList<File>();
		collect(dir, recursive, endings, result);
		return result.toArray(new File[result.size()]);
	}

	private static void collect(File dir, boolean recursive, String[] endings, List<File> result) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				if (recursive) {
					collect(file, recursive, endings, result);
				}
			} else if (endings == null || endings.length == 0 || endsWith(file.getName(), endings)) {
				result.add(file);
			}
		}
	}

	private static boolean endsWith(String name, String[] endings) {
		for (String ending : endings) {
			if (name.toLowerCase().endsWith(ending.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	public static boolean delete(File file) {
		if (file == null || !file.exists()) {
			return false;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}

	public static void move(File from, File to) throws IOException {
		Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static File makeZipFile(File zip, File[] files) throws IOException {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (File file : files) {
				out.putNextEntry(new ZipEntry(file.getName()));
				try (InputStream in = new FileInputStream(file)) {
					JexUtil.copyStream(in, out, (int) file.length());
				}
				out.closeEntry();
			}
		}
		return zip;
	}
}
