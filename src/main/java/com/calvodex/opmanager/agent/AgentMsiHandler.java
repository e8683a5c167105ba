/*
 * Builds, checksums and checks the agent download package. An MSI and a server-info JSON written
 * as UTF-16LE are zipped into the download directory, and SHA-256 digests of the JSON and the zip
 * are stored in a shared static map. createAgentDownloadFile drives the build path: check the MSI
 * digest, write the JSON and record its digest, zip both, record the zip digest, then audit.
 * validateChecksumForFile and deployAgentPreValidation drive the check path. Two fair read-write
 * locks keep the recording of a JSON or zip digest (write lock) apart from comparisons against it
 * (read lock). The MSI, upgrader and installer digests come only from populateAgentChecksumFromDB,
 * which must run before those files can match a stored value.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.me.fileaccess.FileAccessAPI;
import com.adventnet.me.fileaccess.FileAccessUtil;
import com.adventnet.me.opmanager.server.audit.AuditUtil;
import com.adventnet.me.opmanager.server.util.OpManagerServerUtil;
import com.adventnet.me.opmanager.server.whitelist.handler.WhitelistHandler;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.NmsUtil;
import com.calvodex.opmanager.agent.logger.AgentLog;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Process-wide singleton reached through getInstance. The digest map is static, so every caller
 * sees the same recorded digests.
 */
public class AgentMsiHandler {
    /**
     * Volatile, so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile AgentMsiHandler msiHandler = null;
    /**
     * Guards the JSON file's digest. updateChecksumForFile takes the write side, and
     * validateChecksumForFile takes the read side across both hashing the file and reading the
     * stored value.
     */
    private ReadWriteLock agentJsonLock = new ReentrantReadWriteLock(true);
    /**
     * Same role as the JSON lock, but for the download zip at agent_DOWNLOAD_PATH.
     */
    private ReadWriteLock agentDldLock = new ReentrantReadWriteLock(true);
    /**
     * Maps a file name to its lowercase hex SHA-256. setAgentFileChecksum only writes the zip and
     * JSON keys, and populateAgentChecksumFromDB fills the other four.
     */
    private static ConcurrentHashMap agentChecksums = new ConcurrentHashMap();

    public static AgentMsiHandler getInstance() {
        if (msiHandler == null) {
            synchronized(AgentMsiHandler.class) {
                // The second null check inside the lock means two threads that both saw null still
                // create only one instance.
                msiHandler = msiHandler == null ? new AgentMsiHandler() : msiHandler;
            }
        }
        return msiHandler;
    }

    /**
     * Rebuilds the zip from scratch and writes one audit entry either way. It returns true only
     * when the MSI digest matches the stored one, the JSON is written and its digest recorded, and
     * the zip is written and its digest recorded. Any exception is logged and counts as failure.
     */
    public boolean createAgentDownloadFile() {
        boolean zipCreated = false;
        Properties auditProps = new Properties();
        auditProps.put("TIME", System.currentTimeMillis() + "");
        auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.agent.download.checksum") + "");
        auditProps.put("USERNAME", "System");
        try {
            auditProps.put("CLIENTADDRESS", NmsUtil.localHostName);
            File agentDldDir = new File(AgentConstants.AGENT_DLD_DIR);
            if (!agentDldDir.exists()) {
                agentDldDir.mkdirs();
            }
            final FileAccessAPI fileAccessAPI = FileAccessUtil.getFileAccessAPI();
            // The old zip is deleted first, so a failed rebuild leaves no zip at the download
            // path.
            if (fileAccessAPI.isFileExists(AgentConstants.agent_DOWNLOAD_PATH)) {
                fileAccessAPI.deleteFile(AgentConstants.agent_DOWNLOAD_PATH);
            }
            // Short-circuit order matters: the JSON is written only if the MSI matches its stored
            // digest, and the zip is built only if the JSON digest was recorded.
            if (this.validateChecksumForFile("OpManagerAgent.msi") && this.createServerInfoJsonFile()) {
                zipCreated = this.createAgentDldZip();
            }
        }
        catch (Exception e) {
            AgentLogger.printErr(AgentLog.CRITICAL, "Exception Occured while processing Agent Download Validation", e);
        }
        // Set to the result even on failure. A false here lets the next checkAndDownloadAgent
        // call, or a cache miss in getExactFileChecksum, try a rebuild again.
        AgentUpgradeHandler.isZipUpdated = zipCreated;
        if (zipCreated) {
            auditProps.put("LEVEL", 3);
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.file.creation.success"), AgentConstants.agent_DOWNLOAD));
            AgentLogger.printLog(AgentLog.CRITICAL, "Agent Download ZipFile created Successfully!!!!");
        }
        else {
            auditProps.put("LEVEL", 1);
            auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.checksum.valid.failure"), AgentConstants.agent_DOWNLOAD));
            AgentLogger.printLog(AgentLog.CRITICAL, "Failed to Create Agent Download ZipFile!!!!");
        }
        // Reached on both outcomes, including after an exception inside the try block.
        AuditUtil.getInstance().auditEntry(auditProps);
        return zipCreated;
    }

