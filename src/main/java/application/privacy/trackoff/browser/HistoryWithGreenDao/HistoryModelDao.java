/*
 * Maps HistoryModel objects to rows of the HISTORY_MODEL SQLite table for greenDAO, which calls
 * these methods when it inserts, loads or updates entities. One column order must agree in four
 * places: the Properties ordinals, the CREATE TABLE column list, the bind indices (ordinal plus
 * one) and the cursor reads (offset plus ordinal). Entities are keyed by a nullable Long id that
 * the database assigns on insert and that updateKeyAfterInsert copies back into the object. The
 * static createTable and dropTable set up or remove the schema and take the database handle
 * directly.
 */
package application.privacy.trackoff.browser.HistoryWithGreenDao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import application.privacy.trackoff.browser.bookmarks.DaoSession;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class HistoryModelDao extends AbstractDao<HistoryModel, Long> {

    /**
     * Table name for greenDAO; createTable and dropTable spell the quoted name as their own
     * literal, so a rename has to change all three.
     */
    public static final String TABLENAME = "HISTORY_MODEL";

    /**
     * Properties of entity HistoryModel.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 is the primary key column _id, which is why the flag is true only here.
         * Ordinals must match the column order below. For example, HistoryUrl at ordinal 2 is
         * bound at index 3 in bindValues and read at offset + 2 in readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property HistoryTitle = new Property(1, String.class, "historyTitle", false, "HISTORY_TITLE");
        public final static Property HistoryUrl = new Property(2, String.class, "historyUrl", false, "HISTORY_URL");
        public final static Property HistoryVisitTime = new Property(3, String.class, "historyVisitTime", false, "HISTORY_VISIT_TIME");
        /**
         * Both int properties map to NOT NULL columns, which is why bindValues always binds them
         * and readEntity never checks them for null.
         */
        public final static Property HistoryItemType = new Property(4, int.class, "historyItemType", false, "HISTORY_ITEM_TYPE");
        public final static Property CountOfRecords = new Property(5, int.class, "countOfRecords", false, "COUNT_OF_RECORDS");
    }


    public HistoryModelDao(DaoConfig config) {
        super(config);
    }

    public HistoryModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS, so running it
        // against an existing schema does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"HISTORY_MODEL\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"HISTORY_TITLE\" TEXT," + // 1: historyTitle
                "\"HISTORY_URL\" TEXT," + // 2: historyUrl
                "\"HISTORY_VISIT_TIME\" TEXT," + // 3: historyVisitTime
                "\"HISTORY_ITEM_TYPE\" INTEGER NOT NULL ," + // 4: historyItemType
                "\"COUNT_OF_RECORDS\" INTEGER NOT NULL );"); // 5: countOfRecords

    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"HISTORY_MODEL\"";
        db.execSQL(sql);
    }


    @Override
    protected final void bindValues(DatabaseStatement stmt, HistoryModel entity) {
        // A reused statement keeps its earlier bindings, so it is cleared first. Any null field
        // skipped below is then sent as SQL NULL rather than a previous row's value. A null id
        // therefore lets AUTOINCREMENT choose the key.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String historyTitle = entity.getHistoryTitle();
        if (historyTitle != null) {
            stmt.bindString(2, historyTitle);
        }

        String historyUrl = entity.getHistoryUrl();
        if (historyUrl != null) {
            stmt.bindString(3, historyUrl);
        }

        String historyVisitTime = entity.getHistoryVisitTime();
        if (historyVisitTime != null) {
            stmt.bindString(4, historyVisitTime);
        }
        // The primitive ints are always bound, matching their NOT NULL columns.
        stmt.bindLong(5, entity.getHistoryItemType());
        stmt.bindLong(6, entity.getCountOfRecords());
    }

    /**
     * Same binding as the DatabaseStatement variant, but for a raw Android SQLiteStatement. The
     * two must change together, or rows written through the two paths would differ.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, HistoryModel entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String historyTitle = entity.getHistoryTitle();
        if (historyTitle != null) {
            stmt.bindString(2, historyTitle);
        }

        String historyUrl = entity.getHistoryUrl();
        if (historyUrl != null) {
            stmt.bindString(3, historyUrl);
        }

        String historyVisitTime = entity.getHistoryVisitTime();
        if (historyVisitTime != null) {
            stmt.bindString(4, historyVisitTime);
        }
        stmt.bindLong(5, entity.getHistoryItemType());
        stmt.bindLong(6, entity.getCountOfRecords());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at the given offset and returns null for a NULL value, so a
        // row without a key is not taken for id 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public HistoryModel readEntity(Cursor cursor, int offset) {
        // Builds a new entity from the six columns starting at offset, which lets a row be read
        // from a cursor whose columns for this table do not start at 0. Text columns turn NULL
        // into null. Int columns are read directly because the schema forbids NULL there.
        HistoryModel entity = new HistoryModel(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // historyTitle
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // historyUrl
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // historyVisitTime
                cursor.getInt(offset + 4), // historyItemType
                cursor.getInt(offset + 5)// countOfRecords
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, HistoryModel entity, int offset) {
        // Refills an existing object in place instead of creating one, using the same offsets as
        // the variant above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setHistoryTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setHistoryUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setHistoryVisitTime(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setHistoryItemType(cursor.getInt(offset + 4));
        entity.setCountOfRecords(cursor.getInt(offset + 5));
    }

    @Override
    protected final Long updateKeyAfterInsert(HistoryModel entity, long rowId) {
        // Writes the row id that SQLite assigned on insert into the entity, so a later update or
        // delete of this same object finds its row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(HistoryModel entity) {
        // A null entity yields a null key rather than an exception.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(HistoryModel entity) {
        // Unlike getKey, this expects a non-null entity. True means the row was already inserted
        // or the id was set by hand.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Declares the entity mutable to greenDAO, matching the setters this class calls on it in
        // readEntity and updateKeyAfterInsert.
        return true;
    }

}
