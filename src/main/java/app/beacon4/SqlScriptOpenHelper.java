/*
 * Creates and upgrades an SQLite database by running SQL statements stored in the app's packaged
 * files. Each version has its own set of files. For a version range, each version from old+1 to
 * new is processed in order, and each file's text is split on "/" into separate statements that
 * are passed to execSQL. On creation, "geo.db" and "beacon.db" read raw resources listed in
 * per-version string arrays, and any other name reads asset folders. Upgrades always use the asset
 * folders and retry with a pause between attempts. When creation or upgrade fails, succeeded
 * becomes false and the database file and its SQLite companion files are deleted.
 */
package app.beacon4;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.util2.FileLogger;
import jp.co.taldefen.R;

public class SqlScriptOpenHelper extends SQLiteOpenHelper {

	/**
	 * Kept from the constructor: the context resolves resources, assets and the database path, and
	 * the name and target version choose which scripts run.
	 */
	private Context context = null;
	private int version = 0;
	private String dbName = null;
	
	/**
	 * Starts true and is never reset by onCreate, so a failed creation stays visible through
	 * isSucceeded; only onUpgrade sets it back to true after a successful attempt.
	 */
	private boolean succeeded = true;
	
	/**
	 * Suffixes SQLite appends to the database file name for its journal, write-ahead log,
	 * shared-memory and master-journal files.
	 */
	private interface FileDeleteConst {
		public static final String TRANSACTION_JOURNAL_EXT = "-journal";
		public static final String MASTER_JOURNAL_PREFIX = "-mj";
		public static final String WRITE_AHEAD_LOG_EXT = "-wal";
		public static final String SHARED_MEMORY_EXT = "-shm";
	}
	
