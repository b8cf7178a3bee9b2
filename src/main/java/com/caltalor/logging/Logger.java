/*
 * Static logging facade that filters messages against a threshold and sends each accepted one to
 * Android logcat and, when the app allows tablet logs, to an appended log file. The public level
 * methods capture the caller's file and line from the stack, then call writeToLogConsole and
 * writeToFile. prepareLogLine builds each file record from thread id, source position, level
 * letter, game identifiers, a timestamp and the message, joined by SEP. A separate communication
 * stream is opened and closed around every write. Every change to the stream fields happens while
 * holding the Logger class lock.
 */
package com.caltalor.logging;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.caltalor.SpinnerApp.SpinnerApp;
import com.caltalor.SpinnerApp.entities.AppConfig;
import com.caltalor.SpinnerApp.feature_controller.FeatureControllerHolder;
import com.caltalor.utilities.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@SuppressWarnings("WeakerAccess")
public class Logger {

	private static final boolean IS_DEBUG = false;
	private static final boolean ANDROID_OUTPUT_ENABLE = true;
	/**
	 * One threshold serves both logcat and the file: a method writes only when this value's code
	 * is at or above its own level's code. With the default ERROR, crit, crash, exception and
	 * error pass, while warn, info and dev are dropped. initLogLevelsFrom replaces it.
	 */
	private static LogLevel logLevelAndroid = LogLevel.ERROR;

	/**
	 * Captured once when the class initialises. It supplies the service config for communication
	 * and the shouldCreateTabletLogs gate.
	 */
	private static SpinnerApp app = SpinnerApp.get();

	/**
	 * While this is null, writeToLogConsole uses the caller's file and line as the logcat tag
	 * instead.
	 */
	private static String androidLogTag = null;
	private static FileOutputStream fileOutput = null;
	private static File logFile = null;
	private static FileOutputStream communicationOutput;
	private static File communicationLogFile;

	/**
	 * Shared formatter that is used only from synchronized methods: writeToFile through
	 * prepareLogLine, getLogTime and setTimezoneUTC.
	 */
	private static final SimpleDateFormat Sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS z");

	/**
	 * Each of these is added to every file record when it is non-empty. setGameInfo wraps the
	 * values in markers, while setDealerId and setTabletId store them as given.
	 */
	private static String tabletId;
	private static String dealerId;
	private static String club = "";
	private static String table = "";
	private static String boardId;

	/**
	 * Sentinels that tell prepareLogLine to leave out the line-number and level fields.
	 */
	public static final int VALUE_TO_BE_IGNORED = -1;
	public static final char LEVEL_THAT_SHOULD_BE_IGNORED = 'N';
	private static final String SEP = " &sep& ";
	/**
	 * File names are cut or right-padded to exactly 24 characters so the fields after them line
	 * up.
	 */
	private static final int FILE_NAME_LENGTH = 24;
	/**
	 * The frame depth of the method that called a public logging method. It only holds when
	 * getFileName or getLineNumber is called directly inside a public logging method's argument
	 * list.
	 */
	private static final int STACK_TRACE_LEVELS_UP = 4;

	/**
	 * Needs a threshold of DEV or ALL to write anything.
	 */
	public static void dev(String s) {
		if (logLevelAndroid.val() >= LogLevel.DEV.val()) {
			writeToLogConsole(LogLevel.DEV, getFileName(), getLineNumber(), s);
			writeToFile(getFileName(), getLineNumber(), 'D', s);
		}
	}

	/**
	 * Ignores the general threshold. It writes only when the feature flag is on, the spinner
	 * service and its AppConfig exist, and the communication level is not OFF.
	 */
	public static void communication(String s) {
		if (!FeatureControllerHolder.INSTANCE.getFeatureConfig().isCommunicationQualityEnabled()) {
			return;
		}
		if (app.getSpinnerService() == null) {
			return;
		}
		if (app.getSpinnerService().m_AppConfig == null) {
			return;
		}
		if (app.getSpinnerService().m_AppConfig.getLogLevelComm().ordinal() == LogLevel.OFF.ordinal()) {
			return;
		}

		// Opening and closing around each message, under the class lock, replaces any stream left
		// open by initCommunicationLog and releases the file after every record.
		synchronized (Logger.class) {
			openCommunicationFile();
			// Thread id -1, a null file name, line -1 and level 'N' suppress those fields, so the
			// record starts with the game identifiers and the timestamp.
			writeToFile(communicationOutput, -1, null, VALUE_TO_BE_IGNORED, LEVEL_THAT_SHOULD_BE_IGNORED, s);
			closeCommunicationFile();
		}
	}

