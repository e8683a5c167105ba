/* Stand-in for the host toolkit's archive entry: the name of one entry of a zip archive and whether it is encrypted. */
package com.zoho.toolkit.commons.archive;

public record Entry(String entryName, boolean isEncrypted) {
}