	/**
	 * A null name accepts any name, but the version must always match exactly; for a helper built
	 * with ("beacon.db", 3), matches("beacon.db", 3) is true and matches("geo.db", 3) is false.
	 */
	public boolean matches(String name, int version) {
		if(dbName == null || dbName.equals(name)) {
			if(this.version == version) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isSucceeded() {
		return succeeded;
	}

    /**
     * Removes the main file, then the -journal, -shm and -wal files, then every file in the same
     * folder whose name starts with the database name plus "-mj".
     */
    private boolean deleteDatabaseFiles(File dbFile) {
        if (dbFile == null) {
            throw new IllegalArgumentException("file must not be null");
        }

        FileLogger.debug("delete Database : " + dbFile.getName(), null);
        // Each result of delete() is OR-ed in, so the returned value is true as soon as any single
        // delete call returns true; the callers shown ignore it.
        boolean failed = false;
        // Delete the database file
        failed |= dbFile.delete();

        // Delete the journal file if it exists
        failed |= new File(dbFile.getPath()
                + FileDeleteConst.TRANSACTION_JOURNAL_EXT).delete();

        // Delete the shared memory file if it exists
        failed |= new File(dbFile.getPath()
                + FileDeleteConst.SHARED_MEMORY_EXT).delete();

        // Delete the write ahead log file if it exists
        failed |= new File(dbFile.getPath()
                + FileDeleteConst.WRITE_AHEAD_LOG_EXT).delete();

        // Delete all master journal files. There could be more than one.
        File dir = dbFile.getParentFile();
        if (dir != null) {
            // There can be several master journals, so they are matched by prefix instead of by
            // one fixed name.
            final String masterJournalPrefix = dbFile.getName()
                    + FileDeleteConst.MASTER_JOURNAL_PREFIX;
            File[] files = dir.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.getName().startsWith(masterJournalPrefix);
                }
            });
            for (File masterJournal : files) {
                failed |= masterJournal.delete();
            }
        }
        return failed;
    }

    /**
     * Reads the asset folder "sql/version_N" for each N from oldVersion+1 to newVersion and runs
     * every file in it; with oldVersion 0 and newVersion 2, folders version_1 and then version_2
     * run.
     */
    private void runSqlScripts(SQLiteDatabase db, int oldVersion, int newVersion) throws IOException {
    	AssetManager assets = context.getResources().getAssets();
        for(int i = oldVersion + 1; i <= newVersion; ++i) {
        	try {
        		String path = "sql/version_" + i;
        		String[] files = null;
        		try {
        			// If a version's folder cannot be listed, that version is logged and skipped,
        			// and the loop moves on to the next one.
        			files = assets.list(path);
        		} catch (IOException e) {
        			FileLogger.logError(null, e);
        			continue;
        		}
        		
                for(int j = 0; j < files.length; ++j) {
                	InputStream stream = assets.open(path + "/" + files[j]);
                	// Statements inside a script are separated by "/", so each piece between
                	// slashes goes to execSQL on its own.
                	String[] sqls = readStream(stream).split("/");
                	for (String sql : sqls) {
                		FileLogger.debug(sql, null);
                		db.execSQL(sql);
                	}
                	stream.close();
                }
			} catch (IOException e) {
				FileLogger.logError(null, e);
				throw e;
			}
        }
	}
    
    /**
     * Works like runSqlScripts, but the list of files for each version comes from a string-array
     * resource, and each entry in it names a raw resource.
     */
    private void runRawScripts(SQLiteDatabase db, int oldVersion, int newVersion, final Resources res) throws IOException {
    	// The array name prefix depends only on whether the name is "beacon.db"; any other name
    	// uses the "geo_db_version_" arrays.
    	String id = "beacon.db".equals(dbName) ? 
    			"beacon_db_version_" : "geo_db_version_";
        for(int i = oldVersion + 1; i <= newVersion; ++i) {
        	final int arrayId = res.getIdentifier(id + i, "array", context.getPackageName());
        	// getIdentifier returns 0 when no array exists for that version, and such versions are
        	// skipped silently.
        	if(arrayId == 0) continue;
    		String[] resNames = res.getStringArray(arrayId);
    		for (int j = 0; j < resNames.length; ++j) {
            	InputStream stream = null;
				try {
					// Each array entry is looked up as a raw resource name in this package, and
					// the IOException path rethrows after logging so onCreate can mark the
					// failure.
					final int fileId = res.getIdentifier(resNames[j], "raw", context.getPackageName());
					stream = res.openRawResource(fileId);
	            	String[] sqls = readStream(stream).split("/");
	            	for (String sql : sqls) {
	            		FileLogger.debug(null, null);
	            		db.execSQL(sql);
	            	}
				} catch (IOException e) {
					FileLogger.logError(null, e);
					throw e;
				} finally {
	            	if(stream != null) {
	            		try {
	    					stream.close();
	    				} catch (IOException e) {
	    					FileLogger.logError(null, e);
	    				}
	            	}
	            }
    		}
        }
	}
    
	/**
	 * Builds every version from scratch (from 0 up to the target). An IOException from the scripts
	 * is caught here and recorded in succeeded instead of being thrown.
	 */
	@Override
    public void onCreate(SQLiteDatabase db) {
		FileLogger.debug(dbName, null);
    	try {
    		// Only these two names take the raw-resource path; every other database name runs the
    		// asset folders.
    		if("geo.db".equals(dbName)) {
        		runRawScripts(db, 0, version, context.getResources());
    		} else if("beacon.db".equals(dbName)) {
        		runRawScripts(db, 0, version, context.getResources());
        	} else {
           		runSqlScripts(db, 0, version);
        	}
    	} catch(IOException e) {
    		FileLogger.logError(null, e);
    		succeeded = false;
    	}
        
        // The files are deleted so that a half-built database is not left behind.
        if (!succeeded) {
        	// 作成失敗時はとりあえずDBファイル削除
			try {
				deleteDatabaseFiles(context.getDatabasePath(dbName));
			} catch(IllegalArgumentException e) {
				FileLogger.logError(null, e);
			}
        }
    }
    
	/**
	 * Runs the asset scripts up to db_max_try_count times. Every attempt replays the whole range
	 * from oldVersion+1, and the thread waits db_retry_interval between failed attempts.
	 */
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		FileLogger.debug("" + oldVersion + " -> " + newVersion, null);
		final Resources res = context.getResources();
		final int maxTryCount = res.getInteger(R.integer.db_max_try_count);
		final int retryInterval = res.getInteger(R.integer.db_retry_interval);
        // If maxTryCount is 0 or less, no attempt runs and succeeded keeps its previous value.
        for (int tryCount = 0; tryCount < maxTryCount; tryCount++) {
	        try {
	        	runSqlScripts(db, oldVersion, newVersion);
	        	succeeded = true;
	        	break;
	        } catch(IOException e) {
	    		FileLogger.logError(null, e);
	    		succeeded = false;
	    		try {
	    			// An interruption during the pause ends the retry loop, and succeeded stays
	    			// false.
	    			Thread.sleep(retryInterval);
				} catch (InterruptedException e2) {
					// 割り込まれた場合はリトライを中止
					break;
				}
	    	}
        }
        // Reached after success, after all tries are used up, or after an interruption; only the
        // failing cases delete the files.
        if (!succeeded) {
        	// アップグレード失敗時はとりあえずDBファイル削除
			try {
				deleteDatabaseFiles(context.getDatabasePath(dbName));
			} catch(IllegalArgumentException e) {
				FileLogger.logError(null, e);
			}
        }
    }

	/**
	 * Passes a null cursor factory to the superclass and keeps the name and version for choosing
	 * and bounding the scripts.
	 */
	public SqlScriptOpenHelper(Context context, String databaseName, int version) {
        super(context, databaseName, null, version);
        this.context = context;
        this.dbName = databaseName;
        this.version = version;
    }
	
	/**
	 * Reads the whole stream as UTF-8 text and closes both the reader and the given stream before
	 * returning.
	 */
	private String readStream(InputStream in) throws IOException {
    	InputStreamReader inReader = null;
    	BufferedReader reader = null;
    	try {
    		inReader = new InputStreamReader(in, "UTF-8");
    	    reader = new BufferedReader(inReader);
    	    String line = null;
    	    StringBuilder sb = new StringBuilder();
    	    while ((line = reader.readLine()) != null) {
    	    	// readLine drops line endings, so each line gets a "\n" back; without it, the last
    	    	// word of one line would join the first word of the next.
    	    	sb.append(line + "\n");
    	    }
    	    return sb.toString();
    	} finally {
			if(reader != null) {
				reader.close();
			}
			if(in != null) {
				in.close();
			}
    	}
	}
	
}
