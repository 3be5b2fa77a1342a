/*
 * Connects to Microsoft SQL Server, either from a full JDBC URL or from server, user and password
 * settings, and hands out SQLServerScriptRunner objects that split scripts on GO lines.
 * createConnection probes on the first call: it tries the Microsoft driver and, on a few known
 * protocol errors, retries with jTDS and then jTDS with TDS 4.2, keeping the chosen driver in a
 * field that generateConnectionString reads to shape later URLs. The server's major and minor
 * versions and whether the URL asks for cursors are recorded along the way for other code to
 * query.
 */
package com.torvirix.dbrunner.sqlserver;

import com.torvirix.dbrunner.ADatabase;
import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.IDatabaseOperator;
import com.torvirix.dbrunner.IScriptRunner;
import com.siggemannen.functional.throwing.ThrowingBiFunction;
import com.siggemannen.functional.throwing.ThrowingFunction;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

public class SQLServerDatabase extends ADatabase<SQLServerScriptRunner> {

	public static final String PROVIDER_NAME = "MSSQL";
	/**
	 * Empty only for the package-private constructors that take a connection function; then the
	 * getters return null or false, and getUniqueProviderName, and with it hashCode, throws.
	 */
	private final Optional<SQLServerDatabaseConfig> config;
	private static final String MASTER = "master";
	private final ThrowingBiFunction<String, Object, Connection> connectionSupplier;
	
	/**
	 * System databases, the four named ones or any with category bit 16 set, sort first, then the
	 * rest alphabetically ignoring case.
	 */
	private static final String GET_DATABASES_SQL =
			"SELECT RTRIM(name) AS name " +
					"FROM   master..sysdatabases (NOLOCK)" 
					+ " order by case when name in ('master','model','msdb','tempdb') or category & 16 > 0 " +
					" then 0 else 1 END, lower(name)";
	private enum Driver {
		SQL_SERVER,
		JTDS,
		JTDS_4_2,
		;
	}
	/**
	 * Null until createConnection succeeds once; a null value makes generateConnectionString
	 * produce a Microsoft driver URL.
	 */
	private Driver chosenDriver = null;
	/**
	 * Stays null until a jTDS connection succeeds, then true unless the server's major version is
	 * 9.
	 */
	private Boolean setSSL = null;
	private int major;
	private int minor;
	private boolean usesCursors = false;

	public SQLServerDatabase(SQLServerDatabaseConfig config) {
		super();
		this.config = Optional.of(config);
		// The URL is regenerated on every call, so it follows the changes to chosenDriver and
		// setSSL made during probing.
		this.connectionSupplier = (database, options) -> {
			return DriverManager.getConnection(generateConnectionString(config, database), convertOptionsToProperties(options));
		};
	}

	private Properties convertOptionsToProperties(Object options) {
		if (options instanceof Properties) {
			return (Properties) options;
		} else {
			return new Properties();
		}
	}

	SQLServerDatabase(ThrowingBiFunction<String, Object, Connection> connectionSupplier) {
		super();
		this.config = Optional.empty();
		this.connectionSupplier = connectionSupplier;
	}

	SQLServerDatabase(ThrowingFunction<String, Connection> connectionSupplier) {
		super();
		this.config = Optional.empty();
		this.connectionSupplier = (d, o) -> connectionSupplier.apply(d);
	}

	@Override
	public void closeAllSessions() {
		super.closeAllSessions();
		// Runs a garbage collection for jTDS connections and also while no driver has been chosen
		// yet.
		if (chosenDriver != Driver.SQL_SERVER) {
			System.gc();
		}
	}

	@Override
	public String toString() {
		return config.map(cf -> "Server: " + cf.getUserName() + "@" + cf.getServerName()).orElse("Unknown configuration");
	}

	@Override
	public boolean checkConnection() {
		// Any failure, including one while opening the runner, counts as an unusable connection;
		// the result set and its statement are closed by the try.
		try (ResultSet rs = getScriptRunner(MASTER).executeQuery("SELECT @@SPID as session_id"); Statement statement = rs.getStatement()) {
			return true;
		} catch (Exception e) {
			return false;
		} 
	}

