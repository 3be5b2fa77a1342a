/*
 * Query plan choices; isGenerateQueryPlan is true only for ACTUAL and LIVE.
 */
package com.torvirix.dbrunner;

public enum SQLPlanType {
	NONE,
	ACTUAL,
	ESTIMATED,
	LIVE
}
