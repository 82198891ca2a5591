/*
 * Names the kind of SQL statement a write runs; UserDatabase chooses between INSERT and UPDATE.
 */
package jp.co.taldefen.db;

public enum DbOperation {
    SELECT,
    INSERT,
    UPDATE
}