	@Override
	public List<String> getDatabases() throws SQLException {
		List<String> databases = new ArrayList<>();
		try (ResultSet rs = getScriptRunner(MASTER).executeQuery(GET_DATABASES_SQL) ) {
			while (rs.next()) {
				databases.add(rs.getString(1));
			}
		}
		return databases;
	}

	@Override
	protected SQLServerScriptRunner createScriptRunner(String databaseName) throws SQLException {
		return (SQLServerScriptRunner) createRunner(databaseName, null);
	}

	@Override
	public IScriptRunner createRunner(String databaseName, Object options) throws SQLException {
		Connection con = createConnection(databaseName, options);
		// Only a connection opened from a configured URL needs setCatalog; a generated URL already
		// names the database.
		if (databaseName != null && databaseName.length() > 0 && config.map(c -> c.getUrl() != null && c.getUrl().length() > 0).orElse(false)) {
			con.setCatalog(databaseName);
		}
		SQLServerScriptRunner scriptRunner = new SQLServerScriptRunner(con, this);
		scriptRunner.setDelimiter("GO");
		scriptRunner.setFullLineDelimiter(true);
		scriptRunner.setAutoCommit(true);
		return scriptRunner;
	}

	@Override
	public String getServerLabel() {
		if (config.isPresent()) {
			return config.get().getLabel();
		} else {
			return null;
		}
	}

