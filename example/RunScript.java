/*
 * Example: runs a SQL script file against a SQLite database file through SQLiteDatabase, printing
 * each statement as it runs and the error of any that fails. The README shows how to run it.
 */
import com.torvirix.dbrunner.DatabaseServerConfig;
import com.torvirix.dbrunner.IProgressReporter;
import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.dbrunner.sqlite.SQLiteDatabase;

import java.io.FileReader;
import java.sql.Statement;
import java.util.List;

public class RunScript {

	public static void main(String[] args) throws Exception {
		SQLiteDatabase db = new SQLiteDatabase(new DatabaseServerConfig(null, null, null, "jdbc:sqlite:" + args[0], null));
		IProgressReporter printer = new IProgressReporter() {
			@Override public void reportScriptStarted(String command, Statement statement) { System.out.println("running: " + command.strip()); }
			@Override public void reportScriptFailure(String command, Statement statement, Exception e, boolean result) { System.out.println("failed: " + e.getMessage()); }
			@Override public void reportStarted(SQLOptions options) {}
			@Override public void reportScriptFinished(String command, Statement statement, boolean result) {}
			@Override public void reportCancelled() {}
			@Override public void reportFinished() {}
			@Override public void reportServerStarted() {}
			@Override public void reportServerFinished() {}
		};
		db.executeScript(new FileReader(args[1]), "", List.of(printer), new SQLOptions());
		db.closeAllSessions();
	}
}
