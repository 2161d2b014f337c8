/*
 * Maps TrackingJSScript entities to rows of the TRACKING_JSSCRIPT SQLite table through greenDAO,
 * with the script URL string as the primary key. Column order is shared by every method: the
 * Properties ordinals 0 to 2, the column list in createTable, the bind indexes 1 to 3 in both
 * bindValues overloads and the cursor offsets +0 to +2 in both readEntity overloads must all stay
 * in step, so changing one column means changing all of them.
 */
package application.privacy.trackoff.browser.TrackingScripts;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import application.privacy.trackoff.browser.bookmarks.DaoSession;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class TrackingJSScriptDao extends AbstractDao<TrackingJSScript, String> {

    public static final String TABLENAME = "TRACKING_JSSCRIPT";

    /**
     * Properties of entity TrackingJSScript.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * A nullable Long that is not the key; it is stored and read as given and is never filled
         * from the SQLite rowid here.
         */
        public final static Property UID = new Property(0, Long.class, "uID", false, "U_ID");
        /**
         * The true flag makes this the primary key, matching "TEXT PRIMARY KEY NOT NULL" in
         * createTable, so two scripts with the same URL share one row.
         */
        public final static Property ScriptJSURl = new Property(1, String.class, "scriptJSURl", true, "SCRIPT_JSURL");
        public final static Property TrackingScore = new Property(2, int.class, "trackingScore", false, "TRACKING_SCORE");
    }


    public TrackingJSScriptDao(DaoConfig config) {
        super(config);
    }
    
    public TrackingJSScriptDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists set, the statement can run on a database that already has the table
        // without raising an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"TRACKING_JSSCRIPT\" (" +
                "\"U_ID\" INTEGER," + // 0: uID
                "\"SCRIPT_JSURL\" TEXT PRIMARY KEY NOT NULL ," + // 1: scriptJSURl
                "\"TRACKING_SCORE\" INTEGER NOT NULL );"); // 2: trackingScore
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"TRACKING_JSSCRIPT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, TrackingJSScript entity) {
        // Bindings are cleared first because a statement keeps its earlier values; a null uID or
        // URL then stays SQL NULL instead of reusing the previous entity's value.
        stmt.clearBindings();
 
        Long uID = entity.getUID();
        if (uID != null) {
            stmt.bindLong(1, uID);
        }
 
        String scriptJSURl = entity.getScriptJSURl();
        if (scriptJSURl != null) {
            stmt.bindString(2, scriptJSURl);
        }
        // trackingScore is a primitive int, so it is always bound, which suits the NOT NULL
        // column.
        stmt.bindLong(3, entity.getTrackingScore());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, TrackingJSScript entity) {
        stmt.clearBindings();
 
        Long uID = entity.getUID();
        if (uID != null) {
            stmt.bindLong(1, uID);
        }
 
        String scriptJSURl = entity.getScriptJSURl();
        if (scriptJSURl != null) {
            stmt.bindString(2, scriptJSURl);
        }
        stmt.bindLong(3, entity.getTrackingScore());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key lives in column 1, the URL, not column 0; offset lets these columns start after
        // others in a wider cursor.
        return cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
    }    
    
    @Override
    public TrackingJSScript readEntity(Cursor cursor, int offset) {
        TrackingJSScript entity = new TrackingJSScript(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // uID
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // scriptJSURl
            cursor.getInt(offset + 2) // trackingScore
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, TrackingJSScript entity, int offset) {
        // Refreshes an existing instance in place using the same column layout as the
        // constructor-based readEntity.
        entity.setUID(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setScriptJSURl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTrackingScore(cursor.getInt(offset + 2));
     }
    
    @Override
    protected final String updateKeyAfterInsert(TrackingJSScript entity, long rowId) {
        // The key is the URL the caller supplied, so rowId is ignored and the entity keeps its key
        // unchanged.
        return entity.getScriptJSURl();
    }
    
    @Override
    public String getKey(TrackingJSScript entity) {
        if(entity != null) {
            return entity.getScriptJSURl();
        } else {
            return null;
        }
    }

    @Override    
    public boolean hasKey(TrackingJSScript entity) {
        // An entity without a URL counts as having no key.
        return entity.getScriptJSURl() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO write values back into existing instances, as the in-place
        // readEntity does.
        return true;
    }
    
}
