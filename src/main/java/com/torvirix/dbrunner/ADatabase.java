/*
 * Provides the shared logic for a database that runs scripts through cached script runners, one
 * per database name. The subclass creates runners in createScriptRunner. getScriptRunner hands out
 * the cached runner while it is alive and replaces it when it is not. Catalog listing and the
 * connection check both use the runner stored under the empty name. The script methods close the
 * reader whatever happens. Two instances are equal when their unique provider names match.
 */
package com.torvirix.dbrunner;

import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class ADatabase<E extends AScriptRunner> implements Database {
	
    /**
     * Placeholder name for a catalog that the driver reports as null, and the single entry
     * returned when no catalogs are listed; AScriptRunner also uses it when the connection has no
     * catalog.
     */
    public static final String DEFAULT_NO_DATABASE = "(default)";
	/**
	 * Runner cache keyed by database name, filled and refreshed only by getScriptRunner and
	 * emptied by closeAllSessions.
	 */
	protected final Map<String, E> scriptRunners = new HashMap<String, E>();

	
	public ADatabase() {
	}

	
	@Override
	public List<String> getDatabases() throws SQLException {
        List<String> dbs = new ArrayList<>();
        // The runner stored under the empty name serves the metadata call, and it is created on
        // first use.
        E r = getScriptRunner("");
        try(ResultSet rs = r.getConnection().getMetaData().getCatalogs()){
	        while (rs.next()) {
	        		String catalog = rs.getString("TABLE_CAT");
	            dbs.add(catalog != null ? catalog : DEFAULT_NO_DATABASE);
	        }
        } catch (Exception e) {
        }
        // If no catalog was added, including when reading the metadata throws, the result is just
        // the default entry, so the list is never empty.
        if (dbs.size() == 0) {
        		dbs.add(DEFAULT_NO_DATABASE);
        }
        return dbs;
	}

	
	@Override
	public boolean checkConnection() {
        // Both the result set and the statement behind it are closed on exit, because executeQuery
        // leaves the statement open. Any exception, including a failure to create the runner,
        // gives false.
        try (ResultSet rs = getScriptRunner("").executeQuery("SELECT 1"); Statement statement = rs.getStatement()) {
            return true;
        } catch (Exception e) {
            return false;
        }
	}

	
	@Override
	public void executeScript (Reader scriptText, String databaseName, SQLOptions options) throws SQLException, Exception {
		// Passes an empty reporter list, so an SQLException in executeStatement is rethrown
		// instead of being reported and skipped.
		executeScript(scriptText, databaseName, Arrays.asList(), options);
	}

	
	@Override
	public void executeScript (Reader scriptText, String databaseName, List<IProgressReporter> reporter, SQLOptions options) throws SQLException, Exception {
		// The reader is closed in finally whether the run succeeds or throws, so the caller gives
		// up the reader here.
		try {
			getScriptRunner(databaseName).runScript(scriptText, reporter, options);
		} finally {
			scriptText.close();
		}
	}
	
	
	@Override
	public void executeScript (Reader scriptText, IScriptRunner scriptRunner, String databaseName, List<IProgressReporter> reporter, SQLOptions options) throws SQLException, Exception {
		try {
			// Uses the caller's runner rather than a cached one, and switches its catalog first so
			// the script starts in the named database.
			scriptRunner.changeDatabase(databaseName);
			scriptRunner.runScript(scriptText, reporter, options);
		} finally {
			scriptText.close();
		}
	}

	
	/**
	 * The cached runner for this name is reused only while isAlive() holds. Otherwise it is closed
	 * and a new one replaces it in the map.
	 */
	protected E getScriptRunner(String databaseName) throws SQLException {
		E scriptRunner = scriptRunners.get(databaseName);
		
		if(scriptRunner == null || !scriptRunner.isAlive()) {
			// The stale runner's connection is closed before its map entry is overwritten.
			if (scriptRunner != null) {
				scriptRunner.closeConnection();
			}
			scriptRunner = createScriptRunner(databaseName);
			scriptRunners.put(databaseName, scriptRunner);
		}

		return scriptRunner;
	}
	
	
	protected abstract E createScriptRunner (String databaseName) throws SQLException;

	
	@Override
	public IScriptRunner createRunner (String databaseName, Object options) throws SQLException {
		// The new runner is not put in the cache, so closeAllSessions does not close it. The
		// options argument is not passed on.
		return createScriptRunner(databaseName);
	}
	
	
	@Override
	public void closeAllSessions() {
		// Closes every cached connection and then clears the map, so the next getScriptRunner call
		// builds fresh runners.
		scriptRunners.values().forEach(IScriptRunner::closeConnection);
		scriptRunners.clear();
	}

	
    @Override
    public int hashCode() {
        // Hashes the same value that equals compares, so equal databases hash alike.
        return Objects.hash(getUniqueProviderName());
    }
    
	
	@Override
	public boolean equals (Object other) {
		if (other == null)
			return false;
		if (!(other instanceof Database))
			return false;
		Database that = (Database) other;
		if (that == this)
			return true;
		// Any Database implementation with the same unique provider name counts as equal.
		return Objects.equals(getUniqueProviderName(), that.getUniqueProviderName());
	}
	
	
	@Override
	public String getServerLabel() {
		return null;
	}
}
