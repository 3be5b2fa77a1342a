/*
 * Keeps, in call order, the commands passed to the script started, finished and failure callbacks
 * in three public lists, and counts reportCancelled calls, so tests can compare them with expected
 * lists; every other callback does nothing.
 */
package com.torvirix.dbrunner;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: records what a script run reports.
 */
public class RecordingReporter implements IProgressReporter {
	public final List<String> started = new ArrayList<>();
	public final List<String> failed = new ArrayList<>();
	public final List<String> finished = new ArrayList<>();
	/**
	 * A count rather than a flag, so a test can tell one cancel report from several.
	 */
	public int cancelled;

	@Override public void reportStarted(SQLOptions options) {}
	@Override public void reportScriptStarted(String command, Statement statement) { started.add(command); }
	@Override public void reportScriptFinished(String command, Statement statement, boolean result) { finished.add(command); }
	@Override public void reportScriptFailure(String command, Statement statement, Exception e, boolean result) { failed.add(command); }
	@Override public void reportCancelled() { cancelled++; }
	@Override public void reportFinished() {}
	@Override public void reportServerStarted() {}
	@Override public void reportServerFinished() {}
}
