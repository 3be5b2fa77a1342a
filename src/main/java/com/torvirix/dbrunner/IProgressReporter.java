/*
 * Callbacks for script progress. AScriptRunner.executeStatement sends the per-statement started,
 * finished, failure and cancelled events.
 */
package com.torvirix.dbrunner;

import java.sql.Statement;

public interface IProgressReporter {
	void reportStarted (SQLOptions options);
	void reportScriptStarted (String command, Statement statement);
	void reportScriptFinished (String command, Statement statement, boolean result);
	void reportScriptFailure (String command, Statement statement, Exception e, boolean result);
	void reportCancelled ();
	void reportFinished ();
	
	void reportServerStarted();
	void reportServerFinished();
}
