/* Stand-in for the host toolkit's zip extraction request: which archive, where to, with which password. */
package com.zoho.toolkit.commons.archive;

import java.nio.file.Path;

public class ZipExtract {

	private final Path archiveFile;
	private final Path destination;
	private final String password;

	private ZipExtract(Builder builder) {
		this.archiveFile = builder.archiveFile;
		this.destination = builder.destination;
		this.password = builder.password;
	}

	Path getArchiveFile() {
		return archiveFile;
	}

	Path getDestination() {
		return destination;
	}

	String getPassword() {
		return password;
	}

	public static class Builder {

		private Path archiveFile;
		private Path destination;
		private String password;

		Builder() {
		}

		public Builder archiveFile(Path archive) {
			this.archiveFile = archive;
			return this;
		}

		public Builder destination(Path destinationDir) {
			this.destination = destinationDir;
			return this;
		}

		public Builder password(String password) {
			this.password = password;
			return this;
		}

		public ZipExtract build() {
			if (archiveFile == null || destination == null) {
				throw new IllegalStateException("archive file and destination are required");
			}
			return new ZipExtract(this);
		}
	}
}
