/*
 * Runs the server-side pipeline for agent data files on disk: it makes sure the received and
 * extracted folders exist, requeues files left from an earlier run, and reports throughput every
 * half hour. processLeftOverFiles starts a thread that queues extracted text files. It then moves
 * leftover zips from the extracted folder into received or the huge-dump path, optionally starts a
 * thread for the huge-dump folder, and queues every entry of received for extraction. The six
 * volatile counters are shared with the queueing code. ProcessRateFinder reads them, writes a
 * report, and subtracts what it reported.
 */
package com.calvodex.opmanager.agent;

import com.adventnet.me.itom.framework.concurrent.ITOMThread;
import com.adventnet.me.opmanager.server.api.APIUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.opmanager.agent.logger.AgentLog;
import com.calvodex.opmanager.agent.logger.AgentLogger;
import com.calvodex.opmanager.agent.utils.AgentDetailsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AgentDataProcessor {

	private static AgentDataProcessor processor = null;

	/**
	 * Zip extraction totals since the last report: files queued, extracted and failed. Pending
	 * work is queued minus the other two.
	 */
	public volatile static int filesInQueue_zip = 0;
	public volatile static int processedFileCount_zip = 0;
	public volatile static int processingFailedCount_zip = 0;

	/**
	 * The same totals for extracted text files.
	 */
	public volatile static int filesInQueue_txt = 0;
	public volatile static int processedFileCount_txt = 0;
	public volatile static int processingFailedCount_txt = 0;

	/**
	 * When true and AGENT_ZIPDUMP_PATH exists, leftover zips are moved there instead of into
	 * received, and a separate thread queues that folder with the huge flag set.
	 */
	public static boolean isHugeDataProcessorEnabled = false;

	/**
	 * The method is already synchronized, so the inner block takes a lock it already holds. The
	 * single instance creates the folders and starts the rate reporter thread once.
	 */
	public static synchronized AgentDataProcessor getInstance() {

		if (processor == null) {

			synchronized (AgentDataProcessor.class) {
				processor = (processor == null) ? new AgentDataProcessor() : processor;
			}
		}
		return processor;
	}

	private AgentDataProcessor() {

		// The folders are created first so that the reporter and later file moves find them.
		createDataProcessingDirectories();
		final ITOMThread rateThd = new ITOMThread(new ProcessRateFinder(), "AGENT_DATARATE_REPORTER");
		rateThd.start();
	}

	private void createDataProcessingDirectories() {

		try {
			// The received folder holds zips waiting for extraction, and extracted/data holds text
			// files waiting to be processed.
			String srcFile = PureUtils.rootDir + "agent" + File.separator + "data" + File.separator + "received";
			File inputFile = new File(srcFile);
			if (!inputFile.exists()) {
				inputFile.mkdirs();
			}

			String destFile = PureUtils.rootDir + "agent" + File.separator + "data" + File.separator + "extracted" + File.separator + "data";
			File outputFile = new File(destFile);
			if (!outputFile.exists()) {
				outputFile.mkdirs();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void processLeftOverFiles() {

		try {
			// The text thread runs concurrently. The zip moves finish on this thread before
			// received is scanned, so zips moved back from extracted are queued in this same pass.
			processLeftOverTxtFiles();
			processLeftOverZipFiles();
			final File receivedDir = new File(PureUtils.rootDir + "agent" + File.separator + "data" + File.separator + "received");
			if (!receivedDir.exists()) {
				AgentLogger.printLog(AgentLog.CRITICAL, "[processLeftOverFiles]:: Agent received directory does not exists., hence skipping zip file Process!!!");
				createDataProcessingDirectories();
				return;
			}
			File[] fileListExt = receivedDir.listFiles();
			// Each entry is queued with the huge flag false. A failure on one file is printed and
			// the loop moves on to the next.
			if (fileListExt.length > 0) {
				File file = null;
				AgentDetailsUtil agentUtil = AgentDetailsUtil.getInstance();
				for (int j = 0; j < fileListExt.length; j++) {
					try {
						file = fileListExt[j];
						OpManagerLogger.printLog(AgentLog.DEBUG, "[processLeftOverFiles]::File - " + file.getName() + " is added");
						agentUtil.addZipFilesInThreadQueue(file.getCanonicalPath(), false);
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}
				}//end of forloop
			}//end of fileListExt.length > 0
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void processLeftOverTxtFiles() {

		try {
			ITOMThread threadTxt = new ITOMThread("AGENT_LEFTOVER_TXTFILE_PROCESSOR") {

				public void run() {

					Thread.currentThread().setName("AGENT_LEFTOVER_TXTFILE_PROCESSOR :: " + new Date());
					final File extractedDataDir = new File(PureUtils.rootDir + "agent" + File.separator + "data" + File.separator + "extracted" + File.separator + "data");
					// A missing folder is created and the pass ends, since a new folder has
					// nothing to requeue.
					if (!extractedDataDir.exists()) {
						extractedDataDir.mkdirs();
						AgentLogger.printLog(AgentLog.CRITICAL, "[processLeftOverTxtFiles]:: Extracted-Data folder does not exists., hence skipping Txt file Process!!!");
						return;
					}
					File[] fileList = extractedDataDir.listFiles();
					if (fileList.length > 0) {
						File file = null;
						AgentDetailsUtil agentUtil = AgentDetailsUtil.getInstance();
						for (int j = 0; j < fileList.length; j++) {
							try {
								file = fileList[j];
								OpManagerLogger.printLog(AgentLog.CRITICAL, "[processLeftOverTxtFiles]:: Txt File - " + file.getName() + " is added");
								agentUtil.addTxtFilesInThreadQueue(file.getCanonicalPath(), false);
							}
							catch (Exception fx) {
								fx.printStackTrace();
							}
						}
					}
					else {
						AgentLogger.printLog(AgentLog.CRITICAL, "[processLeftOverTxtFiles]:: Extracted-Data folder Empty., hence skipping Txt file Process!!!");
					}
				}
			};
			threadTxt.start();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void processLeftOverZipFiles() {

		try {
			String outputDirName = null;
			File extractDir = new File(PureUtils.rootDir + "agent" + File.separator + "data" + File.separator + "extracted");
			// Moved zips go to the huge-dump folder only when the flag is on and that folder
			// already exists; otherwise they go to received.
			if (isHugeDataProcessorEnabled && new File(AgentConstants.AGENT_ZIPDUMP_PATH).exists()) {
				outputDirName = AgentConstants.AGENT_ZIPDUMP_PATH;
			}
			else {
				outputDirName = PureUtils.rootDir + "agent" + File.separator + "data" + File.separator + "received";
			}

			if (extractDir.exists()) {
				File file = null;
				File[] fileListExt = extractDir.listFiles();
				// More than one entry is needed because the extracted folder also holds the data
				// subfolder. If that is the only entry, there is nothing to move.
				if (fileListExt.length > 1) {
					for (int j = 0; j < fileListExt.length; j++) {
						try {
							file = fileListExt[j];
							String fileToLoad = file.getName();
							OpManagerLogger.printLog(AgentLog.DEBUG, "[processLeftOverZipFiles]:: agentzip Extraction file movement process " + fileToLoad + " is added");
							if (!fileToLoad.equals("data")) {
								if (fileToLoad.endsWith(".zip")) {
									// The agent key is the second underscore-separated part of the
									// name, so "a_1234_b.zip" gives "1234". Only zips with a
									// numeric key are moved, and any other entry except data is
									// deleted.
									String agentKey = fileToLoad.split("_")[1];
									if (agentKey != null && APIUtil.getInstance().isNumber(agentKey)) {
										String outputFileName = outputDirName + File.separator + fileToLoad;
										// A zip whose rename fails stays in extracted and is seen
										// again on the next pass.
										file.renameTo(new File(outputFileName));
									}
									else {
										AgentLogger.printLog(AgentLog.CRITICAL, "[processLeftOverZipFiles]:: unknown file found " + fileToLoad + " and hence skipping file Process!!!");
										file.delete();
									}
								}
								else {
									AgentLogger.printLog(AgentLog.CRITICAL, "[processLeftOverZipFiles]:: unknown file found " + fileToLoad + " and hence skipping file Process!!!");
									file.delete();
								}
							}
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
					}//end of forloop
				}//end of fileListExt.length > 1
			}
			else {
				extractDir.mkdirs();
				AgentLogger.printLog(AgentLog.CRITICAL, "[processLeftOverZipFiles]:: Extracted folder does not exists., hence skipping file Movement Process!!!");
			}

			if (isHugeDataProcessorEnabled) {
				ITOMThread threadZip = new ITOMThread("AGENT_LEFTOVER_ZIPFILE_PROCESSOR") {

					public void run() {

						Thread.currentThread().setName("AGENT_LEFTOVER_ZIPFILE_PROCESSOR :: " + new Date());
						final File hugeDumpDir = new File(AgentConstants.AGENT_ZIPDUMP_PATH);
						// Without the huge-dump folder there is nothing to requeue, so the thread
						// ends quietly.
						if (!hugeDumpDir.exists()) {
							AgentLogger.printLog(AgentLog.CRITICAL, "[processLeftOverZipFilesHuge]:: HugeDump Directory does not exists., hence skipping zip file Process!!!");
							return;
						}
						File file = null;
						File[] fileListExt = hugeDumpDir.listFiles();
						if (fileListExt.length > 0) {
							AgentDetailsUtil agentUtil = AgentDetailsUtil.getInstance();
							for (int j = 0; j < fileListExt.length; j++) {
								try {
									file = fileListExt[j];
									OpManagerLogger.printLog(AgentLog.DEBUG, "[processLeftOverZipFilesHuge]::File - " + file.getName() + " is added");
									agentUtil.addZipFilesInThreadQueue(file.getCanonicalPath(), true);
								}
								catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							// Both clear calls run only after every file in the huge-dump folder
							// has been queued. An empty folder is removed instead.
							agentUtil.clearFileDumperThdsZipHuge();
							agentUtil.clearFileDumperThdsTxtHuge();
						}
						else {
							hugeDumpDir.delete();
						}
					}
				};
				threadZip.start();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only logs; the rate reporter thread keeps running.
	 */
	public void shutdown() {

		try {
			OpManagerLogger.printLog(AgentLog.DEBUG, "AgentDataProcessor shutdown");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs forever on its own thread, waking every 30 minutes. An interrupted sleep is logged and
	 * the report is simply written early.
	 */
	static class ProcessRateFinder implements Runnable {

		public void run() {

			File file = new File(PureUtils.rootDir + "agent" + File.separator + "DataFileProcessingRate_0.txt");
			while (true) {
				try {
					Thread.sleep(30 * 60 * 1000L);
				}
				catch (Exception e) {
					OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error", e);
				}
				FileOutputStream fos = null;
				try {
					AgentDetailsUtil.getInstance().printAgentVsThreadMap();
					// Rotate the rate file once it grows past 10 MB
					if (file.exists() && file.length() > 10 * 1024 * 1024) {
						AgentLogger.printLog(AgentLog.CRITICAL, "DataFileProcessing :: DataRate file size greater than 10 MB, since rotating the file.");
						// One backup is kept: an old _1 file is deleted before the current file
						// takes its name, and the append below then starts a fresh _0.
						File fileTemp = new File(PureUtils.rootDir + "agent" + File.separator + "DataFileProcessingRate_1.txt");
						if (fileTemp.exists()) {
							fileTemp.delete();
						}
						file.renameTo(fileTemp);
					}
					fos = new FileOutputStream(file, true);
					fos.write(("\n------------------- Date&Time:: " + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()) + " ----------------------------------------------------------------\n").getBytes());

					// The counters are read once, so the report and the subtraction below use the
					// same values even if other threads update them meanwhile.
					int processedZip = AgentDataProcessor.processedFileCount_zip, failedZip = AgentDataProcessor.processingFailedCount_zip;
					int processedTxt = AgentDataProcessor.processedFileCount_txt, failedTxt = AgentDataProcessor.processingFailedCount_txt;
					// For example, 50 queued, 30 extracted and 5 failed gives 15 pending.
					int PendingZipFilesInQueue = AgentDataProcessor.filesInQueue_zip - processedZip - failedZip;
					int PendingTxtFilesInQueue = AgentDataProcessor.filesInQueue_txt - processedTxt - failedTxt;
					fos.write(("TotalZipFilesInQueue::" + AgentDataProcessor.filesInQueue_zip + "  ExtractionProcessed::" + AgentDataProcessor.processedFileCount_zip + "  PendingZipFilesInQueue::"
							+ PendingZipFilesInQueue + "  ExtractionFailedCount::" + AgentDataProcessor.processingFailedCount_zip + "\nTotalTxtFilesInQueue::" + AgentDataProcessor.filesInQueue_txt + "  TxtFilesProcessed::" + AgentDataProcessor.processedFileCount_txt  
							+ "  PendingTxtFilesInQueue::" + PendingTxtFilesInQueue + "  Txtsuccesscount::" + AgentDataProcessor.processedFileCount_txt + "  Txtfailedcount::" + AgentDataProcessor.processingFailedCount_txt).getBytes());

					// The stream is closed before the counters change, so a failed write skips the
					// subtraction and those counts carry into the next report.
					fos.close();
					// Take off only what was reported, so files counted meanwhile stay counted
					AgentDataProcessor.filesInQueue_zip = Math.max(AgentDataProcessor.filesInQueue_zip - processedZip - failedZip, 0);
					// Continuing the example with no new files meanwhile, queued drops to 15 and
					// both counts drop to 0, so the next report starts from the pending work. The
					// max keeps the queued total from going below zero.
					AgentDataProcessor.processedFileCount_zip -= processedZip;
					AgentDataProcessor.processingFailedCount_zip -= failedZip;
					
					AgentDataProcessor.filesInQueue_txt = Math.max(AgentDataProcessor.filesInQueue_txt - processedTxt - failedTxt, 0);
					AgentDataProcessor.processedFileCount_txt -= processedTxt;
					AgentDataProcessor.processingFailedCount_txt -= failedTxt;
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					try {
						if (fos != null) {
							fos.close();
						}
					}
					catch (Exception ex) {
						OpManagerLogger.printErr(AgentLog.DEBUG, "Ignore this error", ex);
					}
				}
			}
		}
	}
}
