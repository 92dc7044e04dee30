/*
 * Creates, upgrades and downgrades the app's local SQLite database on top of SQLiteOpenHelper. A
 * fresh install gets the full current schema from createNew in one step. An upgrade runs update(),
 * which finds this class's @DbUpdate methods by reflection, keeps those whose target version lies
 * above the stored version and at most at the new one, sorts them by their order value and invokes
 * each in turn on the same database. A downgrade drops the tables listed in clean, rebuilds the
 * version 1 schema and replays every update from version 1. onOpen turns on foreign key
 * enforcement so the ON DELETE CASCADE links between tables take effect.
 */
package eu.symevia.sds.client.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A helper class for database management.
 * 
 * It will handle creating, updating and cleaning the local SQLite database.
 * Creation and clean up itself will be done in this class.<br />
 * For updating the database, add a new method that is annotated with the
 * {@link DbUpdate} annotation.
 */
public class DbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "sds.db";
    private static final int DATABASE_VERSION = 7;

    private static final String LOG_TAG = DbHelper.class.getSimpleName();


    /**
     * A null cursor factory selects the default cursors; the database is not opened here, so
     * onCreate, onUpgrade or onDowngrade run later, on the first request for a readable or
     * writable database.
     */
    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the version 7 schema directly, and no @DbUpdate method runs on a fresh install,
        // so a schema change made through a new update method has to be repeated in createNew as
        // well.
        createNew(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For example, a stored version 4 and a new version 7 run updateV5, updateV6 and updateV7,
        // in that order.
        update(db, oldVersion, newVersion);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // All local data is discarded: for a stored version 9 and a code version 7, the tables are
        // dropped, the version 1 schema is built, and updates 2 through 7 are replayed on top of
        // it.
        clean(db);
        createOriginal(db);
        update(db, 1, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // SQLite leaves foreign key enforcement off on each connection by default; without this
        // call, deleting a room or node would not cascade to its children or to rows in downloads
        // and image_downloads.
        db.setForeignKeyConstraintsEnabled(true);
    }


    /**
     * IF EXISTS lets this run on a database of any earlier version, where some of these tables,
     * such as rooms, files or image_downloads, were never created.
     */
    private void clean(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS server_data");
        db.execSQL("DROP TABLE IF EXISTS auth_data");
        db.execSQL("DROP TABLE IF EXISTS auth_token");
        db.execSQL("DROP TABLE IF EXISTS rooms");
        db.execSQL("DROP TABLE IF EXISTS nodes");
        db.execSQL("DROP TABLE IF EXISTS files");
        db.execSQL("DROP TABLE IF EXISTS uploads");
        db.execSQL("DROP TABLE IF EXISTS downloads");
        db.execSQL("DROP TABLE IF EXISTS image_downloads");
        db.execSQL("DROP TABLE IF EXISTS user");
        db.execSQL("DROP TABLE IF EXISTS encryption_password");
    }

    /**
     * Produces the same set of tables that the version 1 schema reaches after every update method
     * has run, plus the root rows of rooms and nodes.
     */
    private void createNew(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE auth_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "user_name TEXT, password TEXT, method TEXT, language TEXT)" + ";");

        db.execSQL("CREATE TABLE auth_token (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "access_token TEXT, " + "refresh_token TEXT" + ");");

        // parent_id points back into rooms, so with foreign keys on, deleting a room also deletes
        // every room below it.
        db.execSQL("CREATE TABLE rooms (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT COLLATE LOCALIZED, " + "client_version INTEGER, "
                + "server_version INTEGER, "
                + "parent_id INTEGER REFERENCES rooms (_id) ON DELETE CASCADE, "
                + "parent_path TEXT, "
                + "manage INTEGER NOT NULL DEFAULT 0, " + "read_node INTEGER NOT NULL DEFAULT 0, "
                + "create_node INTEGER NOT NULL DEFAULT 0, "
                + "change_node INTEGER NOT NULL DEFAULT 0, "
                + "delete_node INTEGER NOT NULL DEFAULT 0, "
                + "manage_ul_share INTEGER NOT NULL DEFAULT 0, "
                + "manage_dl_share INTEGER NOT NULL DEFAULT 0, "
                + "read_recycle_bin INTEGER NOT NULL DEFAULT 0, "
                + "restore_recycle_bin INTEGER NOT NULL DEFAULT 0, "
                + "delete_recycle_bin INTEGER NOT NULL DEFAULT 0" + ");");

        // Permission flags live directly on each node row; INTEGER columns with default 0 serve as
        // booleans.
        db.execSQL("CREATE TABLE nodes (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "type TEXT, " + "name TEXT COLLATE LOCALIZED, " + "extension TEXT, "
                + "size INTEGER, " + "client_version INTEGER, " + "server_version INTEGER, "
                + "count_children INTEGER, "
                + "parent_id INTEGER REFERENCES nodes (_id) ON DELETE CASCADE, "
                + "parent_path TEXT, " + "hash TEXT, " + "created_at TEXT, " + "created_by TEXT, "
                + "changed_at TEXT, " + "changed_by TEXT, " + "classification INTEGER, "
                + "notes TEXT, "
                + "count_upload_shares INTEGER NOT NULL DEFAULT 0, "
                + "count_download_shares INTEGER NOT NULL DEFAULT 0, "
                + "is_encrypted INTEGER NOT NULL DEFAULT 0, "
                + "is_favorite INTEGER NOT NULL DEFAULT 0, "
                + "manage INTEGER NOT NULL DEFAULT 0, " + "read_node INTEGER NOT NULL DEFAULT 0, "
                + "create_node INTEGER NOT NULL DEFAULT 0, "
                + "change_node INTEGER NOT NULL DEFAULT 0, "
                + "delete_node INTEGER NOT NULL DEFAULT 0, "
                + "manage_ul_share INTEGER NOT NULL DEFAULT 0, "
                + "manage_dl_share INTEGER NOT NULL DEFAULT 0, "
                + "read_recycle_bin INTEGER NOT NULL DEFAULT 0, "
                + "restore_recycle_bin INTEGER NOT NULL DEFAULT 0, "
                + "delete_recycle_bin INTEGER NOT NULL DEFAULT 0, "
                + "download_status INTEGER NOT NULL DEFAULT 0, "
                + "has_thumbnail INTEGER NOT NULL DEFAULT 0);");

        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "path TEXT, "
                + "name TEXT COLLATE LOCALIZED, " + "extension TEXT, " + "server_version INTEGER, "
                + "hash TEXT);");

        db.execSQL("CREATE TABLE uploads (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "batch_id INTEGER, " + "parent_id INTEGER, "
                + "file_uri TEXT, " + "file_name TEXT, " + "classification INTEGER, "
                + "status INTEGER NOT NULL DEFAULT 0, " + "bytes_send INTEGER, "
                + "bytes_total INTEGER, " + "error_code INTEGER);");

        // _id is both the primary key and a reference to nodes, so a node has at most one download
        // row, and that row is removed when the node is deleted.
        db.execSQL("CREATE TABLE downloads (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT "
                + "REFERENCES nodes (_id) ON DELETE CASCADE, "
                + "created_at INTEGER NOT NULL, " + "status INTEGER NOT NULL, "
                + "bytes_read INTEGER, "
                + "bytes_total INTEGER, "
                + "error_code INTEGER, "
                + "is_pinned INTEGER NOT NULL DEFAULT 0);");

        // Same one-row-per-node layout as downloads, without the is_pinned column.
        db.execSQL("CREATE TABLE image_downloads (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT "
                + "REFERENCES nodes (_id) ON DELETE CASCADE, "
                + "created_at INTEGER NOT NULL, " + "status INTEGER NOT NULL, "
                + "bytes_read INTEGER, "
                + "bytes_total INTEGER, "
                + "error_code INTEGER);");

        db.execSQL("CREATE TABLE user (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "first_name TEXT, "
                + "last_name TEXT, " + "email TEXT, "
                + "needs_accept_eula INTEGER NOT NULL DEFAULT 0, "
                + "needs_change_user_name INTEGER NOT NULL DEFAULT 0, "
                + "needs_change_password INTEGER NOT NULL DEFAULT 0, "
                + "has_encryption_enabled INTEGER NOT NULL DEFAULT 0);");

        db.execSQL(
                "CREATE TABLE server_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, version TEXT, auth_methods TEXT NOT NULL DEFAULT '',"
                        + "allow_weak_passwords INTEGER NOT NULL DEFAULT 0, "
                        + "eula_active INTEGER NOT NULL DEFAULT 0);");

        db.execSQL("CREATE TABLE encryption_password (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "password TEXT);");

        // Root rows with _id 0 exist so that a row whose parent_id is 0 satisfies the foreign key
        // on parent_id once enforcement is on.
        ContentValues roomRootNodeValues = new ContentValues();
        roomRootNodeValues.put("_id", 0L);
        roomRootNodeValues.put("name", "");
        roomRootNodeValues.put("parent_path", "");

        ContentValues nodeRootNodeValues = new ContentValues();
        nodeRootNodeValues.put("_id", 0L);
        nodeRootNodeValues.put("type", "root");
        nodeRootNodeValues.put("name", "");
        nodeRootNodeValues.put("extension", "");
        nodeRootNodeValues.put("parent_path", "");

        // Inserting _id 0 explicitly into an AUTOINCREMENT table still lets later automatic ids
        // start at 1.
        db.insert("rooms", null, roomRootNodeValues);
        db.insert("nodes", null, nodeRootNodeValues);
    }

    /**
     * Creates the original (version 1) database schema.
     */
    private void createOriginal(SQLiteDatabase db) {
        // Reached only from onDowngrade, where it serves as the version 1 base that update(db, 1,
        // newVersion) expects: auth_token has a single token column, and the rooms, files,
        // image_downloads and encryption_password tables do not exist yet.
        db.execSQL("CREATE TABLE auth_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "user_name TEXT, password TEXT, method TEXT, language TEXT)" + ";");

        db.execSQL("CREATE TABLE auth_token (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "token TEXT" + ");");

        // Unlike later versions, parent_id cascades on update only, and there are no permission or
        // version columns.
        db.execSQL("CREATE TABLE nodes (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "type TEXT, "
                + "name TEXT COLLATE LOCALIZED, " + "extension TEXT, " + "size INTEGER, "
                + "download_status INTEGER NOT NULL DEFAULT 0, "
                + "count_children INTEGER, "
                + "parent_id INTEGER REFERENCES nodes (_id) ON UPDATE CASCADE, "
                + "parent_path TEXT, "
                + "hash TEXT, " + "created_at TEXT, " + "created_by TEXT, "
                + "changed_at TEXT, " + "changed_by TEXT, " + "classification INTEGER, "
                + "notes TEXT, "
                + "count_upload_shares INTEGER NOT NULL DEFAULT 0, "
                + "count_download_shares INTEGER NOT NULL DEFAULT 0, "
                + "is_encrypted INTEGER NOT NULL DEFAULT 0, "
                + "is_favorite INTEGER NOT NULL DEFAULT 0, "
                + "has_thumbnail INTEGER NOT NULL DEFAULT 0);");

        db.execSQL(
                "CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT REFERENCES nodes (_id) ON DELETE CASCADE, "
                        + "created_at INTEGER NOT NULL, " + "status INTEGER NOT NULL, "
                        + "bytes_read INTEGER, "
                        + "bytes_total INTEGER, "
                        + "error_code INTEGER, "
                        + "is_pinned INTEGER NOT NULL DEFAULT 0);");

        db.execSQL("CREATE TABLE uploads (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "parent_id INTEGER, "
                + "file_uri TEXT, " + "file_name TEXT, " + "classification INTEGER, "
                + "status INTEGER NOT NULL DEFAULT 0, " + "bytes_send INTEGER, "
                + "bytes_total INTEGER, "
                + "error_code INTEGER);");

        db.execSQL("CREATE TABLE user (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "first_name TEXT, "
                + "last_name TEXT, " + "email TEXT, "
                + "needs_accept_eula INTEGER NOT NULL DEFAULT 0, "
                + "needs_change_user_name INTEGER NOT NULL DEFAULT 0, "
                + "needs_change_password INTEGER NOT NULL DEFAULT 0);");

        db.execSQL(
                "CREATE TABLE server_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, version TEXT, auth_methods TEXT NOT NULL DEFAULT '',"
                        + "allow_weak_passwords INTEGER NOT NULL DEFAULT 0, "
                        + "eula_active INTEGER NOT NULL DEFAULT 0);");

        // Only the nodes root is inserted, because rooms does not exist in version 1.
        ContentValues rootNodeValues = new ContentValues();
        rootNodeValues.put("_id", 0L);
        rootNodeValues.put("type", "root");
        rootNodeValues.put("name", "");
        rootNodeValues.put("extension", "");
        rootNodeValues.put("parent_path", "");

        db.insert("nodes", null, rootNodeValues);
    }

    /**
     * Executes the needed updates.
     * 
     * @param db
     *            The SQLite database
     * @param oldVersion
     *            The current database version
     * @param newVersion
     *            The target version of the database
     */
    private void update(SQLiteDatabase db, int oldVersion, int newVersion) {
        // getDeclaredMethods includes private methods but returns them in no fixed order, which is
        // why the list is sorted before anything runs.
        ArrayList<Method> updateMethods = new ArrayList<>();
        for (Method m : getClass().getDeclaredMethods()) {
            if (m.isAnnotationPresent(DbUpdate.class)) {
                int version = m.getAnnotation(DbUpdate.class).newVersion();
                // Half-open range: for oldVersion 4 and newVersion 7, methods with newVersion 5, 6
                // and 7 pass, while 4 and anything above 7 are skipped.
                if (version > oldVersion && version <= newVersion) {
                    updateMethods.add(m);
                }
            }
        }

        // Methods run in ascending order of their order attribute; the annotation's oldVersion
        // attribute is not read here.
        Collections.sort(updateMethods, new Comparator<Method>() {
            @Override
            public int compare(Method m1, Method m2) {
                int order1 = m1.getAnnotation(DbUpdate.class).order();
                int order2 = m2.getAnnotation(DbUpdate.class).order();
                // The subtraction is safe because order values are small positive numbers, here 1
                // to 6.
                return order1 - order2;
            }
        });

        Log.i(LOG_TAG, String.format("Executing updates from V%d.", oldVersion));
        for (Method m : updateMethods) {
            // SQLiteOpenHelper runs this inside one transaction. A step that throws aborts the
            // update, so the transaction is rolled back and the old version is kept.
            try {
                DbUpdate update = m.getAnnotation(DbUpdate.class);

                Log.i(LOG_TAG, String.format("Executing update V%d.", update.newVersion()));
                // Any exception thrown inside the update method arrives here wrapped in an
                // InvocationTargetException.
                m.invoke(this, db);
                Log.i(LOG_TAG, String.format("Completed update V%d.", update.newVersion()));
            } catch (Exception e) {
                e.printStackTrace();
                // Rethrowing unchecked lets the failure leave onUpgrade or onDowngrade; the step's
                // own exception is the cause of the wrapped InvocationTargetException.
                throw new RuntimeException(e);
            }
        }
    }


    @DbUpdate(newVersion = 2, oldVersion = 1, order = 1)
    @SuppressWarnings("unused")
    private void updateV2(SQLiteDatabase db) {
        // Drops every cached node row and recreates the table so that parent_id cascades on delete
        // instead of on update.
        db.execSQL("DROP TABLE IF EXISTS nodes;");

        db.execSQL("CREATE TABLE nodes (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "type TEXT, "
                + "name TEXT COLLATE LOCALIZED, " + "extension TEXT, " + "size INTEGER, "
                + "count_children INTEGER, "
                + "parent_id INTEGER REFERENCES nodes (_id) ON DELETE CASCADE, "
                + "parent_path TEXT, " + "hash TEXT, " + "created_at TEXT, " + "created_by TEXT, "
                + "changed_at TEXT, " + "changed_by TEXT, " + "classification INTEGER, "
                + "notes TEXT, "
                + "count_upload_shares INTEGER NOT NULL DEFAULT 0, "
                + "count_download_shares INTEGER NOT NULL DEFAULT 0, "
                + "is_encrypted INTEGER NOT NULL DEFAULT 0, "
                + "is_favorite INTEGER NOT NULL DEFAULT 0, "
                + "download_status INTEGER NOT NULL DEFAULT 0, "
                + "has_thumbnail INTEGER NOT NULL DEFAULT 0);");

        // One permissions row per node, keyed by that node's _id and deleted along with it.
        db.execSQL("CREATE TABLE node_permissions (_id INTEGER PRIMARY KEY AUTOINCREMENT "
                + "REFERENCES nodes (_id) ON DELETE CASCADE, "
                + "manage INTEGER NOT NULL DEFAULT 0, " + "read_node INTEGER NOT NULL DEFAULT 0, "
                + "create_node INTEGER NOT NULL DEFAULT 0, "
                + "change_node INTEGER NOT NULL DEFAULT 0, "
                + "delete_node INTEGER NOT NULL DEFAULT 0, "
                + "manage_ul_share INTEGER NOT NULL DEFAULT 0, "
                + "manage_dl_share INTEGER NOT NULL DEFAULT 0, "
                + "read_recycle_bin INTEGER NOT NULL DEFAULT 0, "
                + "restore_recycle_bin INTEGER NOT NULL DEFAULT 0, "
                + "delete_recycle_bin INTEGER NOT NULL DEFAULT 0);");

        // The root row is inserted again because dropping the table removed it.
        ContentValues rootNodeValues = new ContentValues();
        rootNodeValues.put("_id", 0L);
        rootNodeValues.put("type", "root");
        rootNodeValues.put("name", "");
        rootNodeValues.put("extension", "");
        rootNodeValues.put("parent_path", "");

        db.insert("nodes", null, rootNodeValues);
    }

    @DbUpdate(newVersion = 3, oldVersion = 2, order = 2)
    @SuppressWarnings("unused")
    private void updateV3(SQLiteDatabase db) {
        // SQLite needs a non-null default when adding a NOT NULL column, so existing user rows get
        // 0.
        db.execSQL("ALTER TABLE user ADD COLUMN has_encryption_enabled INTEGER NOT NULL DEFAULT 0;");

        db.execSQL("CREATE TABLE encryption_password (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "password TEXT);");
    }

    @DbUpdate(newVersion = 4, oldVersion = 3, order = 3)
    @SuppressWarnings("unused")
    private void updateV4(SQLiteDatabase db) {
        // Rows already in nodes get NULL for both new columns.
        db.execSQL("ALTER TABLE nodes ADD COLUMN client_version INTEGER;");
        db.execSQL("ALTER TABLE nodes ADD COLUMN server_version INTEGER;");

        // Each files row shares its _id with a node and is deleted along with that node.
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT "
                + "REFERENCES nodes (_id) ON DELETE CASCADE, " + "path TEXT, " + "name TEXT, "
                + "extension TEXT, " + "server_version INTEGER NOT NULL DEFAULT 0, "
                + "hash TEXT);");
    }

    @DbUpdate(newVersion = 5, oldVersion = 4, order = 4)
    @SuppressWarnings("unused")
    private void updateV5(SQLiteDatabase db) {
        // The single token column is split into two by renaming the old table, creating the new
        // one, copying the rows and then dropping the old table.
        db.execSQL("ALTER TABLE auth_token RENAME TO auth_token_old;");

        db.execSQL("CREATE TABLE auth_token (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "access_token TEXT, " + "refresh_token TEXT" + ");");

        // Copies by column position: the old token goes to access_token, refresh_token is left
        // NULL, and each _id is kept.
        db.execSQL("INSERT INTO auth_token SELECT _id, token, NULL FROM auth_token_old;");

        db.execSQL("DROP TABLE IF EXISTS auth_token_old;");
    }

    @DbUpdate(newVersion = 6, oldVersion = 5, order = 5)
    @SuppressWarnings("unused")
    private void updateV6(SQLiteDatabase db) {
        // Permission columns move onto nodes, so node_permissions is dropped along with all cached
        // node rows, and nodes is rebuilt with the new layout.
        db.execSQL("DROP TABLE IF EXISTS node_permissions;");
        db.execSQL("DROP TABLE IF EXISTS nodes;");

        // rooms is new in this version and mirrors the room-related columns of nodes.
        db.execSQL("CREATE TABLE rooms (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT COLLATE LOCALIZED, " + "client_version INTEGER, "
                + "server_version INTEGER, "
                + "parent_id INTEGER REFERENCES rooms (_id) ON DELETE CASCADE, "
                + "parent_path TEXT, "
                + "manage INTEGER NOT NULL DEFAULT 0, " + "read_node INTEGER NOT NULL DEFAULT 0, "
                + "create_node INTEGER NOT NULL DEFAULT 0, "
                + "change_node INTEGER NOT NULL DEFAULT 0, "
                + "delete_node INTEGER NOT NULL DEFAULT 0, "
                + "manage_ul_share INTEGER NOT NULL DEFAULT 0, "
                + "manage_dl_share INTEGER NOT NULL DEFAULT 0, "
                + "read_recycle_bin INTEGER NOT NULL DEFAULT 0, "
                + "restore_recycle_bin INTEGER NOT NULL DEFAULT 0, "
                + "delete_recycle_bin INTEGER NOT NULL DEFAULT 0" + ");");

        db.execSQL("CREATE TABLE nodes (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "type TEXT, " + "name TEXT COLLATE LOCALIZED, " + "extension TEXT, "
                + "size INTEGER, " + "client_version INTEGER, " + "server_version INTEGER, "
                + "count_children INTEGER, "
                + "parent_id INTEGER REFERENCES nodes (_id) ON DELETE CASCADE, "
                + "parent_path TEXT, " + "hash TEXT, " + "created_at TEXT, " + "created_by TEXT, "
                + "changed_at TEXT, " + "changed_by TEXT, " + "classification INTEGER, "
                + "notes TEXT, "
                + "count_upload_shares INTEGER NOT NULL DEFAULT 0, "
                + "count_download_shares INTEGER NOT NULL DEFAULT 0, "
                + "is_encrypted INTEGER NOT NULL DEFAULT 0, "
                + "is_favorite INTEGER NOT NULL DEFAULT 0, "
                + "manage INTEGER NOT NULL DEFAULT 0, " + "read_node INTEGER NOT NULL DEFAULT 0, "
                + "create_node INTEGER NOT NULL DEFAULT 0, "
                + "change_node INTEGER NOT NULL DEFAULT 0, "
                + "delete_node INTEGER NOT NULL DEFAULT 0, "
                + "manage_ul_share INTEGER NOT NULL DEFAULT 0, "
                + "manage_dl_share INTEGER NOT NULL DEFAULT 0, "
                + "read_recycle_bin INTEGER NOT NULL DEFAULT 0, "
                + "restore_recycle_bin INTEGER NOT NULL DEFAULT 0, "
                + "delete_recycle_bin INTEGER NOT NULL DEFAULT 0, "
                + "download_status INTEGER NOT NULL DEFAULT 0, "
                + "has_thumbnail INTEGER NOT NULL DEFAULT 0);");

        // Both roots are inserted because rooms is new and the nodes table was just recreated
        // empty.
        ContentValues roomRootNodeValues = new ContentValues();
        roomRootNodeValues.put("_id", 0L);
        roomRootNodeValues.put("name", "");
        roomRootNodeValues.put("parent_path", "");

        ContentValues nodeRootNodeValues = new ContentValues();
        nodeRootNodeValues.put("_id", 0L);
        nodeRootNodeValues.put("type", "root");
        nodeRootNodeValues.put("name", "");
        nodeRootNodeValues.put("extension", "");
        nodeRootNodeValues.put("parent_path", "");

        db.insert("rooms", null, roomRootNodeValues);
        db.insert("nodes", null, nodeRootNodeValues);
    }

    @DbUpdate(newVersion = 7, oldVersion = 6, order = 6)
    @SuppressWarnings("unused")
    private void updateV7(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE image_downloads (" + "_id INTEGER PRIMARY KEY AUTOINCREMENT "
                + "REFERENCES nodes (_id) ON DELETE CASCADE, "
                + "created_at INTEGER NOT NULL, " + "status INTEGER NOT NULL, "
                + "bytes_read INTEGER, "
                + "bytes_total INTEGER, "
                + "error_code INTEGER);");

        // Existing uploads rows get NULL for batch_id.
        db.execSQL("ALTER TABLE uploads ADD COLUMN batch_id INTEGER;");
    }
}
