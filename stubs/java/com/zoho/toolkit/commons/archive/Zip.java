/* Stand-in for the host toolkit's zip entry point (password-protected zips, on zip4j): the archiver and the builder
 * of extraction requests. */
package com.zoho.toolkit.commons.archive;

import java.io.UncheckedIOException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class Zip {

	/** An archiver doing its temporary work under baseDir (created when missing). */
	public static ZipArchiver archiverBaseDir(Path baseDir) {
		try {
			Files.createDirectories(baseDir);
		} catch (IOException e) {
			throw new UncheckedIOException("Unable to create the archiver base directory " + baseDir, e);
		}
		return new ZipArchiver(baseDir);
	}

	public static ZipExtract.Builder extractBuilder() {
		return new ZipExtract.Builder();
	}
}
