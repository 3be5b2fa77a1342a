/*
 * Declares an options type that has no fields or methods.
 */
package com.torvirix.dbrunner.table;

public class CopyOptions {
}
