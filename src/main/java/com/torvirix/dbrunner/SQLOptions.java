/*
 * Holds the settings for one script run. It also carries state that changes while the run goes on:
 * the cancel flag, the running batch line numbers and the statement preparer's index. Instances
 * are made through Builder, except that timeout and the line counters also have setters. The
 * runner reads the cancel flag between lines and statements, so cancel can be called from another
 * thread.
 */
package com.torvirix.dbrunner;

import com.siggemannen.functional.throwing.ThrowingBiConsumer;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.function.BiConsumer;

public class SQLOptions {
	private boolean parseOnly;
	/**
	 * Defaults to true, so uncommitted work is rolled back when a run ends unless this is turned
	 * off.
	 */
	private boolean rollbackAllUncommitedTransactions = true;
	/**
	 * Volatile so a cancel from another thread is seen by the running script.
	 */
	private volatile boolean cancel;
	private SQLPlanType queryPlanType;
	/**
	 * In seconds, as passed to Statement.setQueryTimeout. Zero or less leaves the driver default.
	 */
	private int timeout;
	private StatementPreparer statementConsumer;
	
	private boolean stopBatchesAtFirstError = false;
	
	private int currentBatchLineStart = 0;
	private int currentBatchLineEnd = 0;
	private boolean debugging = false;

	
	public boolean isParseOnly() {
		return parseOnly;
	}

	
	public boolean isCancelled() {
		return cancel;
	}
	
	
	public void cancel() {
		cancel = true;
	}
	
	
	public int getTimeout() {
		return timeout;
	}
	
	
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	
	public boolean isRollbackAllUncommitedTransactions() {
		return rollbackAllUncommitedTransactions;
	}
	
	
	public SQLPlanType getSQLPlanType() {
		return queryPlanType;
	}
	
	
	public boolean isGenerateQueryPlan() {
		// ESTIMATED, NONE and an unset value all give false.
		if(queryPlanType == SQLPlanType.ACTUAL || queryPlanType == SQLPlanType.LIVE) {
			return true;
		}
		return false;
	}

	
	public StatementPreparer getStatementConsumer() {
		return statementConsumer;
	}

	
	public boolean isStopBatchesAtFirstError() {
		return stopBatchesAtFirstError;
	}

	
	public static class Builder {
		private final SQLOptions options = new SQLOptions();


		public Builder parseOnly(boolean parseOnly) {
			this.options.parseOnly = parseOnly;
			return this;
		}
		
		
		public Builder rollbackAllUncommitedTransactions(boolean rollbackAllUncommitedTransactions) {
			this.options.rollbackAllUncommitedTransactions = rollbackAllUncommitedTransactions;
			return this;
		}
		
		
		public Builder generateQueryPlan(SQLPlanType queryPlanType) {
			this.options.queryPlanType = queryPlanType;
			return this;
		}
		
		
		public Builder debugging(boolean debugging) {
			this.options.debugging = debugging;
			return this;
		}
		
		
		public Builder timeout(int timeout) {
			this.options.timeout = timeout;
			return this;
		}
		

		/**
		 * Once set, executeStatement uses prepared statements.
		 */
		public Builder prepareStatement(ThrowingBiConsumer<Integer, PreparedStatement> statementConsumer) {
			this.options.statementConsumer = new StatementPreparer(statementConsumer);
			return this;
		}


		public Builder setStopBatchesAtFirstError(boolean stopBatchesAtFirstError) {
			this.options.stopBatchesAtFirstError = stopBatchesAtFirstError;
			return this;
		}


		public SQLOptions build() {
			// Returns the builder's own instance rather than a copy, so builder calls made after
			// build still change it.
			return options;
		}
	}
	
	
	/**
	 * Feeds each prepared statement to the consumer together with a running index that starts at
	 * 0.
	 */
	public static class StatementPreparer {
		private final BiConsumer<Integer, PreparedStatement> consumer;
		private int index = 0;
		
		public StatementPreparer (BiConsumer<Integer, PreparedStatement> statementConsumer) {
			this.consumer = statementConsumer;
		}
		
		public void consume(Statement ps) {
			// Non-prepared statements are ignored and do not advance the index.
			if(!(ps instanceof PreparedStatement)){
				return;
			}
			consumer.accept(index, (PreparedStatement) ps);
			index++;
		}
	}

	
	public int getCurrentBatchLineStart() {
		return currentBatchLineStart;
	}
	
	
	public void setCurrentBatchLineStart (int currentBatchLineStart) {
		this.currentBatchLineStart = currentBatchLineStart;
	}
	
	
	public int getCurrentBatchLineEnd() {
		return currentBatchLineEnd;
	}
	
	
	public void setCurrentBatchLineEnd (int currentBatchLineEnd) {
		this.currentBatchLineEnd = currentBatchLineEnd;
	}
	
	
	public boolean isDebugging() {
		return debugging;
	}
}