    /**
     * Writes a zip with exactly two entries, the MSI and the JSON, each named by its base file
     * name. The result is whether the finished zip's digest was recorded, so a zip that cannot be
     * hashed counts as a failure.
     */
    private boolean createAgentDldZip() {
        boolean zipCreated = true;
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        try {
            final File zipFileDir = new File(AgentConstants.AGENT_DLD_DIR);
            fos = new FileOutputStream(zipFileDir.getPath() + File.separator + AgentConstants.agent_DOWNLOAD);
            final ZipOutputStream zos = new ZipOutputStream(fos);
            int bytesIn = 0;
            final byte[] data = new byte[3072];
            final List<File> files = new ArrayList<File>();
            files.add(new File(AgentConstants.AGENT_MSI_PATH));
            files.add(new File(AgentConstants.AGENT_JSON_PATH));
            // fis and bis are reassigned for each file and closed at the end of each pass. The
            // finally block closes the last pair again in case the loop threw partway through a
            // file.
            for (final File file : files) {
                fis = new FileInputStream(file);
                bis = new BufferedInputStream(fis);
                zos.putNextEntry(new ZipEntry(file.getName()));
                // Copies in 3072-byte chunks. For example, a 10,000-byte file gives three full
                // reads, then a read of 784 bytes, then -1.
                while ((bytesIn = bis.read(data)) != -1) {
                    zos.write(data, 0, bytesIn);
                }
                zos.closeEntry();
                zos.flush();
                try {
                    if (bis != null) {
                        bis.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                }
                catch (final Exception ex) {
                    AgentLogger.printErr(AgentLog.DEBUG, "Ignore this error ", ex);
                }
            }
            // The zip stream is closed before hashing, so the central directory is already on disk
            // and the digest covers the complete archive.
            zos.close();
            zipCreated = this.updateChecksumForFile(AgentConstants.agent_DOWNLOAD);
        }
        catch (final Exception e) {
            AgentLogger.printErr(AgentLog.CRITICAL, "Error occured while creating Agent Download Zip File.", e);
            zipCreated = false;
        }
        finally {
            try {
                if (fos != null) {
                    // Also closes the file stream on the exception path, where zos was never
                    // closed.
                    fos.close();
                }
                if (bis != null) {
                    bis.close();
                }
                if (fis != null) {
                    fis.close();
                }
            }
            catch (final Exception ex2) {
                AgentLogger.printErr(AgentLog.DEBUG, "Ignore this error ", ex2);
            }
        }
        return zipCreated;
    }

    /**
     * Rewrites the server-info JSON from AgentUtil's server-info map and records its digest. It
     * returns false without writing when the path resolves outside server.home or when any step
     * throws.
     */
    private boolean createServerInfoJsonFile() {
        boolean result = false;
        OutputStreamWriter osw = null;
        FileOutputStream fos = null;
        try {
            final File agentJsonFile = new File(AgentConstants.AGENT_JSON_PATH);
            // Canonical paths resolve ".." segments and symbolic links before the prefix
            // comparison.
            if (!agentJsonFile.getCanonicalPath().startsWith(new File(System.getProperty("server.home")).getCanonicalPath())) {
                AgentLogger.printLog(AgentLog.CRITICAL, "Agent ServerInfo JsonFile creation Skipped, since filepath is invalid/outof scope");
                return false;
            }
            final FileAccessAPI fileAccessAPI = FileAccessUtil.getFileAccessAPI();
            if (fileAccessAPI.isFileExists(AgentConstants.AGENT_JSON_PATH)) {
                fileAccessAPI.deleteFile(AgentConstants.AGENT_JSON_PATH);
            }
            final Map jsonMap = AgentUtil.getInstance().getAgentServerInfo();
            fos = new FileOutputStream(agentJsonFile);
            final String charSet = "UTF-16LE";
            final Charset charset = Charset.forName(charSet);
            osw = new OutputStreamWriter(fos, charset);
            // Encoding and decoding with the same charset replaces any character UTF-16LE cannot
            // encode, such as an unpaired surrogate, before the text is written.
            final String jsonString = new String(AgentUtil.mapToJSON(jsonMap).getBytes(charSet), charSet);
            osw.write(jsonString);
            // The flush pushes the whole text to the file before updateChecksumForFile reads it
            // back, even though the writer is still open.
            osw.flush();
            result = this.updateChecksumForFile("OPMAgentServerInfo.json");
            // Returning inside the try still runs the finally block, which closes both streams.
            return result;
        }
        catch (final Exception e) {
            AgentLogger.printErr(AgentLog.CRITICAL, "Error occured while creating Agent ServerInfo JsonFile.", e);
        }
        finally {
            try {
                if (osw != null) {
                    osw.close();
                }
                if (fos != null) {
                    fos.close();
                }
            }
            catch (final Exception ex) {
                AgentLogger.printErr(AgentLog.DEBUG, "Ignore this error ", ex);
            }
        }
        return result;
    }

    /**
     * Returns the file's SHA-256 as 64 lowercase hex characters. It returns "" when the path is
     * not whitelisted or the file does not exist. Read or digest errors are logged and rethrown to
     * the caller.
     */
    private String getFileChecksum(final String fileName) throws Exception {
        FileInputStream fis = null;
        final StringBuilder checkSum = new StringBuilder();
        try {
            final MessageDigest sha256Digest = MessageDigest.getInstance("SHA-256");
            final File inputFile = new File(fileName);
            if (AgentUtil.getInstance().validateWhitelistedPath(inputFile)) {
                if (inputFile.exists()) {
                    fis = new FileInputStream(inputFile);
                    final byte[] byteArray = new byte[1024];
                    int bytesCount = 0;
                    while ((bytesCount = fis.read(byteArray)) != -1) {
                        sha256Digest.update(byteArray, 0, bytesCount);
                    }
                    byte[] bytes;
                    for (int length = (bytes = sha256Digest.digest()).length, i = 0; i < length; ++i) {
                        final byte b = bytes[i];
                        // Adding 256 to the unsigned byte gives a value from 256 to 511, whose hex
                        // form is three digits starting with 1. Dropping that digit leaves a
                        // zero-padded pair. For example, 0x0A becomes 266, "10a", then "0a", and
                        // 0xFF becomes 511, "1ff", then "ff".
                        checkSum.append(Integer.toString((b & 0xFF) + 256, 16).substring(1));
                    }
                }
            }
            else {
                AgentLogger.printLog(AgentLog.CRITICAL, "AgentMsiHandler :: getFileChecksum : " + fileName + " : Not whitelisted");
            }
        }
        catch (final Exception e) {
            OpManagerLogger.printErr(AgentLog.CRITICAL, "Exception in getFileChecksum() AgentMsiHandler Checksum Util " + e.getMessage(), e);
            e.printStackTrace();
            throw e;
        }
        finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            }
            catch (final Exception ex) {}
        }
        return checkSum.toString();
    }

    /**
     * Returns the first failing status, checked in this order: MSI and JSON present, their
     * digests, both installers present, then installer digests. It returns "ERROR_SUCCESS" when
     * every check passes.
     */
    public String deployAgentPreValidation() {
        String result = "ERROR_SUCCESS";
        try {
            if (!new File(AgentConstants.AGENT_MSI_PATH).exists()) {
                return "FAILED_FILE_NOT_FOUND";
            }
            if (!new File(AgentConstants.AGENT_JSON_PATH).exists()) {
                return "FAILED_FILE_NOT_FOUND";
            }
            if (!this.validateChecksumForFile("OpManagerAgent.msi") || !this.validateChecksumForFile("OPMAgentServerInfo.json")) {
                return "FAILED_CHECKSUM";
            }
            if (!new File(AgentConstants.AGENT_INSTALLER_PATH).exists() || !new File(AgentConstants.AGENT_INSTALLER_SVC_PATH).exists()) {
                return "FAILED_INSTALLER_DISABLED";
            }
            if (!this.validateChecksumForFile("OPMAgentInstaller.exe") || !this.validateChecksumForFile("OPMAgentInstallerSvc.exe")) {
                return "FAILED_CHECKSUM";
            }
        }
        catch (final Exception unkn) {
            result = "FAILED_UNKNOWN";
            AgentLogger.printErr(AgentLog.CRITICAL, "Exception occured on validation during deploy Agent", unkn);
        }
        return result;
    }

    /**
     * Hashes the named file at its fixed path and compares the result with the stored digest.
     * Names outside the six handled here return false, and exceptions are logged and also give
     * false.
     */
    public boolean validateChecksumForFile(final String fileName) {
        boolean passed = false;
        Lock readLock = null;
        try {
            // The read lock is held across both the file hash and the map lookup, so a concurrent
            // update cannot change the file and its stored digest between the two.
            if (fileName.equals("OPMAgentServerInfo.json")) {
                readLock = this.agentJsonLock.readLock();
                readLock.lock();
                passed = this.getFileChecksum(AgentConstants.AGENT_JSON_PATH).equals(this.getExactFileChecksum("OPMAgentServerInfo.json"));
            }
            else if (fileName.equals(AgentConstants.agent_DOWNLOAD)) {
                // Fetched before the read lock: a checksum not cached yet rebuilds the zip, which takes the write lock
                final String exactChecksum = this.getExactFileChecksum(AgentConstants.agent_DOWNLOAD);
                readLock = this.agentDldLock.readLock();
                readLock.lock();
                passed = this.getFileChecksum(AgentConstants.agent_DOWNLOAD_PATH).equals(exactChecksum);
            }
            else if (fileName.equals("OpManagerAgent.msi")) {
                // The MSI, installer and upgrader branches take no lock. Their stored digests come
                // from the database-loaded entries, which setAgentFileChecksum never overwrites.
                passed = this.getFileChecksum(AgentConstants.AGENT_MSI_PATH).equals(this.getExactFileChecksum("OpManagerAgent.msi"));
            }
            else if (fileName.equals("OPMAgentInstaller.exe")) {
                passed = this.getFileChecksum(AgentConstants.AGENT_INSTALLER_PATH).equals(this.getExactFileChecksum("OPMAgentInstaller.exe"));
            }
            else if (fileName.equals("OPMAgentInstallerSvc.exe")) {
                passed = this.getFileChecksum(AgentConstants.AGENT_INSTALLER_SVC_PATH).equals(this.getExactFileChecksum("OPMAgentInstallerSvc.exe"));
            }
            else if (fileName.equals("OpManagerAgentUpgrade.exe")) {
                passed = this.getFileChecksum(AgentConstants.AGENT_UPGRADER_PATH).equals(this.getExactFileChecksum("OpManagerAgentUpgrade.exe"));
            }
        }
        catch (final Exception ex) {
            AgentLogger.printErr(AgentLog.CRITICAL, "Error occured while validating checksum for Agent file" + fileName, ex);
        }
        finally {
            // readLock is set only in the JSON and zip branches, so it is unlocked exactly once
            // and only when it was taken.
            if (readLock != null) {
                readLock.unlock();
            }
        }
        if (!passed) {
            AgentLogger.printLog(AgentLog.CRITICAL, "Agent File Operation :: Checksum Validation failed for file " + fileName);
        }
        return passed;
    }

    /**
     * Records a fresh digest for the JSON or the zip while holding that file's write lock, so
     * validators wait until both the file and the map agree. An empty digest leaves the map
     * unchanged and returns false.
     */
    private boolean updateChecksumForFile(final String fileName) {
        boolean uptResult = false;
        Lock writeLock = null;
        try {
            String SHA256FromFile = "";
            if (fileName.equals("OPMAgentServerInfo.json")) {
                writeLock = this.agentJsonLock.writeLock();
                writeLock.lock();
                SHA256FromFile = this.getFileChecksum(AgentConstants.AGENT_JSON_PATH);
            }
            else if (fileName.equals(AgentConstants.agent_DOWNLOAD)) {
                writeLock = this.agentDldLock.writeLock();
                writeLock.lock();
                SHA256FromFile = this.getFileChecksum(AgentConstants.agent_DOWNLOAD_PATH);
            }
            if (!SHA256FromFile.equals("")) {
                this.setAgentFileChecksum(fileName, SHA256FromFile);
                uptResult = true;
            }
        }
        catch (final Exception ex) {
            AgentLogger.printErr(AgentLog.CRITICAL, "Error occured on updating checksum for Agent file" + fileName, ex);
        }
        finally {
            writeLock.unlock();
        }
        return uptResult;
    }

    /**
     * Rebuilds the zip first if isZipUpdated is false, then reports whether the zip on disk
     * matches its stored digest. If the rebuild fails, it returns false without validating.
     */
    public boolean checkAndDownloadAgent() {
        boolean dldZipCreated = true;
        boolean dldValidation = false;
        try {
            if (!AgentUpgradeHandler.isZipUpdated) {
                dldZipCreated = this.createAgentDownloadFile();
            }
            if (dldZipCreated) {
                dldValidation = this.validateChecksumForFile(AgentConstants.agent_DOWNLOAD);
            }
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
        return dldValidation;
    }

    /**
     * Stores the given file's digest for agentKey in AgentRequestHandler. An empty digest, from a
     * file that is missing or not whitelisted, is only logged, and nothing is stored.
     */
    public void addQueryconfChecksum(final String fileName, final String agentKey) {
        try {
            if (fileName != null && !fileName.equals("")) {
                final String checksum = this.getFileChecksum(fileName);
                if (checksum != null && !"".equals(checksum)) {
                    AgentRequestHandler.getInstance().setQueryconfChecksum(agentKey, checksum);
                }
                else {
                    AgentLogger.printLog(AgentLog.CRITICAL, "Ignoring the getQueryconfChecksum method as the file " + fileName + " is out of scope ");
                }
            }
            else {
                AgentLogger.printLog(AgentLog.CRITICAL, "The fileName inside addQueryconfChecksum is null and hence failed to generate checksum");
            }
        }
        catch (final Exception e) {
            AgentLogger.printErr(AgentLog.CRITICAL, " Error occured on adding checksum entry for queryconf file download request for the agent " + agentKey, e);
        }
    }

    /**
     * Loads the four fixed-file digests from the whitelist store. Exceptions are printed and
     * swallowed, and any entries put before the failure stay in the map.
     */
    public void populateAgentChecksumFromDB() throws Exception {
        try {
            final WhitelistHandler whitelistHandler = WhitelistHandler.getInstance();
            // A checksum not found is kept as "", which reads as one not loaded, so it does not stop the others from loading
            AgentMsiHandler.agentChecksums.put("OpManagerAgent.msi", Objects.toString(whitelistHandler.getFileChecksumFromDB("", "OpManagerAgent.msi"), ""));
            AgentMsiHandler.agentChecksums.put("OpManagerAgentUpgrade.exe", Objects.toString(whitelistHandler.getFileChecksumFromDB("", "OpManagerAgentUpgrade.exe"), ""));
            AgentMsiHandler.agentChecksums.put("OPMAgentInstaller.exe", Objects.toString(whitelistHandler.getFileChecksumFromDB("/bin", "OPMAgentInstaller.exe"), ""));
            AgentMsiHandler.agentChecksums.put("OPMAgentInstallerSvc.exe", Objects.toString(whitelistHandler.getFileChecksumFromDB("/bin", "OPMAgentInstallerSvc.exe"), ""));
        }
        catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored digest, or "" when there is none. For the zip name only, a miss triggers
     * a rebuild unless isZipUpdated is already true, and the map is then read again.
     */
    public String getExactFileChecksum(final String fileName) {
        String checksum = "";
        if (AgentMsiHandler.agentChecksums.containsKey(fileName)) {
            checksum = (String)AgentMsiHandler.agentChecksums.get(fileName);
        }
        else if (fileName.equals(AgentConstants.agent_DOWNLOAD)) {
            AgentLogger.printLog(AgentLog.INFO, "AgentMSIHandler :: Checksum not found in cache for file " + fileName + " ,hence going to regenerate the file again.");
            // A successful rebuild records the new zip digest through updateChecksumForFile, so
            // the second containsKey check normally finds it.
            if (!AgentUpgradeHandler.isZipUpdated && this.createAgentDownloadFile() && AgentMsiHandler.agentChecksums.containsKey(fileName)) {
                checksum = (String)AgentMsiHandler.agentChecksums.get(fileName);
            }
        }
        return checksum;
    }

    /**
     * Only the zip and JSON keys can be written here; any other name is ignored. This keeps the
     * database-loaded digests fixed.
     */
    public void setAgentFileChecksum(final String fileName, final String checksum) {
        if (fileName.equals(AgentConstants.agent_DOWNLOAD) || fileName.equals("OPMAgentServerInfo.json")) {
            AgentMsiHandler.agentChecksums.put(fileName, checksum);
        }
    }

    /**
     * Renames the download zip, but only on a probe and with a non-empty name. At startup it just
     * repoints the constants. Later calls copy a verified old zip, or rebuild a missing one, under
     * the new name and audit the change.
     */
    public void setZipFileName(final String newName, final boolean isStartup) {
        try {
            if (NmsUtil.isProbe && newName != null && !newName.equals("")) {
                // For example, newName "east" gives OpManagerAgent_east.zip inside AGENT_DLD_DIR.
                final String newFile = "OpManagerAgent_" + newName + ".zip";
                final String newFilePath = AgentConstants.AGENT_DLD_DIR + File.separator + newFile;
                if (isStartup) {
                    AgentConstants.agent_DOWNLOAD = newFile;
                    AgentConstants.agent_DOWNLOAD_PATH = newFilePath;
                }
                else {
                    boolean isUpdated = true;
                    final String oldZipName = AgentConstants.agent_DOWNLOAD;
                    final File oldFile = new File(AgentConstants.agent_DOWNLOAD_PATH);
                    if (oldFile.exists()) {
                        // The copy goes ahead only after the old zip matches its digest, because
                        // the new name inherits that digest without rehashing.
                        if (this.validateChecksumForFile(AgentConstants.agent_DOWNLOAD)) {
                            Files.copy(oldFile.toPath(), new File(newFilePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
                            AgentConstants.agent_DOWNLOAD = newFile;
                            AgentConstants.agent_DOWNLOAD_PATH = newFilePath;
                            // The constants already hold the new name here, so the digest removed
                            // under the old name is stored under the new one.
                            this.setAgentFileChecksum(AgentConstants.agent_DOWNLOAD, (String)AgentMsiHandler.agentChecksums.remove(oldZipName));
                            oldFile.delete();
                        }
                        else {
                            isUpdated = false;
                            AgentLogger.printLog(AgentLog.INFO, "Agent file " + oldZipName + "'s checksum validation failed, So unable to peform zip renaming operation!!!");
                        }
                    }
                    else {
                        // The constants are repointed before the rebuild so that
                        // createAgentDownloadFile writes and records the zip under the new name.
                        AgentConstants.agent_DOWNLOAD = newFile;
                        AgentConstants.agent_DOWNLOAD_PATH = newFilePath;
                        // When isZipUpdated is true but the file is missing, no rebuild is tried
                        // and no rename audit is written.
                        if (!AgentUpgradeHandler.isZipUpdated) {
                            isUpdated = this.createAgentDownloadFile();
                        }
                        else {
                            isUpdated = false;
                            AgentLogger.printLog(AgentLog.INFO, "Agent file " + oldZipName + " is Missing, So unable to peform zip renaming operation!!!");
                        }
                    }
                    // The rebuild path has already written its own audit entry inside
                    // createAgentDownloadFile, so a successful rebuild yields two entries.
                    if (isUpdated) {
                        final Properties auditProps = new Properties();
                        auditProps.put("OPERATIONID", OpManagerServerUtil.auditOperations.get("webclient.audit.agent.download.checksum") + "");
                        auditProps.put("TIME", System.currentTimeMillis() + "");
                        auditProps.put("DESCRIPTION", MessageFormat.format(NmsUtil.GetString("webclient.audit.agent.file.rename.success"), oldZipName, AgentConstants.agent_DOWNLOAD));
                        auditProps.put("MOID", "-1");
                        auditProps.put("LEVEL", 3);
                        auditProps.put("USERNAME", "System");
                        auditProps.put("CLIENTADDRESS", NmsUtil.localHostName);
                        AuditUtil.getInstance().auditEntry(auditProps);
                    }
                }
            }
        }
        catch (final Exception e) {
            // Exceptions are printed and swallowed. In the copy branch, the constants change only
            // after Files.copy succeeds.
            e.printStackTrace();
        }
    }
}
