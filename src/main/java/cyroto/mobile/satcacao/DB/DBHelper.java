/*
 * Keeps one shared SQLiteOpenHelper for the app and wraps all reads and writes to its SQLite
 * database. On first creation it runs each CREATE statement from DBCreation and seeds that table
 * from a pipe-separated asset file; an upgrade drops every user table and rebuilds the same way.
 * The query methods build SQL by joining strings and return either an open Cursor, which the
 * caller must close, or a plain value. Many write and count methods close the database after one
 * use, so the next call reopens it through getWritableDatabase or getReadableDatabase. Errors are
 * mostly printed and turned into null, false, -1 or "".
 */
package cyroto.mobile.satcacao.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;

import cyroto.mobile.satcacao.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBHelper extends SQLiteOpenHelper implements AutoCloseable {

    /**
     * Holds the single helper once getInstance has built it; it stays null until the first call.
     */
    public static DBHelper instance;

    /**
     * Lazy singleton: only the first call builds the helper. Later calls return that same object
     * and ignore their arguments, so a different name or version passed later has no effect.
     */
    public static DBHelper getInstance(final Context context, final String DB_NAME, final SQLiteDatabase.CursorFactory factory, final int DATABASE_VERSION) {
        if (instance == null) {
            instance = new DBHelper(context, DB_NAME, factory, DATABASE_VERSION);
        }
        return instance;
    }// getInstance

    /**
     * Context kept from construction; fillTable reads the "db" asset folder through it.
     */
    Context cntxt;
    /**
     * Maps a table name to the SQL that creates it. onCreate and dropAll both refill it from a new
     * DBCreation before use.
     */
    Map<String, String> Declarations;

    /**
     * Private so that instances come only from getInstance.
     */
    private DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        this.cntxt = context;
    }//constructor


    /**
     * Runs on every open, so write-ahead logging is switched off each time, not just once after
     * creation.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.disableWriteAheadLogging();
    }

    /**
     * For each declared table, runs its CREATE statement and then seeds it with fillTable. A
     * failure in any step is caught and printed, which ends the loop there, so the remaining
     * tables are neither created nor seeded.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            Declarations = new DBCreation().getDeclarations();

            for (Map.Entry<String, String> stringStringEntry : Declarations.entrySet()) {
                db.execSQL(stringStringEntry.getValue());
                fillTable(db, stringStringEntry.getKey());
            }

            db.disableWriteAheadLogging();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }//onCreate

    /**
     * Has no migration steps: every user table is dropped and onCreate rebuilds and reseeds the
     * schema, so all stored rows are lost on a version change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            dropAllTables(db, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//onUpgrade

    void dropAll(SQLiteDatabase db, boolean todo) {
        Declarations = new DBCreation().getDeclarations();

        for (Map.Entry<String, String> stringStringEntry : Declarations.entrySet()) {
            db.execSQL("drop table if exists "+stringStringEntry.getKey()+";");
        }

        if (todo) {
            onCreate(db);
        }
    }

    /**
     * Unlike dropAll, this finds tables through sqlite_master, so tables missing from the
     * declarations are dropped too.
     */
    void dropAllTables(SQLiteDatabase db, boolean todo) {
        //saca tablas del DB
        List<String> verificTablesList = new ArrayList<>();
        // Column 1 of sqlite_master is the object name; the filter keeps only tables, leaving out
        // indexes, views and triggers.
        Cursor verificTables = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table';", null);
        verificTables.moveToFirst();

        //agarra todo
        String tableName;
        // The list is built first and the cursor closed before any DROP runs, so the schema does
        // not change while the cursor is still walking it.
        while (!verificTables.isAfterLast()) {
            tableName = verificTables.getString(1);

            // system tables are kept
            if (!tableName.equals("android_metadata") && !tableName.equals("sqlite_sequence")) verificTablesList.add(tableName);
            verificTables.moveToNext();
        }
        verificTables.close();

        for (String nombreTablaActual : verificTablesList) {
            db.execSQL("DROP TABLE IF EXISTS " + nombreTablaActual + ";" + "VACUUM;");
        }

        if (todo) {
            onCreate(db);
        }
    }//dropAllTables

    /**
     * Seeds one table from assets/db/<table>.txt. It returns true when the file is missing or
     * empty and no insert runs, false on an IOException or SQLiteException. All INSERT statements
     * are built first and run only after the whole file has been read.
     */
    public boolean fillTable(SQLiteDatabase db, String table) {
        try {

            // Keys run 1, 2, 3 in the order the batches are finished, one key per INSERT
            // statement.
            Map<Integer, String> contenido = new HashMap<>();
            StringBuilder datos = new StringBuilder();

            try {
                String fileLines = "db/" + table + ".txt";
                String[] assets = cntxt.getAssets().list("db");
                List<String> files = Arrays.asList(assets);

                // The folder listing is checked first, so a table without a seed file is skipped
                // and still counts as success.
                if (files.contains(table + ".txt")) {

                    try (InputStream is = cntxt.getAssets().open(fileLines)) {
                        // available() only decides whether the stream has anything to read; a zero
                        // size skips all parsing.
                        int size = is.available();

                        if (size > 0) {

                            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

                            // first line holds the column names; rows are batched 200 per INSERT
                            String line;
                            String qryHeader = "", qryBase = "", insert;
                            int cont = 0;
                            boolean header = true;
                            while ((line = reader.readLine()) != null) {
                                String[] columns = line.split("\\|");

                                // Example: a header "id|name" becomes "INSERT INTO t ( id,name)
                                // VALUES ". The substring step cuts the last comma after the final
                                // column.
                                if (header) {
                                    insert = "INSERT INTO " + table + " ( ";
                                    for (int i = 0; i < columns.length; i++) {
                                        insert += columns[i] + ",";
                                    }
                                    insert = insert.substring(0, insert.length() - 1);
                                    qryHeader = insert + ")  VALUES ";
                                    qryBase = qryHeader;
                                    header = false;
                                    continue;
                                }

                                // Each field is put in single quotes after the text \*n is turned
                                // into a real newline and double quotes are removed. The row
                                // "1|Foo" becomes "('1','Foo'),".
                                insert = "(";
                                for (int i = 0; i < columns.length; i++) {
                                    insert += "'" + columns[i]
                                            .replace("\\*n", "\n")
                                            .replace("\"", "")
                                            + "',";
                                }
                                insert = insert.substring(0, insert.length() - 1) + "),";
                                qryBase = qryBase + insert;
                                cont++;
                                // Example with 450 data rows: batches of 200, 200 and 50 rows go
                                // into keys 1, 2 and 3. After each full batch the buffer goes back
                                // to the bare header.
                                if (cont == 200) {
                                    qryBase = qryBase.substring(0, qryBase.length() - 1) + ";";
                                    contenido.put(contenido.size() + 1, qryBase);
                                    qryBase = qryHeader;
                                    cont = 0;
                                }

                            }
                            // Flushes the last partial batch. A file with only a header line has
                            // cont 0 and produces no INSERT.
                            if (cont > 0) {
                                qryBase = qryBase.substring(0, qryBase.length() - 1) + ";";
                                contenido.put(contenido.size() + 1, qryBase);
                            }
                        }
                    }

                }


            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            // Only a SQLiteException here becomes false. Batches that already ran stay in the
            // table, because no transaction wraps them.
            Set<Integer> llaves = contenido.keySet();
            for (Integer llave : llaves) {
                db.execSQL(contenido.get(llave));
            }
            return true;

        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * specialFields is put into the SELECT as written. It must list at least two columns, because
     * ORDER BY 2 sorts by the second one; otherwise the query fails and null is returned.
     */
    public Cursor selectFromTable(String table, String specialFields) {
        Cursor result = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            String qry = "SELECT " + specialFields + " FROM " + table + " ORDER BY 2";
            result = db.rawQuery(qry, null);
        } catch (SQLiteException exc) {
            exc.printStackTrace();
        }

        return result;
    }//selectFromTable

    /**
     * Takes its columns from getFieldsForCombo, "id, name", so rows come back sorted by name.
     */
    public Cursor selectFromTableForCbo(String table) {
        Cursor result = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String qry = "SELECT " + getFieldsForCombo(table) + " FROM " + table + " ORDER BY 2";
            result = db.rawQuery(qry, null);
        } catch (SQLiteException exc) {
            exc.printStackTrace();
        }

        return result;
    }//selectFromTableForCbo

    /**
     * Returns one row with the single column Cuenta. "WHERE 1 = 1" gives the optional status
     * filter a clause to attach to with AND.
     */
    public Cursor getCountFromTable(String table, boolean estaEnFunci) {
        Cursor result = null;
        String doEstaEnFunci = "";

        if (estaEnFunci) doEstaEnFunci = " AND status = 1 ";

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String qry = "SELECT COUNT(1) AS Cuenta FROM " + table +
                    " WHERE 1 = 1 " + doEstaEnFunci;

            result = db.rawQuery(qry, null);
        } catch (SQLiteException exc) {
            exc.printStackTrace();
        }

        return result;
    }//getCountFromTable

    /**
     * Returns catcampos rows inside a rectangle around the given point, not a circle. The
     * distances in Constants are turned into degrees at 111000 m per degree. Example: 555 m gives
     * about 0.005, so latitudes from Lat-0.005 to Lat+0.005 qualify. The same factor is used for
     * longitude.
     */
    public Cursor getNearlyPoints(Double Lat, Double Lng) {
        Cursor result = null;

        Double metrosPorGrado = 111000.0d;
        Double distLat = Constants.distLat / metrosPorGrado;
        Double distLng = Constants.distLon / metrosPorGrado;

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            // The Double bounds go into the SQL as text, and SQLite works out each lower and upper
            // bound as an expression.
            String qry = "SELECT " + Constants.fld_ubicacion_id + ", " + Constants.fld_ubicacion_name + ", longitud, " +
                    "latitud " +
                    "FROM catcampos " +
                    "WHERE  longitud BETWEEN (" + Lng + " - " + distLng + " ) AND (" + Lng + " + " + distLng + " ) " +
                    " AND  latitud BETWEEN (" + Lat + " - " + distLat + " ) AND (" + Lat + " + " + distLat + " ) " +

                    "";
            result = db.rawQuery(qry, null);
        } catch (SQLiteException exc) {
            exc.printStackTrace();
        }

        return result;
    }//getNearlyPoints

    /**
     * Uses the same rectangle as the other overload, but selects the literal id column plus
     * table_id. It also leaves out any campo that already has a muestreo row dated today with
     * status 1 or 2.
     */
    public Cursor getNearlyPoints(Double Lat, Double Lng, boolean vieneDeCDIR) {
        Cursor result = null;

        Double metrosPorGrado = 111000.0d;
        Double distLat = Constants.distLat / metrosPorGrado;
        Double distLng = Constants.distLon / metrosPorGrado;

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = "SELECT id, " + Constants.fld_ubicacion_name + ", longitud, " +
                    "latitud, table_id " +
                    "FROM catcampos " +
                    "WHERE  longitud BETWEEN (" + Lng + " - " + distLng + " ) AND (" + Lng + " + " + distLng + " ) " +
                    " AND  latitud BETWEEN (" + Lat + " - " + distLat + " ) AND (" + Lat + " + " + distLat + " ) " +
                    " AND id NOT IN " +
                    "( SELECT DISTINCT campo_id FROM  muestreo WHERE  " + Constants.nomFecha + " = '" + DateFormat.format("yyyy-MM-dd", new Date()).toString() + "' " +
                    " AND status BETWEEN 1 AND 2) "+
                    "";
            result = db.rawQuery(qry, null);
        } catch (SQLiteException exc) {
            exc.printStackTrace();
        }

        return result;
    }//getNearlyPoints

    /**
     * Row column 0 is a constant 1 and column 1 is the table name. Besides the system tables,
     * muestreo and detalles_muestreo are also left out of this list.
     */
    public Cursor getTablesFromDatabaseForSync() {
        Cursor result = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = "SELECT 1, name FROM sqlite_master " +
                    "WHERE type='table' AND name NOT IN ('android_metadata', 'sqlite_sequence', 'muestreo', 'detalles_muestreo') " +
                    "ORDER BY name";
            result = db.rawQuery(qry, null);

        } catch (SQLiteException exc) {
            exc.printStackTrace();
        }
        return result;

    }

    /**
     * Collects the table names into a HashSet, so the array order is not the name order the SQL
     * sorts by. Returns null on a SQLiteException.
     */
    public String[] getTablesFromDatabase(boolean iniciarSync) {
        HashSet<String> res = new HashSet<>();

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = "SELECT 1, name FROM sqlite_master " +
                    "WHERE type='table' AND name NOT IN ('android_metadata', 'sqlite_sequence') " +
                    "ORDER BY name";
            Cursor result = db.rawQuery(qry, null);


            if (result.moveToFirst()) {
                do {
                    res.add(result.getString(1));
                } while (result.moveToNext());
            }
            result.close();

            return res.toArray(new String[res.size()]);

        } catch (SQLiteException exc) {
            exc.printStackTrace();
            return null;
        }

    }

    /**
     * Each entry in excluidas drops every table whose name contains it as a substring. Example:
     * {"cat"} adds "AND (name NOT LIKE '%cat%' )", which hides catcampos as well as any other name
     * containing cat.
     */
    public Cursor getTablesFromDatabase(HashSet<String> excluidas) {
        Cursor result = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            String notLike = "(";
            String qry = "SELECT 1, name FROM sqlite_master " +
                    "WHERE type='table' AND name NOT IN ('android_metadata', 'sqlite_sequence') ";
            for (String s : excluidas) {
                notLike += "name NOT LIKE '%" + s + "%' AND ";
            }//for excluidas

            if (!excluidas.isEmpty()) {
                // Cutting the last four characters removes the trailing "AND " and keeps a space
                // before the closing bracket.
                String filtronot = notLike.substring(0, notLike.length() - 4) + ")";
                qry = "SELECT 1, name FROM sqlite_master " +
                        "WHERE type='table' AND name NOT IN ('android_metadata', 'sqlite_sequence')  AND " +
                        filtronot;
            }

            // Appended with no leading space in both branches, which works because the text before
            // it ends in ")" or a space. UNICODE is a collation that Android's SQLite provides.
            qry += "ORDER BY name COLLATE UNICODE";

            result = db.rawQuery(qry, null);

        } catch (SQLiteException exc) {
            exc.printStackTrace();
        }
        return result;
    }//getTablesFromDatabase


    /**
     * execSQL takes one statement per call, so the text is split on ";". Example: "DELETE FROM t;
     * VACUUM;" splits into "DELETE FROM t" and " VACUUM"; split drops the trailing empty piece.
     * The delete runs before VACUUM so the freed space is reclaimed.
     */
    public boolean vacuumTable(String nombreTabla) {
        try {
            String qry = "DELETE FROM " + nombreTabla + "; " +
                    "VACUUM;";

            final SQLiteDatabase db = this.getWritableDatabase();
            // execSQL runs one statement at a time
            for (String statement : qry.split(";")) {
                db.execSQL(statement);
            }
            db.close();
            return true;
        } catch (Exception exc) {
            exc.printStackTrace();
            return false;
        }
    }

    /**
     * Runs exactly one statement with no result and closes the database afterwards. Only a
     * SQLiteException is turned into false.
     */
    public boolean execute(String qry) {
        try {
            final SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(qry);
            db.close();
            return true;
        } catch (SQLiteException exc) {
            exc.printStackTrace();
            return false;
        }
    }


    /**
     * filter is a raw WHERE clause with no bound arguments. The result is true only when exactly
     * one row changed; zero or several changed rows give false, though the update has already been
     * applied.
     */
    public boolean updateWithMapWithFilter(String table, String filter, Map<String, String> values) {
        try {
            final SQLiteDatabase db = this.getWritableDatabase();

            ContentValues cv = new ContentValues();
            for (String llave : values.keySet()) {
                cv.put(llave, values.get(llave));
            }
            int res = db.update(table, cv, filter, null);
            db.close();
            return res == 1;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs caller-supplied SQL as is and returns its cursor, or null when a SQLiteException is
     * raised.
     */
    public Cursor getCursorFromQuery(String qry) {
        Cursor result = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            result = db.rawQuery(qry, null);

        } catch (SQLiteException exc) {
            exc.printStackTrace();
        }
        return result;
    }

    /**
     * limit is put in as the aggregate name, for example MAX or MIN, giving the newest or oldest
     * muestreo date. With no dates it falls back to today as yyyy-MM-dd. It returns null only
     * after a SQLiteException.
     */
    public String getDateLimit(String limit) {
        Cursor cursor;
        String query = "SELECT "+limit+"(fecha) as Fecha FROM muestreo";
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            cursor = db.rawQuery(query, null);
            // MAX and MIN give one row even on an empty table, with a null value.
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                return sdf.format(Calendar.getInstance().getTime());
            }
        } catch (SQLiteException exc) {
            exc.printStackTrace();
        }
        return null;
    }//getDateLimit


    /**
     * The table name is matched without regard to case. RECORDS and LOCATIONS get fixed, labelled
     * column lists; any other table returns all columns of the row whose id matches.
     */
    public Cursor selectDetalles(String table, String id) {
        Cursor result = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry="";


            String fromTable;
            switch (table.toUpperCase()) {
                case "RECORDS": {
                    // One row per record: the GROUP BY on t.id folds the joined problem details
                    // into a single text of "description: capture" pairs. Because of the INNER
                    // JOINs, the record disappears if its activity, location or problem
                    // combination is missing.
                    qry =" SELECT  \t t.id, loc.id as loc_id, " +
                            "    loc.name as 'ubicación', " +
                            " \t t.datetime_cel fecha, act.name actividad, " +
                            "     fen.name as fenologia, " +
                            "    t.longitud as longitud, " +
                            "    t.latitud as latitud, " +
                            "    t.accuracy as 'precisión', " +
                            "    omi.name as 'omisión', " +
                            "\t CASE WHEN det.id IS NULL THEN 'N/A' ELSE group_concat( (problems.description || ': ' || det.capture), ', ' ) END as 'Prob. Fito', " +
                            "\t CASE " +
                            " WHEN t.status = 1 THEN 'Enviado' " +
                            "WHEN t.status = 2 THEN 'Por Enviar' " +
                            " WHEN t.status = 3 THEN 'Pendiente' " +
                            " ELSE 'Otro'" +
                            "END as status " +
                            " FROM records t " +
                            " \t INNER JOIN cat_activity act on t.action_id = act.id " +
                            " \t INNER JOIN locations loc on t.location_id = loc.id " +
                            " \t INNER JOIN rel_problem_trap_id_problem rptip ON rptip.rel_problem_trap_id = loc.problem_trap_id " +
                            "\t LEFT JOIN cat_omissions omi on t.omission_id = omi.id " +
                            " \t LEFT JOIN cat_fenologias fen on t.phenology_id = fen.id " +
                            " \t LEFT JOIN record_detail det on t.id = det.record_id AND det.problem_id = rptip.problem_id " +
                            "\t LEFT JOIN problems on det.problem_id = problems.problem_id " +
                            " WHERE t.status > 0 " +
                            " AND t.id = " + id +
                            " GROUP BY t.id ";
                    break;
                }
                case "LOCATIONS": {
                    fromTable = "locations";
                    qry = "SELECT  id, " +
                            " name as 'Código', " +
                            " program_id as 'Programa ID', " +
                            " program_name as 'Programa', " +
                            " fld_city_name as 'Campo/Comunidad', " +
                            " trap_type_id as 'Tipo Trampa ID', " +
                            " trap_type_name as 'Tipo Trampa', " +
                            " lure_id as 'Atrayente ID', " +
                            " lure_name as 'Atrayente', " +
                            " problem_id as 'Problema ID', " +
                            " problem_name as 'Problema', " +
                            " latitude as 'Latitud', " +
                            " longitude as 'Longitud', " +
                            " table_id as 'Tabla ID', " +
                            " status " +
                            " FROM " + fromTable +
                            "  WHERE id = " + id;
                    break;
                }
                default: {
                    // Any other table name is used as given, aliased t, with id put into the query
                    // as written.
                    fromTable = table + " as t";
                    qry = " SELECT * FROM " + fromTable + " WHERE id = " + id + " ";
                    break;

                }
            }

            result = db.rawQuery(qry, null);

        } catch (SQLiteException exc) {
            exc.printStackTrace();
        }
        return result;
    }// selectDetalles

    /**
     * Unlike the two-argument form, RECORDS here reads muestreo and LOCATIONS also filters by
     * table_id. The default branch does not use table_id.
     */
    public Cursor selectDetalles(String table, String id, String table_id) {
        Cursor result = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry="";


            String fromTable;
            switch (table.toUpperCase()) {
                case "RECORDS": {
                    // The place name comes from catcampos matched on both id and table_id. When no
                    // campo matches, the LEFT JOIN leaves it null and the column shows "(id) "
                    // followed by the stored id.
                    qry = "SELECT t.datetime_cel as Fecha_Hora, " +
                            "t.datetime_satellite as Hora_Sat, " +
                            "CASE WHEN u. " + Constants.fld_ubicacion_name + " IS NOT NULL " +
                            "THEN u. " + Constants.fld_ubicacion_name + " " +
                            "ELSE '(id) ' || t." + Constants.fld_ubicacion_id + " " +
                            " END as Ubicacion, " +
                            " t.longitude as Longitud, " +
                            "t.latitude as Latitud, " +
                            "t.accuracy as Precisión, " +
                            "t.distance_location as Distancia_a_Trampa, " +
                            "CASE " +
                            "WHEN t.status = 1 THEN 'Enviado' " +
                            "WHEN t.status = 2 THEN 'Por Enviar' " +
                            "WHEN t.status = 3 THEN 'Pendiente' " +
                            "ELSE 'Otro' " +
                            "END as Status, " +
                            "act.description as Actividad, " +
                            "fen.description as Fenologia, " +
                            "t.capture as Captura " +
                            "FROM muestreo as t " +
                            "LEFT JOIN catcampos as u ON t." + Constants.fld_ubicacion_id +
                            " = u.id AND u.table_id = t.table_id " +
                            "INNER JOIN actions as act on act.action_id = t.action_id " +
                            "INNER JOIN phenology as fen on fen.phenology_id = t.phenology_id " +
                            "WHERE t.id = " + id;
                    break;
                }
                case "LOCATIONS": {
                    fromTable = "locations";
                    qry = "SELECT  id, " +
                            " name as 'Código', " +
                            " program_id as 'Programa ID', " +
                            " program_name as 'Programa', " +
                            " fld_city_name as 'Campo/Comunidad', " +
                            " trap_type_id as 'Tipo Trampa ID', " +
                            " trap_type_name as 'Tipo Trampa', " +
                            " lure_id as 'Atrayente ID', " +
                            " lure_name as 'Atrayente', " +
                            " problem_id as 'Problema ID', " +
                            " problem_name as 'Problema', " +
                            " latitude as 'Latitud', " +
                            " longitude as 'Longitud', " +
                            " table_id as 'Tabla ID', " +
                            " status " +
                            " FROM " + fromTable +
                            "  WHERE id = " + id + " AND table_id = " + table_id;
                    break;
                }
                default: {
                    fromTable = table + " as t";
                    qry = " SELECT * FROM " + fromTable + " WHERE id = " + id + " ";
                    break;

                }
            }

            result = db.rawQuery(qry, null);

        } catch (SQLiteException exc) {
            exc.printStackTrace();
        }
        return result;
    }// selectDetalles

    /**
     * Returns every column of the row with the given id. Both table and id are put in as written.
     */
    public Cursor getWithId(String table, String id) {
        Cursor result = null;

        String qry = " SELECT * FROM " + table + " WHERE id = " + id;

        try {
            SQLiteDatabase db = this.getWritableDatabase();

            result = db.rawQuery(qry, null);

        } catch (SQLiteException exc) {
            exc.printStackTrace();
        }

        return result;
    }

    /**
     * Returns at most one id: the highest one whose date is on or after fecha and whose campo and
     * status match. fecha is bound, and DATE() of text it cannot parse is null, which matches no
     * row.
     */
    public Cursor getIDFechaCampo(String table, String fecha, String campo, String status) {
        Cursor result = null;

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = "SELECT id from " + table + " " +
                    "WHERE DATE(fecha) >= DATE(?) " +
                    "AND campo_id = " + campo + " " +
                    "AND status = " + status +
                    " ORDER BY 1 DESC LIMIT 1 ";

            result = db.rawQuery(qry, new String[]{fecha});
        } catch (SQLiteException exc) {
            exc.printStackTrace();
        }

        return result;
    }//getIDFechaCampo

    /**
     * Uses the same newest-id-since-a-date rule, but with a fixed metodo_acceso of 10 instead of a
     * campo filter.
     */
    public Cursor getLastForDateWithStatus(String table, String fecha, String status) {
        Cursor result = null;

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = "SELECT id from " + table + " " +
                    "WHERE DATE(fecha) >= DATE(?) " +
                    "AND metodo_acceso = 10 " +
                    "AND status = " + status +
                    " ORDER BY 1 DESC LIMIT 1 ";

            result = db.rawQuery(qry, new String[]{fecha});
        } catch (SQLiteException exc) {
            exc.printStackTrace();
        }

        return result;
    }//getLastForDateWithStatus

    /**
     * Same as the four-argument form with the table fixed to muestreo.
     */
    public Cursor getIDFechaCampo(String fecha, String campo, String status) {
        Cursor result = null;

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = "SELECT id from muestreo " +
                    "WHERE DATE(fecha) >= DATE(?) " +
                    "AND campo_id = " + campo + " " +
                    "AND status = " + status +
                    " ORDER BY 1 DESC LIMIT 1 ";

            result = db.rawQuery(qry, new String[]{fecha});
        } catch (SQLiteException exc) {
            exc.printStackTrace();
        }

        return result;
    }//getIDFechaCampo

    /**
     * muestreoID is bound as a parameter, and the extra equality filters come from
     * getFiltrosFromMap.
     */
    public Cursor getIDDetalleVerif(String muestreoID, Map<String, String> filtros) {
        Cursor result = null;

        String qry = " SELECT id from detalles_muestreo WHERE muestreo_id = ? ";
        qry += getFiltrosFromMap(filtros);

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            result = db.rawQuery(qry, new String[]{muestreoID});

        } catch (SQLiteException exc) {
            exc.printStackTrace();
        }

        return result;
    }

    /**
     * Builds one " AND key = 'value' " piece per entry, in the map's iteration order. Values are
     * quoted and escaped, but keys go in as written. Example: {status=1} gives " AND status = '1'
     * ". An empty map gives "", and a null value becomes the quoted text 'null'.
     */
    public String getFiltrosFromMap(Map<String, String> filtros) {
        String qry = "";
        if (filtros.size() > 0) {
            for (String llave : filtros.keySet())
                qry += " AND " + llave + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(filtros.get(llave))) + " ";
        }
        return qry;
    }//getFiltrosFromMap

    public Cursor getColumns(String table) {
        Cursor result = null;

        String qry = " PRAGMA table_info('" + table + "')";

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            result = db.rawQuery(qry, null);

        } catch (SQLiteException exc) {
            exc.printStackTrace();
        }

        return result;
    }


    /**
     * Joins the column names with ", ", for example "id, name", using HashSet.toString with its
     * brackets removed. The order is therefore not the table's column order. It returns "" when
     * there are no columns or on any exception, including a null cursor from the other overload.
     */
    public String getColumns(String table, String param) {
        String columnas = null;
        try (Cursor cursor = getColumns(table)) {
            if (cursor.moveToFirst()) {
                Set<String> columns = new HashSet<>();

                do {
                    columns.add(cursor.getString(cursor.getColumnIndex("name")));
                } while (cursor.moveToNext());
                columnas = columns.toString().replace("[", "").replace("]", "");
            } else
                columnas = "";
        } catch (Exception e) {
            columnas = "";
            e.printStackTrace();
        }
        return columnas;
    }

    public String getValorPorID(String table, String valorID) {
        String columnID = "", columnDesc = "", result;
        try {
            // crops keeps its key in crop_id and its text in description. Every other table is
            // read through id and name.
            switch (table.toLowerCase()){
                case "crops": {
                    columnID = "crop_id";
                    columnDesc = "description";
                    break;
                }
                default: {
                    columnID = "id";
                    columnDesc = "name";
                }
                break;
            }

            SQLiteDatabase db = this.getWritableDatabase();

            String qry = "SELECT " + columnDesc + " from " + table + " WHERE " + columnID + " = " + valorID + " LIMIT 1 ";

            Cursor res = db.rawQuery(qry, null);
            // LIMIT 1 means the loop runs at most once. The result is "" when no row matches and
            // "-1" after a SQLiteException.
            if (res.moveToFirst()) {
                do {
                    result = res.getString(0);

                } while (res.moveToNext());
            } else
                result = "";

            res.close();
            db.close();

        } catch (SQLiteException e) {
            e.printStackTrace();
            result = "-1";
        }
        return result;
    }//getValorPorID

    /**
     * Matches without regard to case or surrounding spaces. The value is lowered and trimmed both
     * in Java and in SQL, and columnDesc goes in as written. It returns "-1" when nothing matches
     * or on a SQLiteException.
     */
    public String getIDPorValor(String table, String valorDESC, String columnDesc) {
        String result = "-1";
        try {
            SQLiteDatabase db = this.getWritableDatabase();

            String qry = "SELECT id from " + table + " WHERE lower(trim(" + columnDesc + ")) " +
                    "= lower(trim(?)) LIMIT 1 ";

            Cursor res = db.rawQuery(qry, new String[]{valorDESC.toLowerCase().trim()});
            if (res.moveToFirst()) {
                do {
                    result = res.getString(0);
                } while (res.moveToNext());
            } else
                result = "-1";

            res.close();
            db.close();

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The table argument is not used in the result, so every combo query asks for id and name.
     */
    String getFieldsForCombo(String table) {
        return "id, name";
    }//getFieldsForCombo


    /**
     * Sets status 2 on every muestreo row without any filter. The set holds only muestreo, so the
     * loop runs once.
     */
    public boolean regresarTodos() {
        try {
            String filtrotabs = "muestreo";
            HashSet<String> tablatodo = new HashSet<>();
            tablatodo.add(filtrotabs);

            final SQLiteDatabase db = this.getWritableDatabase();
            for (String s : tablatodo) {
                db.execSQL("update " + s + " SET status = 2");
            }
            db.close();

            return true;
        } catch (Exception exc) {
            exc.printStackTrace();
            return false;
        }
    }//regresarTodos

    /**
     * Only muestreo is queried, so the result holds the ids of muestreo rows with the given
     * status. It returns null on a SQLiteException.
     */
    public Cursor selectIdsPorStatusAllTables(int estado) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String qry = "SELECT id FROM muestreo " +
                    "WHERE status = " + String.valueOf(estado);
            return db.rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
            return null;
        }
    }//selectIdsPorStatusAllTables

    /**
     * There is no try here, so a SQLiteException, for example from an unknown table, reaches the
     * caller.
     */
    public int getNumRegistrosPorStatus(String table, int estado) {
        String sql = "SELECT COUNT(1) FROM " + table + " AS t " +
                " Where t.status = " + String.valueOf(estado);

        int iNumRegistros = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            iNumRegistros = cursor.getInt(0);
        }
        cursor.close();
        db.close();

        return iNumRegistros;
    }//getNumRegistrosPorStatus

    /**
     * Counts muestreo rows with the given status; like the method above, errors are not caught
     * here.
     */
    public int getNumRegistrosPorStatusAllTables(int estado) {
        String qry = "SELECT " +
                "count(1) " +
                "FROM muestreo " +
                "WHERE status = " + String.valueOf(estado);

        int iNumRegistros = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(qry, null);

        if (cursor.moveToFirst()) {
            iNumRegistros = cursor.getInt(0);
        }
        cursor.close();
        db.close();

        return iNumRegistros;
    }//getNumRegistrosPorStatusAllTables

    /**
     * Any "id" key is skipped, so the row id comes from the table rather than the map. Only the
     * exact lowercase key "id" is matched. insertOrThrow gives the new row id, and any exception
     * turns into -1.
     */
    public long insertar(String tabla, Map<String, String> vars) {
        try {
            final SQLiteDatabase db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();

            for (String key : vars.keySet()) {
                if(key.compareTo("id") != 0)
                    contentValues.put(key, vars.get(key));
            }

            long result = db.insertOrThrow(tabla, null, contentValues);

            db.close();
            return result;

        } catch (Exception exc) {
            exc.printStackTrace();
            return -1;
        }

    }//insertar

    /**
     * Same as insertar but uses REPLACE: a row that conflicts on a unique constraint is deleted
     * before the insert. Because id is stripped, only other unique columns can cause such a
     * conflict.
     */
    public long insertReplace(String tabla, Map<String, String> vars) {
        try {
            final SQLiteDatabase db = this.getWritableDatabase();

            ContentValues contentValues = new ContentValues();

            for (String key : vars.keySet()) {
                if(key.compareTo("id") != 0)
                    contentValues.put(key, vars.get(key));
            }

            long result = db.replaceOrThrow(tabla, null, contentValues);

            db.close();
            return result;

        } catch (Exception exc) {
            exc.printStackTrace();
            return -1;
        }

    }//insertReplace

    /**
     * Always updates muestreo, and unlike updateWithMap it keeps an "id" key in the values. It
     * returns true only when exactly one row changed.
     */
    public boolean modificar(int id, Map<String, String> vars) {
        try {
            final SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();

            for (String key : vars.keySet()) {
                contentValues.put(key, vars.get(key));
            }

            int result = db.update("muestreo", contentValues, " id=" + id, null);

            db.close();

            return result == 1;

        } catch (Exception exc) {
            exc.printStackTrace();
            return false;
        }
    }//modificar

    /**
     * The row is picked by the column named in Constants.nomId. Only for muestreo is an "id" key
     * removed from the values first, so other tables can have their id rewritten.
     */
    public boolean updateWithMap(String table, int id_, Map<String, String> values) {
        try {
            final SQLiteDatabase db = this.getWritableDatabase();

            ContentValues cv = new ContentValues();
            for (String llave : values.keySet()) {
                cv.put(llave, values.get(llave));
            }


            if(table.compareTo("muestreo") == 0) {
                if(cv.containsKey("id")) cv.remove("id");

            }

            int res = db.update(table, cv, Constants.nomId + "=" + id_, null);
            db.close();
            return res == 1;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }//updateWithMap

    /**
     * Same as updateWithMapWithFilter: raw WHERE clause, and true only when exactly one row
     * changed.
     */
    public boolean updateWithMap(String table, String filter, Map<String, String> values) {
        try {
            final SQLiteDatabase db = this.getWritableDatabase();

            ContentValues cv = new ContentValues();
            for (String llave : values.keySet()) {
                cv.put(llave, values.get(llave));
            }
            int res = db.update(table, cv, filter, null);
            db.close();
            return res == 1;

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }//updateWithMap

    /**
     * Only rows with status above 1 count. A found row comes back already moved to its first row;
     * no match or an error gives null.
     */
    public Cursor getInfoWithId(String id, String table) {
        Cursor result = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            String qry = "SELECT * FROM " + table + " WHERE id = " + id + " AND status > 1 ";

            result = db.rawQuery(qry, null);
            if (result.moveToFirst()) {
                return result;

            } else result = null;
        } catch (SQLiteException exc) {
            exc.printStackTrace();
            result = null;
        }

        return result;
    }//getInfoWithId

    /**
     * Returns the detail rows whose columID points at the parent row with the given id and whose
     * status is at least 1. Example: muestreo, detalles_muestreo and muestreo_id join on
     * detalles_muestreo.muestreo_id = muestreo.id. An empty result gives null; otherwise the
     * cursor is already on its first row.
     */
    public Cursor getInfoDetallesWithId(String id, String tablePadre, String tableDetail, String columID) {
        Cursor result = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            String qry = "SELECT " + tableDetail + ".* FROM " + tableDetail + " " +
                    "INNER JOIN " + tablePadre + " on " + tableDetail + "." + columID + " = " + tablePadre + ".id  " +
                    "WHERE " + tablePadre + ".id = " + id + " " +
                    "AND " + tableDetail + ".status >= 1 ";

            result = db.rawQuery(qry, null);

            if (result.moveToFirst()) return result;
            else return null;
        } catch (SQLiteException exc) {
            exc.printStackTrace();
            result = null;
        }

        return result;
    }//getInfoDetallesWithId

    /**
     * Lists the distinct problems linked to one trap combination as the columns id and txt,
     * keeping only links with status 1.
     */
    public Cursor getPlagasPorCombinacion(String problemTrapID) {
        Cursor result = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            String qry = "SELECT DISTINCT " +
                    "P.problem_id as id, " +
                    "P.description as txt " +
                    "FROM rel_problem_trap_id_problem AS RPT " +
                    "INNER JOIN problems AS P ON RPT.problem_id = P.problem_id " +
                    " WHERE rel_problem_trap_id = " + problemTrapID + " AND RPT.status = 1 ";

            result = db.rawQuery(qry, null);

        } catch (SQLiteException exc) {
            exc.printStackTrace();
        }
        return result;
    }//getPlagasPorCombinacion

    /**
     * COUNT always returns one row, so the result is the count, with 0 when there are no details.
     * -1 means a SQLiteException.
     */
    public int getCountDetalle(String muestreoID) {
        int result = 0;

        String qry = " SELECT count(1) as cuenta FROM detalles_muestreo WHERE muestreo_id = " + muestreoID;

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor res = db.rawQuery(qry, null);
            if (res.moveToFirst()) {
                do {
                    result = res.getInt(res.getColumnIndex("cuenta"));

                } while (res.moveToNext());
            }
            res.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }//getCountDetalle

    /**
     * Same count limited to one exact status value, which is put in as written.
     */
    public int getCountDetalle(String muestreoID, String status) {
        int result = 0;

        String qry = " SELECT count(1) as cuenta FROM detalles_muestreo WHERE muestreo_id = " + muestreoID + " AND status = " + status;

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor res = db.rawQuery(qry, null);
            if (res.moveToFirst()) {
                do {
                    result = res.getInt(res.getColumnIndex("cuenta"));

                } while (res.moveToNext());
            }
            res.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }//getCountDetalle

    /**
     * condicion is added right after "status", so it must begin with an operator; for example ">
     * 0" gives "status > 0".
     */
    public int getCountDetalle(String muestreoID, String condicion, boolean diferente) {
        int result = 0;

        String qry = " SELECT count(1) as cuenta FROM detalles_muestreo WHERE muestreo_id = " + muestreoID + " AND status " + condicion;

        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor res = db.rawQuery(qry, null);
            if (res.moveToFirst()) {
                do {
                    result = res.getInt(res.getColumnIndex("cuenta"));

                } while (res.moveToNext());
            }
            res.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }//getCountDetalle

    /**
     * Returns one summary row per muestreo: detail count, sums and a percentage of total mazorcas
     * for each disease. Example: 200 mazorcas and 30 phytophthor give 30.0/200.0*100 = 15.0. The
     * CASE returns 0 when a disease sum is 0 or null; a zero mazorcas total with a positive
     * disease sum makes SQLite divide by zero, which gives NULL.
     */
    public Cursor getResumenForMaster(String idMuestreo, String tablaMuestreo, String detalleTablaMuestreo, String detalleColumnID) {
        Cursor result = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            String qry = " SELECT count(1) cuenta_registros," +
                    "sum(dm.mazorcas_totales) as mazorcas_totales, " +
                    "sum(dm.phytophthor_total) as phytophthor_total, " +
                    "CASE WHEN sum(dm.phytophthor_total) > 0 THEN (sum(CAST (dm.phytophthor_total AS REAL))/sum(CAST (dm.mazorcas_totales as REAL)) * 100) ELSE 0 END as porc_phytophthor, " +
                    "sum(dm.monilla_total) as monilla_total, " +
                    "CASE WHEN sum(dm.monilla_total) > 0 THEN (sum(CAST (dm.monilla_total AS REAL))/sum(CAST (dm.mazorcas_totales as REAL)) * 100) ELSE 0 END as porc_monilla, " +
                    "sum(dm.escoba_bruja_total) as escoba_bruja_total, " +
                    "CASE WHEN sum(dm.escoba_bruja_total) > 0 THEN (sum(CAST (dm.escoba_bruja_total AS REAL))/sum(CAST (dm.mazorcas_totales as REAL)) * 100) ELSE 0 END as porc_escoba_bruja " +

                    "FROM " + tablaMuestreo + " m INNER JOIN " + detalleTablaMuestreo + " dm on m.id = dm." + detalleColumnID + " " +
                    "WHERE dm.status > 0 " +
                    " AND m.id = " + idMuestreo +
                    " GROUP BY m.id";

            result = db.rawQuery(qry, null);

        } catch (SQLiteException exc) {
            exc.printStackTrace();
            return null;
        }

        // GROUP BY means a muestreo with no details of status above 0 has no row, and null is
        // returned; otherwise the cursor is already on its row.
        if (result.moveToFirst()) return result;
        else
            return null;
    }
}
