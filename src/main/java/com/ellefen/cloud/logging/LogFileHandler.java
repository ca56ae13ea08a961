/*
 * publish formats each record and appends it to the file of the current local day. The file is
 * opened lazily through rollIfNeeded, and the writer is flushed after every record. All public
 * methods synchronize on the handler, which guards the writer, day and closed flag they share.
 * Write, flush and close failures go to the handler's ErrorManager rather than being thrown to the
 * caller.
 */
package com.ellefen.cloud.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.logging.ErrorManager;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * A log handler that writes to rolling files in a directory: one file a day, named
 * prefix + yyyy-MM-dd + ".log". The directory is created when missing.
 */
public class LogFileHandler extends Handler {
	private final File directory;
	private final String prefix;
	private LocalDate currentDay;
	private Writer writer;
	private boolean closed;

	/**
	 * @param directory directory of the log files
	 * @param prefix start of each file name, e.g. "ddcloud."
	 * @param formatter formatter of the records, or null for a SimpleFormatter
	 */
	public LogFileHandler(String directory, String prefix, Formatter formatter) {
		this.directory = new File(directory);
		this.prefix = prefix;
		setFormatter(null == formatter ? new SimpleFormatter() : formatter);
	}

	@Override
	public synchronized void publish(LogRecord record) {
		// A closed handler stays closed: a logger that still holds it writes nothing through it.
		if (closed || !isLoggable(record)) {
			return;
		}
		try {
			// The day is checked on every record, so the first record after local midnight
			// switches to a new file.
			rollIfNeeded();
			writer.write(getFormatter().format(record));
			writer.flush();
		} catch (Exception e) {
			reportError(null, e, ErrorManager.WRITE_FAILURE);
		}
	}

	/** Opens the file of today, closing the one of an earlier day. */
	private void rollIfNeeded() throws IOException {
		LocalDate today = LocalDate.now();
		if (null != writer && today.equals(currentDay)) {
			return;
		}
		// closeWriter also clears writer. If the open below fails, writer stays null and the next
		// publish tries again.
		closeWriter();
		// The result of mkdirs is ignored; a directory that cannot be created shows up as the
		// FileOutputStream failure below.
		directory.mkdirs();
		File file = new File(directory, prefix + today + ".log");
		// The file is opened in append mode, so a restart on the same day continues the existing
		// file. Text is always written as UTF-8, whatever the platform default.
		writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
		currentDay = today;
	}

	@Override
	public synchronized void flush() {
		try {
			if (null != writer) {
				writer.flush();
			}
		} catch (IOException e) {
			reportError(null, e, ErrorManager.FLUSH_FAILURE);
		}
	}

	@Override
	public synchronized void close() {
		closed = true;
		closeWriter();
	}

	private void closeWriter() {
		try {
			if (null != writer) {
				writer.close();
			}
		} catch (IOException e) {
			reportError(null, e, ErrorManager.CLOSE_FAILURE);
		}
		// writer is cleared even when close fails, so the handler never writes to a writer it
		// already tried to close.
		writer = null;
	}
}