	String generateConnectionString(SQLServerDatabaseConfig config, String databaseName) {
		if (config.getUrl() != null && config.getUrl().length() > 0) {
			String url = config.getUrl();
			// Records whether the URL asks for server cursors, as "selectMethod=cursor" or
			// "useCursors=true" with optional spaces around "=". A configured URL is returned
			// unchanged whatever driver was chosen, so the fallback attempts reuse it.
			usesCursors = url.matches(".*selectMethod\\s*=\\s*cursor.*") || url.matches(".*useCursors\\s*=\\s*true.*");
			return url;
		}

		if (chosenDriver != null && chosenDriver != Driver.SQL_SERVER) {
			StringBuilder sb = new StringBuilder()
					.append("jdbc:jtds:sqlserver://")
					.append(config.getServerName());
			if (databaseName != null) {
				sb.append("/").append(databaseName);
			}
			if (config.getApplicationName() != null && config.getApplicationName().length() > 0) {
				sb.append(";appname=" + config.getApplicationName());
			} else {
				sb.append(";appname=DBRunner");
			}
			if (setSSL != null && setSSL) {
				sb.append(";ssl=request");
			}
			sb.append(";useLOBs=false");
			if (!config.isUseAD()) {
				sb.append(";user=").append(config.getUserName()).append(";password=").append(config.getPassword());
			}
			if (chosenDriver == Driver.JTDS_4_2) {
				sb.append(";tds=4.2");
			}
			return sb.toString();
		} else {
			StringBuilder connString = new StringBuilder().append("jdbc:sqlserver://").append(config.getServerName());
			if (databaseName != null) {
				connString.append(";").append("databaseName=").append(databaseName);
			}
			
			if (config.isUseAD()) {
				connString.append(";integratedSecurity=true");
			} else {
				connString.append(";user=").append(config.getUserName()).append(";password=").append(config.getPassword());
			}
			connString.append(";lastUpdateCount=false");
			connString.append(";selectMethod=direct");
			connString.append(";responseBuffering=adaptive");
			if (config.getApplicationName() != null && config.getApplicationName().length() > 0) {
				connString.append(";applicationName=" + config.getApplicationName());
			} else {
				connString.append(";applicationName=DBRunner");
			}
			return connString.toString();
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(getUniqueProviderName());
	}

	@Override
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}
		if (!(other instanceof SQLServerDatabase)) {
			if (other instanceof Database) {
				System.out.println("Trying to compare this"
						+ this + " raw db with config: " + other);
			}
			return false;
		}
		SQLServerDatabase that = (SQLServerDatabase) other;
		if (that == this) {
			return true;
		}
		return Objects.equals(config, that.config);
	}

	@Override
	public String getServer() {
		return config.map(c -> c.getServerName()).orElse(null);
	}

	@Override
	public String getUser() {
		return config.map(c -> c.getUserName()).orElse(null);
	}

	@Override
	public String getUniqueProviderName() {
		// Without a URL the name is built from provider, server and user, e.g. "MSSQL:db1@u/prod"
		// for label "prod"; with a null label it ends in "/".
		return config.map(c -> (c.getUrl() != null && c.getUrl().length() > 0 ? c.getUrl()
				: getDatabaseProvider() + ":" + getServer() + "@" + getUser()) + "/" + (c.getLabel() != null ? c.getLabel() : "")).orElseThrow(() -> new RuntimeException("Config not in use"));
	}

	@Override
	public String getPassword() {
		return config.map(c -> c.getPassword()).orElse(null);
	}

	@Override
	public boolean isUseAD() {
		return config.map(c -> c.isUseAD()).orElse(false);
	}

	@Override
	public String getDatabaseProvider() {
		return PROVIDER_NAME;
	}

	@Override
	public Connection createConnection(String database, Object options) throws SQLException {
		if (chosenDriver == null) {
			try {
				Connection cn = connectionSupplier.apply(database, options);
				DatabaseMetaData md = cn.getMetaData();
				major = md.getDatabaseMajorVersion();
				minor = md.getDatabaseMinorVersion();
				chosenDriver = Driver.SQL_SERVER;
				return cn;
			} catch (Exception firstFailure) {
				// Only these three messages switch to jTDS; any other first failure leaves
				// chosenDriver null and falls through to the single retry at the end of the
				// method, whose exception reaches the caller.
				if (firstFailure.getMessage() != null
						&& (firstFailure.getMessage().matches(".*SQL Server did not return a response.*")
								|| firstFailure.getMessage().matches(".*SQL Server version .* is not supported by this driver.*")
								|| firstFailure.getMessage().matches(".*The TDS protocol stream is not valid.*"))) {
					chosenDriver = Driver.JTDS;
					try {
						// Loading the class registers jTDS with DriverManager; if it is absent the
						// next attempt fails and is handled by the catch below.
						Class.forName("net.sourceforge.jtds.jdbc.Driver");
					} catch (ClassNotFoundException e) {
					}
					// Try jTDS
					try {
						Connection cn = connectionSupplier.apply(database, options);
						DatabaseMetaData md = cn.getMetaData();
						major = md.getDatabaseMajorVersion();
						minor = md.getDatabaseMinorVersion();
						setSSL = major != 9;
						return cn;
					} catch (Exception ex) {
						// This message switches to TDS 4.2, which generateConnectionString adds as
						// ";tds=4.2"; any other jTDS failure resets chosenDriver so the next call
						// probes again.
						if (ex.getMessage() != null && ex.getMessage().matches(".*Stream .* attempting to read when no request has been sent.*")) {
							chosenDriver = Driver.JTDS_4_2;
							try {
								Connection cn = connectionSupplier.apply(database, options);
								DatabaseMetaData md = cn.getMetaData();
								major = md.getDatabaseMajorVersion();
								minor = md.getDatabaseMinorVersion();
								setSSL = major != 9;
								return cn;
							} catch (Exception ex2) {
								chosenDriver = null;
								throw ex2;
							}
						}
						chosenDriver = null;
						throw ex;
					}
				}
			}
		}
		return connectionSupplier.apply(database, options);
	}

	@Override
	public String getUrl() {
		return config.map(c -> c.getUrl()).orElse(null);
	}

	@Override
	public IDatabaseOperator getDatabaseOperator() {
		return new SQLServerDatabaseOperator(this);
	}

	/**
	 * Zero until a probing connection succeeds; later connections do not refresh these values.
	 */
	public int getMajor() {
		return major;
	}

	public int getMinor() {
		return minor;
	}

	public boolean isUsesCursors() {
		return usesCursors;
	}

	@Override
	public String getConnectionUrl() {
		if(!config.isPresent()) {
			return null;
		}
		// An empty database name gives ";databaseName=" with no value for the Microsoft driver and
		// a trailing "/" for jTDS.
		return generateConnectionString(config.get(), "");
	}
}