	public static void info(String s) {
		if (logLevelAndroid.val() >= LogLevel.INFO.val()) {
			writeToLogConsole(LogLevel.INFO, getFileName(), getLineNumber(), s);
			writeToFile(getFileName(), getLineNumber(), 'I', s);
		}
	}

	public static void crit(String s) {
		if (logLevelAndroid.val() >= LogLevel.CRIT.val()) {
			writeToLogConsole(LogLevel.CRIT, getFileName(), getLineNumber(), s);
			writeToFile(getFileName(), getLineNumber(), 'C', s);
		}
	}

	/**
	 * The stack trace is rendered to a string before the threshold check, then written at CRIT
	 * level as 'C'.
	 */
	public static void crash(Throwable throwable) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		throwable.printStackTrace(printWriter);

		if (logLevelAndroid.val() >= LogLevel.CRIT.val()) {
			writeToLogConsole(LogLevel.CRIT, getFileName(), getLineNumber(), writer.toString());
			writeToFile(getFileName(), getLineNumber(), 'C', writer.toString());
		}
	}

	public static void warn(String s) {
		if (logLevelAndroid.val() >= LogLevel.WARNING.val()) {
			writeToLogConsole(LogLevel.WARNING, getFileName(), getLineNumber(), s);
			writeToFile(getFileName(), getLineNumber(), 'W', s);
		}
	}

	/**
	 * Gated by the EXCEPTION threshold, but written as CRIT to logcat and as 'C' to the file: the
	 * exception's toString, a newline, then its stack trace.
	 */
	public static void exception(Exception e) {
		if (logLevelAndroid.val() >= LogLevel.EXCEPTION.val()) {
			StringBuilder sb = new StringBuilder();
			sb.append("Exception: ");
			sb.append(e.toString());
			sb.append("\n");

			sb.append("StackTrace: ");
			sb.append(Log.getStackTraceString(e));

			writeToLogConsole(LogLevel.CRIT, getFileName(), getLineNumber(), sb.toString());
			writeToFile(getFileName(), getLineNumber(), 'C', sb.toString());
		}
	}

	/**
	 * Adds the "Game Error: " prefix and a trailing newline; like exception, it reports as CRIT
	 * and 'C'.
	 */
	public static void error(String s) {
		if (logLevelAndroid.val() < LogLevel.ERROR.val()) return;

		StringBuilder sb = new StringBuilder();
		sb.append("Game Error: ");
		sb.append(s);
		sb.append("\n");

		writeToLogConsole(LogLevel.CRIT, getFileName(), getLineNumber(), sb.toString());
		writeToFile(getFileName(), getLineNumber(), 'C', sb.toString());
	}

	/**
	 * Skips the threshold and the file and goes straight to logcat under a fixed tag.
	 */
	public static void custom(String msg) {
		if (ANDROID_OUTPUT_ENABLE) {
			Log.i("logTaglog", msg);
		}
	}

	/**
	 * Example: a 30-character name with maxLength 24 keeps its first 24 characters, while shorter
	 * names come back unchanged.
	 */
	private static String truncateString(String prefix, int maxLength) {
		if (prefix.length() <= maxLength) return prefix;
		return prefix.substring(0, maxLength);
	}

	private static int getLineNumber() {
		return Thread.currentThread().getStackTrace()[STACK_TRACE_LEVELS_UP].getLineNumber();
	}

	private static long getThreadID() {
		return Thread.currentThread().getId();
	}

	private static String getFileName() {
		return Thread.currentThread().getStackTrace()[STACK_TRACE_LEVELS_UP].getFileName();
	}

	/**
	 * Writes nothing unless the app reports that tablet logs should be created. A null stream
	 * drops the record silently, and IO errors are only printed. getBytes encodes with the
	 * platform default charset.
	 */
	private synchronized static void writeToFile(FileOutputStream fos, long threadId, String fileName, int lineNumber, char status, String message) {
		if (!app.shouldCreateTabletLogs()) return;

		StringBuilder sb = prepareLogLine(threadId, fileName, lineNumber, status, message);

		try {
			if (fos != null) {
				fos.write(sb.toString().getBytes());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the record to the main log file, tagged with the current thread's id.
	 */
	private synchronized static void writeToFile(String fileName, int lineNumber, char status, String message) {
		writeToFile(fileOutput, getThreadID(), fileName, lineNumber, status, message);
	}

	@NonNull
	private static StringBuilder prepareLogLine(long threadId, String fileName, int lineNumber, char level, String message) {
		StringBuilder sb = new StringBuilder();

		if (threadId != -1) {
			// %08X prints eight uppercase hex digits, so 26 becomes 0000001A.
			sb.append(String.format("%08X", threadId)).append(SEP);
		}

		if (fileName != null) {
			sb.append(String.format("%-" + FILE_NAME_LENGTH + "s", truncateString(fileName, FILE_NAME_LENGTH))).append(SEP);
		}

		if (lineNumber != -1) {
			sb.append(StringUtils.format("%05d", lineNumber)).append(SEP);
		}

		if (level != LEVEL_THAT_SHOULD_BE_IGNORED) {
			sb.append(level).append(SEP);
		}

		if (!TextUtils.isEmpty(tabletId)) {
			sb.append(tabletId).append(SEP);
		}

		if (!TextUtils.isEmpty(dealerId)) {
			sb.append(dealerId).append(SEP);
		}

		if (!TextUtils.isEmpty(club)) {
			sb.append(club).append(SEP);
		}

		if (!TextUtils.isEmpty(table)) {
			sb.append(table).append(SEP);
		}

		if (!TextUtils.isEmpty(boardId)) {
			sb.append(boardId).append(SEP);
		}

		sb.append("|").append(Sdf.format(GetLogTime())).append("|").append(SEP);
		sb.append(message);

		// A newline is added only when the message does not already end with one, so every record
		// ends with a newline followed by SEP.
		if (message.isEmpty() || message.charAt(message.length() - 1) != '\n') {
			sb.append('\n');
		}

		sb.append(SEP);
		return sb;
	}

	/**
	 * The Calendar's zone does not change the instant returned; the zone shown in the record comes
	 * from Sdf.
	 */
	private static Date GetLogTime() {
		// Create a Calendar instance
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

		// Get a Date object from the Calendar
		return calendar.getTime();
	}

	/**
	 * Reads the size of the open main log in bytes through its channel, returning 0 when no file
	 * is open or the size cannot be read.
	 */
	public synchronized static long getOutputFileSize() {
		if (fileOutput == null) return 0;

		try {
			return fileOutput.getChannel().size();
		} catch (IOException e) {
			return 0;
		}
	}

	public synchronized static boolean isOutputInitialized() {
		return (logFile != null) && (fileOutput != null);
	}

	public static File getLogFile() {
		return logFile;
	}

	/**
	 * Compares abstract path names, not file contents, and returns false before any setOutputFile.
	 */
	public synchronized static boolean isLogFileCurrent(File f) {
		if (logFile == null) return false;
		return (logFile.compareTo(f) == 0);
	}

	/**
	 * logFile is set before the old streams close, and closeOutputFiles also closes the
	 * communication stream. The new file opens in append mode. If the open fails, fileOutput stays
	 * null and writes are dropped while logFile still names the new path.
	 */
	public synchronized static void setOutputFile(File file) {
		logFile = file;

		if (fileOutput != null) {
			closeOutputFiles();
		}

		try {
			fileOutput = new FileOutputStream(logFile, true);
		} catch (FileNotFoundException e) {
			fileOutput = null;
		}
	}

	/**
	 * The body runs only once, because communicationLogFile is non-null afterwards. mkdir creates
	 * just the comlogs directory under the app's files directory.
	 */
	public synchronized static void initCommunicationLog() {
		if (communicationLogFile == null) {
			communicationLogFile = new File(SpinnerApp.get().getFilesDir() + "/comlogs/dealer_command_log.txt");
			communicationLogFile.getParentFile().mkdir();

			if (!communicationLogFile.exists()) {
				try {
					communicationLogFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			openCommunicationFile();
		}
	}

	/**
	 * Expects initCommunicationLog to have set communicationLogFile. Any current stream is closed
	 * first, and the file is opened for appending.
	 */
	private static void openCommunicationFile() {
		if (communicationOutput != null) {
			closeCommunicationFile();
		}
		try {
			communicationOutput = new FileOutputStream(communicationLogFile, true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	synchronized public static void closeOutputFiles() {
		// Returns at once when neither stream is open. Any Throwable from flush or close is
		// ignored, and fileOutput is cleared afterwards regardless.
		if (fileOutput == null && communicationOutput == null) return;

		try {
			fileOutput.flush();
			fileOutput.close();
		} catch (Throwable e) {
		}


		fileOutput = null;

		closeCommunicationFile();
	}

	private static void closeCommunicationFile() {
		try {
			communicationOutput.flush();
			communicationOutput.close();
			communicationOutput = null;
		} catch (Throwable e) {
		}
	}

	public synchronized static void setAndroidLogTag(String tag) {
		androidLogTag = tag;
	}

	/**
	 * Sets Sdf to the device's default time zone.
	 */
	public synchronized static void setTimezoneUTC() {
		Sdf.setTimeZone(TimeZone.getDefault());
	}

	/**
	 * Returns the current instant as two values: epoch milliseconds as a Long, and the same moment
	 * formatted by Sdf.
	 */
	public synchronized static Object[] getLogTime() {
		Date dateNow = new Date();
		return new Object[]{dateNow.getTime(), Sdf.format(dateNow)};
	}

	/**
	 * Changes only the logcat and file threshold; communication reads its level from the service
	 * config on every call.
	 */
	public static void initLogLevelsFrom(AppConfig config) {
		logLevelAndroid = config.getLogLevelAndroid();
	}

	private static void writeToLogConsole(LogLevel level, String fileName, int lineNumber, String message) {

		if (!ANDROID_OUTPUT_ENABLE) return;

		// Without a custom tag, the file and line become the tag, for example "Main.java  42", and
		// the message is passed through unchanged.
		if (androidLogTag == null) {
			write(level, fileName + "  " + lineNumber, message);
			return;
		}

		// With a tag set, the message is prefixed with the padded file name and the five-digit
		// line, for example "Main.java" padded to 24, a space, then "00042 ".
		String lineNumberString = StringUtils.format("%05d", lineNumber) + " ";
		String fileNameTruncated = String.format("%-" + FILE_NAME_LENGTH + "s", truncateString(fileName, FILE_NAME_LENGTH)) + " ";
		String logForAndroidConsole = fileNameTruncated + lineNumberString + message;

		write(level, androidLogTag, logForAndroidConsole);
	}

	private static void write(LogLevel level, String tag, String logForAndroidConsole) {
		// OFF and ALL have no case, so a message at either level produces no logcat output;
		// EXCEPTION, CRIT and ERROR all go to Log.e.
		switch (level) {
			case EXCEPTION:
			case CRIT:
			case ERROR:
				Log.e(tag, logForAndroidConsole);
				break;
			case WARNING:
				Log.w(tag, logForAndroidConsole);
				break;
			case INFO:
				Log.i(tag, logForAndroidConsole);
				break;
			case DEV:
				Log.d(tag, logForAndroidConsole);
				break;
		}
	}

	/**
	 * Example: club "C" is stored as "|C|" and boardId "42" as "&A42&"; the table value is left
	 * unchanged.
	 */
	public static void setGameInfo(String tabletId, String dealerId, String club, String boardId) {
		Logger.club = "|" + club + "|";
		Logger.tabletId = "|" + tabletId + "|";
		Logger.dealerId = "|" + dealerId + "|";
		Logger.boardId = "&A" + boardId + "&";
	}

	/**
	 * Skips the threshold and uses the given file and line rather than the stack. Only CRIT and
	 * WARNING get their own letter; every other level is written as 'D'.
	 */
	public static void forward(LogLevel level, String fileName, int lineNumber, String msg) {
		writeToLogConsole(level, fileName, lineNumber, msg);

		char charLevel = 'D';
		switch (level) {
			case CRIT:
				charLevel = 'C';
				break;
			case WARNING:
				charLevel = 'W';
				break;
		}

		writeToFile(fileName, lineNumber, charLevel, msg);
	}

	public static void setDealerId(String dealerId) {
		Logger.dealerId = dealerId;
	}

	public static void setTabletId(String anydeskId) {
		tabletId = anydeskId;
	}

	/**
	 * Ready at 1024 bytes or more. File.length reports 0 for a missing file, and the result is
	 * false before initCommunicationLog.
	 */
	public static boolean isCommunicationFileReadyToBeUploaded() {
		if (communicationLogFile != null)
			return (communicationLogFile.length() >= 1024);
		return false;
	}

	public static File getCommunicationLogFile() {
		return communicationLogFile;
	}
}
