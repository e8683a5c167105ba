/* Stand-in for the host toolkit's zip archiver, on zip4j: lists entries, tells whether an archive is encrypted and
 * whether a password opens it, and extracts it. Temporary work is done under its base directory. */
package com.zoho.toolkit.commons.archive;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

public class ZipArchiver {

	private final Path baseDir;

	ZipArchiver(Path baseDir) {
		this.baseDir = baseDir;
	}

	public boolean isEncrypted(Path archive) throws IOException {
		try (ZipFile zipFile = new ZipFile(archive.toFile())) {
			return zipFile.isEncrypted();
		}
	}

	/** Whether the password opens the archive: its smallest encrypted entry is extracted with it into a temporary
	 * directory under the base directory (which checks the password and the entry's checksum). An archive with no
	 * encrypted entry opens with any password. */
	public boolean isPasswordCorrect(Path archive, char[] password) throws IOException {
		try (ZipFile zipFile = new ZipFile(archive.toFile(), password)) {
			FileHeader probe = null;
			for (FileHeader header : zipFile.getFileHeaders()) {
				if (header.isEncrypted() && !header.isDirectory() && (probe == null || header.getUncompressedSize() < probe.getUncompressedSize())) {
					probe = header;
				}
			}
			if (probe == null) {
				return true;
			}
			Files.createDirectories(baseDir);
			Path tempDir = Files.createTempDirectory(baseDir, "passwordcheck");
			try {
				zipFile.extractFile(probe, tempDir.toString());
				return true;
			} catch (ZipException e) {
				return false;
			} finally {
				delete(tempDir);
			}
		}
	}

	public List<Entry> getArchiveEntries(Path archive) throws IOException {
		ArrayList<Entry> entries = new ArrayList<>();
		try (ZipFile zipFile = new ZipFile(archive.toFile())) {
			for (FileHeader header : zipFile.getFileHeaders()) {
				entries.add(new Entry(header.getFileName(), header.isEncrypted()));
			}
		}
		return entries;
	}

	/** Extracts every entry of the archive into the destination directory with the password. */
	public void extract(ZipExtract extract) throws IOException {
		char[] password = (extract.getPassword() == null) ? null : extract.getPassword().toCharArray();
		Files.createDirectories(extract.getDestination());
		try (ZipFile zipFile = new ZipFile(extract.getArchiveFile().toFile(), password)) {
			zipFile.extractAll(extract.getDestination().toString());
		}
	}

	private static void delete(Path dir) {
		try (Stream<Path> paths = Files.walk(dir)) {
			paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		} catch (IOException e) {
			dir.toFile().deleteOnExit();
		}
	}
}
