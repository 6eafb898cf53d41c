/*
 * Stores cocoa field-sampling data in a local SQLite database: a main `muestreo` record per
 * sampling, per-plant rows in `muestreo_detalle`, and catalog tables. When the database file is
 * first created, every table is built and then filled from a matching text asset under `db/`. On a
 * version change, the tables are dropped and the same build runs again. The remaining methods
 * assemble SQL, either by string concatenation or with bound arguments. They return open Cursors
 * for the caller to close, or single values. The static `DB_TABLES` list, filled by the
 * constructor, drives both seeding and dropping; several totals are scoped to `Constants.main_id`.
 */
package cyroto.mobile.satcacao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

public class DBHelper extends SQLiteOpenHelper {
    Context context;

    /**
     * Static, so every instance shares it; each constructor call rewrites the same ten slots in
     * the same order. That order is the order in which `onCreate` seeds the tables and `onUpgrade`
     * drops them.
     */
    static String[] DB_TABLES = new String[10];
    /**
     * Used only as a write position while the constructor fills `DB_TABLES`. It is reset to 0 so
     * each construction writes slots 0 to 9; adding an eleventh name without enlarging the array
     * would throw `ArrayIndexOutOfBoundsException`.
     */
    int tableIndex = 0;
    /**
     * Holds the last statement built in `onCreate`; several methods below declare a local `qry`
     * that hides this field.
     */
    String qry = "";

    /**
     * Column name used by the `getIDFechaCampo` overloads; it matches the `campo_id` column
     * created for `muestreo`.
     */
    String fldId = "campo_id";
    /**
     * Only records the name, factory and version. SQLiteOpenHelper opens the file lazily on the
     * first `getWritableDatabase` or `getReadableDatabase` call, and that call is what runs
     * `onCreate` or `onUpgrade`.
     */
    public DBHelper(Context _context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(_context, databaseName, factory, databaseVersion);
        this.context = _context;
        tableIndex = 0;
        DB_TABLES[tableIndex] = "muestreo"; tableIndex++;
        DB_TABLES[tableIndex] = "muestreo_detalle"; tableIndex++;
        DB_TABLES[tableIndex] = Constants.cat_ubicaciones_name; tableIndex++;
        DB_TABLES[tableIndex] = "catfenologias"; tableIndex++;
        DB_TABLES[tableIndex] = "catregiones"; tableIndex++;
        DB_TABLES[tableIndex] = "estados"; tableIndex++;
        DB_TABLES[tableIndex] = "rel_estado_region"; tableIndex++;
        DB_TABLES[tableIndex] = "municipios"; tableIndex++;
        DB_TABLES[tableIndex] = "comunidades"; tableIndex++;
        DB_TABLES[tableIndex] = "tipohuertas"; tableIndex++;
    }

    /**
     * Runs when the database file does not yet exist. Tables are created first so the seeding loop
     * has targets. Any exception skips the remaining steps and is only printed, so the open still
     * succeeds.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        try{
            qry =  "CREATE TABLE IF NOT EXISTS muestreo(id integer primary key autoincrement,imei text,fecha text,fecha_hora text,longitud real,latitud real,accuracy real,hora_sat text,distancia_qr real,updated text,status int,campo_id int,area_prospeccion real,area_cultivo real,mazorcas_totales int,phytophthor_total int,porc_phytophthor real,escoba_bruja_total int,porc_escoba_bruja real,monilla_total int,porc_monilla real,fenologia_id int,tipo_huerto int,metodo_acceso int,tipo_comercial int,observacion text)";
            db.execSQL(qry);

            qry = "CREATE TABLE IF NOT EXISTS muestreo_detalle(id integer primary key autoincrement,fecha_hora text,longitud real,latitud real,accuracy real,hora_sat text,distancia_qr real,updated text,status int,muestreo_id int,numero_planta int,mazorcas_totales int,monilla_total int,phytophthor_total int,escoba_bruja_total int,porc_monilla real,porc_phytophthor real,porc_escoba_bruja real)";
            db.execSQL(qry);

            // The DDL for the locations table comes from Constants, and its name is
            // `DB_TABLES[2]`, so both values must refer to the same table.
            qry = Constants.CreateQryUbicaciones;
            db.execSQL(qry);

            qry = "CREATE TABLE IF NOT EXISTS catfenologias(id integer primary key autoincrement,name text,status int)"; db.execSQL(qry);
            qry = "CREATE TABLE IF NOT EXISTS catregiones(id integer primary key autoincrement,name text,pais_id int,status int)"; db.execSQL(qry);
            qry = "CREATE TABLE IF NOT EXISTS estados(id integer primary key autoincrement,name text,codigo text,pais_id int,status int)";db.execSQL(qry);
            qry = "CREATE TABLE IF NOT EXISTS rel_estado_region(id integer primary key autoincrement,estado_id int,region_id int,status int)";db.execSQL(qry);
            qry = "CREATE TABLE IF NOT EXISTS municipios(id integer primary key autoincrement,name text,codigo text,cod_2 text,estado_id int,status int)";db.execSQL(qry);
            qry = "CREATE TABLE IF NOT EXISTS comunidades(id integer primary key autoincrement,name text,clave text,municipio_id int,status int)";db.execSQL(qry);
            qry = "CREATE TABLE IF NOT EXISTS tipohuertas(id integer primary key autoincrement,name text,status int)";db.execSQL(qry);

            // Seeds in `DB_TABLES` order. `fillTable` returns false instead of throwing when a
            // table has no asset, so that table stays empty and the loop moves on to the next one.
            for (String dbTable:DB_TABLES) {
                fillTable(db,dbTable);
            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Ignores `oldVersion` and `newVersion`: every listed table is dropped, and the rows in
     * `muestreo` and `muestreo_detalle` are lost, before the schema is rebuilt and reseeded. The
     * local `qry` hides the field.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            for (String dbTable : DB_TABLES) {
                String qry = "drop table if exists ".concat(dbTable).concat(";");
                db.execSQL(qry);
            }
            onCreate(db);
        } catch(Exception ex){
            ex.printStackTrace();
        }
    }

    // Insertar
    public long insertar(List<NameValuePair> parametros){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            for (int x=0; x<parametros.size(); x++) {
                values.put(parametros.get(x).getName().toString(), parametros.get(x).getValue().toString());
            }
            long new_id = db.insert("muestreo", null, values);
            db.close();
            return  new_id;
        } catch(Exception ex){
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Skips any `id` key so SQLite assigns the autoincrement key; for example, `{id:"5",
     * name:"X"}` inserts only `name`. `insertOrThrow` raises on constraint errors, which are
     * caught and turned into -1.
     */
    public long insertar(String tabla, Map<String, String> valores) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            for (String clave : valores.keySet()) { if (clave.compareTo("id") != 0) { values.put(clave, valores.get(clave)); }}
            long new_id = db.insertOrThrow(tabla, null, values);
            db.close();
            return  new_id;
        } catch (Exception ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    // Modificar
    public boolean modificar(int id, List<NameValuePair> parametros) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();

            for (int x=0; x<parametros.size(); x++) {
                values.put(parametros.get(x).getName().toString(), parametros.get(x).getValue().toString());
            }

            int rowAffected = db.update("muestreo", values, " id=" + id, null);
            db.close();
            return rowAffected == 1;
        } catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Same rule as the `muestreo` version but for any table. The `id` key is left out of the SET
     * list so the primary key is never rewritten by the map.
     */
    public boolean modificar(int id, String tabla, Map<String, String> valores) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            int rowAffected = 0;
            for (String clave : valores.keySet()) {
                if (clave.compareTo("id") != 0) { values.put(clave, valores.get(clave)); }
            }
            rowAffected = db.update (tabla, values, " id=" + String.valueOf(id), null);
            db.close();
            return rowAffected == 1;
        } catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * In one statement, moves every `muestreo` row from status 1 to status 2. Returns true even
     * when no row matched.
     */
    public boolean regresarTodos() {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("UPDATE muestreo SET status = 2 WHERE status = 1");
            db.close();
            return true;
        } catch (Exception ex){
            ex.printStackTrace();
            return false;
        }
    }

    // The asset's first line holds the column names; data rows are batched 200 per INSERT
    public boolean fillTable(SQLiteDatabase db, String nombreTabla) {
        try {
            // Statements are stored with keys 1, 2, 3… in build order; they run only after the
            // whole asset has been read.
            Map<Integer, String> queries = new HashMap<>();
            String query = "";
            try (InputStream is = context.getAssets().open("db/"+ nombreTabla +".txt")) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String mLine;
                String queryIniciada = query;
                int primeraFila = 1;
                int numFilas = 0;
                String[] fila;
                while ((mLine = reader.readLine()) != null) {
                    fila = mLine.split(",");
                    if(primeraFila == 1){
                        query = "INSERT INTO " + nombreTabla + " ( ";
                        for (int x=0; x<fila.length; x++) {
                            query += fila[x] + ",";
                        }
                        // Drops the comma after the last column name.
                        query = query.substring(0, query.length()-1) + ")  VALUES ";
                        queryIniciada = query;
                        primeraFila = 0;
                    } else {
                        query += "(";
                        for (int x=0; x<fila.length; x++) {
                            query += "'" + fila[x] + "',";
                        }
                        // Drops the comma after the last value, closes the row, and appends a
                        // comma to separate it from the next row.
                        query = query.substring(0, query.length()-1) + "),";
                        numFilas++;
                        if(numFilas == 200){
                            // Replaces the comma after the 200th row with the closing semicolon.
                            query = query.substring(0, query.length()-1) + ";";
                            queries.put((queries.size() + 1), query);

                            numFilas = 0;
                            // `queryIniciada` holds the header prefix, so the next batch starts
                            // with the same INSERT clause.
                            query = queryIniciada;
                        }
                    }
                }
                // Flushes a partial last batch. An asset with only a header, or a row count that
                // is an exact multiple of 200, leaves `numFilas` at 0, so no empty statement is
                // added.
                if(numFilas > 0){
                    query = query.substring(0, query.length()-1) + ";";
                    queries.put((queries.size() + 1), query);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            // Executes on the handle passed in rather than calling `getWritableDatabase`, since
            // during `onCreate` the helper is still opening that same database.
            for (int q:queries.keySet()) {
                db.execSQL(queries.get(q));
            }

            return true;
        } catch (SQLiteException e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Identical to the two-argument version except that it uses INSERT OR IGNORE: a row clashing
     * with an existing key or unique value is skipped instead of failing its whole batch. The
     * value of `ignore` is never read; passing it only selects this variant.
     */
    public boolean fillTable(SQLiteDatabase db, String nombreTabla, boolean ignore) {
        try {
            Map<Integer, String> queries = new HashMap<>();
            String query = "";
            try (InputStream is = context.getAssets().open("db/"+ nombreTabla +".txt")) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String mLine;
                String queryIniciada = query;
                int primeraFila = 1;
                int numFilas = 0;
                String[] fila;
                while ((mLine = reader.readLine()) != null) {
                    fila = mLine.split(",");
                    if(primeraFila == 1){
                        query = "INSERT OR IGNORE INTO " + nombreTabla + " ( ";
                        for (int x=0; x<fila.length; x++) {
                            query += fila[x] + ",";
                        }
                        query = query.substring(0, query.length()-1) + ")  VALUES ";
                        queryIniciada = query;
                        primeraFila = 0;
                    } else {
                        query += "(";
                        for (int x=0; x<fila.length; x++) {
                            query += "'" + fila[x] + "',";
                        }
                        query = query.substring(0, query.length()-1) + "),";
                        numFilas++;
                        if(numFilas == 200){
                            query = query.substring(0, query.length()-1) + ";";
                            queries.put((queries.size() + 1), query);
                            numFilas = 0;
                            query = queryIniciada;
                        }
                    }
                }
                if(numFilas > 0){
                    query = query.substring(0, query.length()-1) + ";";
                    queries.put((queries.size() + 1), query);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            for (int q:queries.keySet()) {
                db.execSQL(queries.get(q));
            }

            return true;
        } catch (SQLiteException e){
            e.printStackTrace();
            return false;
        }
    }

    // Eliminar
    public boolean eliminar(int id) {
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            int rowAffected = db.delete("muestreo", " id=" + id, null);
            db.close();
            return rowAffected == 1;
        } catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
    }

    // Select from
    public Cursor selectFromTabla(String tabla){
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            cursor = db.rawQuery("SELECT id, name from " + tabla + " order by 2", null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * The id is placed directly in the SQL text, so it must be a numeric literal string.
     */
    public Cursor selectRecordFromUbicaciones(String id){
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT * FROM " + Constants.cat_ubicaciones_name + " WHERE id = " + id, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * The `clave` value is passed as a bound argument, not concatenated into the SQL text.
     */
    public Cursor selectRecordFromClave(String clave) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            cursor = db.rawQuery("SELECT * FROM muestreo WHERE clave = ?", new String[]{ clave });
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public Cursor selectRecordFromID(String id) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            cursor = db.rawQuery("SELECT * FROM muestreo WHERE id = " + id, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Whole row of any table by id; both table and id are concatenated into the SQL text.
     */
    public Cursor selectRecordFromID(String tabla, String id) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            cursor = db.rawQuery("SELECT * FROM " + tabla + " WHERE id = " + id, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns every column of the `muestreo` rows with the given status; `selectIdPorStatus` below
     * returns only their ids.
     */
    public Cursor selectClavesPorStatus(int status) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            cursor = db.rawQuery("SELECT * FROM muestreo WHERE status = " + status, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public Cursor selectIdPorStatus(int status) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            cursor = db.rawQuery("SELECT id FROM muestreo WHERE status = " + status, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Both date and field id are bound. Every matching `muestreo` id is returned, in no specified
     * order.
     */
    public Cursor getIDFechaCampo(String fecha, String id_campo){
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            cursor = db.rawQuery("SELECT id from muestreo WHERE fecha = ? AND " + fldId + " = ?", new String[]{ fecha, id_campo });
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * The third argument is compared with `status`. ORDER BY 1 DESC with LIMIT 1 returns only the
     * highest, i.e. newest, id.
     */
    public Cursor getIDFechaCampo(String fecha, String id_campo, String tipoDirectivoId){
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            cursor = db.rawQuery("SELECT id from muestreo WHERE fecha = ? AND " + fldId + " = ? AND status = ? ORDER BY 1 DESC LIMIT 1 ", new String[]{ fecha, id_campo, tipoDirectivoId });
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * A `tipoUpcion` of exactly "1" restricts to `tipo_huerto = 1`; any other value, e.g. "2",
     * gives `tipo_huerto > 1`. A null `tipoUpcion` throws NullPointerException, which the
     * SQLiteException catch does not handle.
     */
    public Cursor getIDFechaCampo(String fecha, String id_campo, String tipoDirectivoId, String tipoUpcion){
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String caseUpcion = " AND tipo_huerto " + (tipoUpcion.compareTo("1") == 0 ? " = 1 " : " > 1 ");
            cursor = db.rawQuery("SELECT id from muestreo WHERE fecha = ? AND " + fldId + " = ? AND status = ?" + caseUpcion + "  ORDER BY 1 DESC LIMIT 1 ", new String[]{ fecha, id_campo, tipoDirectivoId });
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * LIMIT 1 means the loop reads at most one row. Returns "" when no row has that name and "-1"
     * on SQLiteException, so callers can tell a missing row from a failed query. The database is
     * closed afterwards.
     */
    public String getIDPorValor(String tabla, String valor){
        String id = "";
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT id from " + tabla + " WHERE name = ? LIMIT 1 ", new String[]{ valor });
            if (cursor.moveToFirst()) { do { id = cursor.getString(0); } while(cursor.moveToNext()); }
            cursor.close();
            db.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            id = "-1";
        }
        return id;
    }

    /**
     * Same as the name lookup, but matches the value against the column named by `col`.
     */
    public String getIDPorValor(String tabla, String valor, String col){
        String id = "";
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT id from " + tabla + " WHERE " + col + " = ? LIMIT 1 ", new String[]{ valor });
            if (cursor.moveToFirst()) { do { id = cursor.getString(0); } while(cursor.moveToNext()); }
            cursor.close();
            db.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            id = "-1";
        }
        return id;
    }

    /**
     * `filtros` is pasted after the bound condition and before LIMIT, so it must be empty or begin
     * with a connector, e.g. " AND status = 1".
     */
    public String getIDPorValor(String tabla, String valor, String col, String filtros){
        String id = "";
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT id from " + tabla + " WHERE " + col + " = ? " + filtros + " LIMIT 1 ", new String[]{ valor });
            if (cursor.moveToFirst()) { do { id = cursor.getString(0); } while(cursor.moveToNext()); }
            cursor.close();
            db.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            id = "-1";
        }
        return id;
    }

    /**
     * Reverse of `getIDPorValor`: returns the `name` for an id, "" when no row matches, and "-1"
     * on SQLiteException.
     */
    public String getValorPorID(String tabla, String id){
        String value = "";
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery("SELECT name from " + tabla + " WHERE id = " + id + " LIMIT 1 ", null);
            if (cursor.moveToFirst()) { do { value = cursor.getString(0); } while(cursor.moveToNext()); }
            cursor.close();
            db.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
            value = "-1";
        }
        return value;
    }

    /**
     * Runs any statement that returns no rows. True means only that no SQLiteException was thrown;
     * the database is closed afterwards.
     */
    public boolean execute(String query){
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL(query);
            db.close();
            return true;
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same query and null-on-error behaviour as `selectFromTabla`.
     */
    public Cursor selectFromTable(String tabla){
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            cursor = db.rawQuery("SELECT id, name from " + tabla + " order by 2", null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * `fields` follows `id, `; for example, "name, status" gives `SELECT id, name, status FROM
     * tabla`.
     */
    public Cursor selectFromTable(String tabla, String fields){
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT id, " + fields + " FROM " + tabla, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * `filters` comes straight after WHERE, so it must be a non-empty condition without a leading
     * AND.
     */
    public Cursor selectFromTableWithFilters(String tabla, String fields, String filters){
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT id, " + fields + " FROM " + tabla + " WHERE  " + filters, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Returns one row whose single column is `Cuenta`. `WHERE 1 = 1` lets the optional `status =
     * 1` test be added with AND.
     */
    public Cursor getCountFromTable(String tabla, boolean withStatus){
        Cursor cursor = null;
        try {
            String condStatus = (withStatus ? " AND status = 1 " : "");
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery("SELECT COUNT(1) AS Cuenta FROM " + tabla + " WHERE 1 = 1 " + condStatus, null);
        } catch (SQLiteException e) { e.printStackTrace(); }
        return cursor;
    }

    /**
     * Aliasing the sum with the column's own name lets callers read it with
     * `getColumnIndex(campo)`. The row is the `muestreo` record whose id is `Constants.main_id`;
     * `andWhere` must be empty or start with AND.
     */
    public Cursor getSumaFromMainTable(String campo, String andWhere){
        Cursor cursor = null;
        try {
            String qry = "SELECT SUM(" + campo + ") AS " + campo + " FROM muestreo WHERE id = " + Constants.main_id + " " + andWhere;
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery( qry, null);
            } catch (SQLiteException e) { e.printStackTrace(); }
        return cursor;
    }

    /**
     * Sums `campo` over the detail rows of the main record `Constants.main_id`, with the same
     * alias and `andWhere` rules as the main-table sum.
     */
    public Cursor getSumaFromDetailTable(String campo, String andWhere){
        Cursor cursor = null;
        try {
            String qry = "SELECT SUM(" + campo + ") AS " + campo + " FROM muestreo_detalle WHERE muestreo_id = " + Constants.main_id + " " + andWhere;
            SQLiteDatabase db = this.getReadableDatabase();
            cursor = db.rawQuery( qry, null);
        } catch (SQLiteException e) { e.printStackTrace(); }
        return cursor;
    }

    /**
     * Dividing `Constants.distLat` and `distLon` by 111000 turns them into degree offsets; for
     * example, 555 becomes 0.005. Longitude uses the same divisor. The query returns locations
     * with `tipo_huerto = 1` inside the box of ± offset around the point.
     */
    public Cursor getNearlyPoints(Double puntoLatitud, Double puntoLongitud){
        Cursor cursor = null;
        try {
            Double grados = (double) 111000;
            Double gradosLat = Constants.distLat / grados;
            Double gradosLon = Constants.distLon / grados;
            String newTabla = Constants.cat_ubicaciones_name;
            cursor = this.getWritableDatabase().rawQuery("SELECT id, referencia, longitud, latitud FROM " + newTabla + " WHERE  longitud BETWEEN (" + puntoLongitud + " - " + gradosLon + " ) AND (" + puntoLongitud + " + " + gradosLon + " )  AND " + newTabla + ".tipo_huerto = 1 AND  latitud BETWEEN (" + puntoLatitud + " - " + gradosLat + " ) AND (" +puntoLatitud + " + " + gradosLat + " ) ", null);
        } catch (SQLiteException e) { e.printStackTrace(); }

        return cursor;
    }

    /**
     * A null or empty `campos` selects `*`. `filtros` follows `WHERE 1 = 1`, so it must be empty
     * or start with AND, for example the output of `getFiltrosFromMap`.
     */
    public Cursor SelectFromTabla(String tabla, String campos, String filtros) {
        Cursor cursor = null;
        String qry = "";
        String camposQry = "*";
        if(campos != null && campos.compareTo("") != 0){ camposQry = campos; }
        qry = "SELECT " + camposQry  + " FROM " + tabla + " WHERE 1 = 1 " + filtros;
        try {
            cursor = this.getWritableDatabase().rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return  cursor;
    }

    /**
     * Like the three-argument version, with `order` placed after ORDER BY, so it must be a
     * non-empty sort expression.
     */
    public Cursor SelectFromTabla(String tabla, String campos, String filtros, String order) {
        Cursor cursor = null;
        String qry = "";
        String camposQry = "*";
        if(campos != null && campos.compareTo("") != 0){ camposQry = campos; }
        qry = "SELECT " + camposQry  + " FROM " + tabla + " WHERE 1 = 1 " + filtros + " ORDER BY  " + order;
        try {
            cursor = this.getWritableDatabase().rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return  cursor;
    }

    // -------- Mantenimiento --------------------------

    public Cursor getColumns(){
        Cursor cursor = null;
        String qry = " PRAGMA table_info('muestreo')";
        try {
            cursor = this.getWritableDatabase().rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }
    /**
     * Returns the number of detail rows, 0 when there are none, and -1 on SQLiteException.
     * `getColumnIndex("cuenta")` matches the alias in the query.
     */
    public int getCountDetalle(String main_id){
        int cuenta = 0;
        String qry = " SELECT count(1) as cuenta FROM muestreo_detalle WHERE muestreo_id = " + main_id;
        try {
            Cursor cursor = this.getWritableDatabase().rawQuery(qry, null);
            if (cursor.moveToFirst()) {
                cuenta = cursor.getInt(cursor.getColumnIndex("cuenta"));
            }
            cursor.close();
        } catch (SQLiteException e) {
            cuenta = -1;
            e.printStackTrace();
        }
        return cuenta;
    }

    /**
     * `mas_filtros` is compared with `status`, so it must be a status value such as "1", not a
     * clause.
     */
    public int getCountDetalle(String main_id, String mas_filtros){
        int cuenta = 0;
        String qry = " SELECT count(1) as cuenta FROM muestreo_detalle WHERE muestreo_id = " + main_id + " AND status = " + mas_filtros;
        try {
            Cursor cursor = this.getWritableDatabase().rawQuery(qry, null);
            if (cursor.moveToFirst()) {
                cuenta = cursor.getInt(cursor.getColumnIndex("cuenta"));
            }
            cursor.close();
        } catch (SQLiteException e) {
            cuenta = -1;
            e.printStackTrace();
        }
        return cuenta;
    }

    public Cursor getColumns(String tabla){
        Cursor cursor = null;
        String qry = " PRAGMA table_info('" + tabla + "')";
        try {
            cursor = this.getWritableDatabase().rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public Cursor getWithId(String tabla, String id){
        Cursor cursor = null;
        String qry = " SELECT * FROM " + tabla  + " WHERE id = " +  id;
        try {
            cursor = this.getWritableDatabase().rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public String getColumns(String tabla, boolean nombresParaQuery){
        String columns = "";
        Cursor cursor = null;
        String qry = " PRAGMA table_info('" + tabla + "')";
        try {
            cursor = this.getReadableDatabase().rawQuery(qry, null);
            if (cursor.moveToFirst()) {
                do {
                    columns += " " + cursor.getString(cursor.getColumnIndex("name")) + ",";
                } while(cursor.moveToNext());
                columns = columns.substring(0, columns.length() - 1);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return columns;
    }
    /**
     * Runs any SELECT text exactly as given and returns its cursor, or null on SQLiteException.
     */
    public Cursor getCursorFromQuery(String qry){
        Cursor cursor = null;
        try {
            cursor = this.getWritableDatabase().rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    private Cursor getTablesFromDatabase(){
        Cursor cursor = null;
        try {
            cursor = this.getWritableDatabase().rawQuery("SELECT name FROM my_db.sqlite_master WHERE type='table'", null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    // --------------------------------------------------

    public Cursor getPuntosVerificacion(String tipoUpId){
        Cursor cursor = null;
        String qry = "SELECT id, name as Nombre FROM cat_puntos_verif WHERE tipo_up_id = " + tipoUpId + " ORDER BY name ";
        try {
            cursor = this.getWritableDatabase().rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public Cursor getVerificaciones(String puntoVerifId){
        Cursor cursor = null;
        String qry = "SELECT id, name FROM cat_verificaciones WHERE punto_verif_id = " + puntoVerifId + " ORDER BY name ";
        try {
            cursor = this.getWritableDatabase().rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * The `observacion` column is shown as `Nombre`, but the sort still uses the `name` column.
     */
    public Cursor getObservaciones(String verifId){
        Cursor cursor = null;
        String qry = "SELECT id, observacion as Nombre FROM cat_observaciones WHERE verificacion_id = " + verifId + " ORDER BY name ";
        try {
            cursor = this.getWritableDatabase().rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns `id` and `name` aliased as `Nombre`, with no ORDER BY, so row order is not
     * specified.
     */
    public Cursor getCursorCatalogo(String tabla){
        Cursor cursor = null;
        String qry = "SELECT id, name as Nombre FROM " + tabla;
        try {
            cursor = this.getWritableDatabase().rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * `upcion` is the aggregate function to apply, e.g. "MAX" for the latest `fecha` or "MIN" for
     * the earliest. With no dates it falls back to today as yyyy-MM-dd; it returns null on
     * SQLiteException.
     */
    public String getDateLimit(String upcion){
        String date;
        String qry = "SELECT " + upcion + "(fecha) as Fecha FROM muestreo";
        try {
            Cursor cursor = this.getWritableDatabase().rawQuery(qry, null);
            // MAX and MIN give one row even on an empty table, with a null value.
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                date = cursor.getString(0);
            } else {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                date = dateFormat.format(Calendar.getInstance().getTime());
            }
            cursor.close();
        } catch (SQLiteException e) {
            date = null;
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Values are quoted and escaped with `DatabaseUtils.sqlEscapeString`; keys are inserted as
     * given. For example, `{status:"1"}` gives " AND status = '1' ", and an empty map gives "".
     */
    public String getFiltrosFromMap(Map<String, String> filters){
        String filtros = "";
        if( filters.size() > 0 ){
            for (String key: filters.keySet()) {
                filtros += " AND " + key + " = " + DatabaseUtils.sqlEscapeString(filters.get(key)) + " ";
            }
        }
        return filtros;
    }

    /**
     * The aliases serve as display headers. Only detail rows with status above 0 are listed,
     * highest plant number first, then newest id.
     */
    public Cursor getDetallesFromMain(String main_id){
        Cursor cursor = null;

        String qry = "SELECT  D.id,  D.numero_planta as '#',  D.mazorcas_totales as Total,  D.monilla_total as Monilia,  D.phytophthor_total as Phytophthora,  D.escoba_bruja_total as 'Escoba bruja' FROM muestreo M INNER JOIN muestreo_detalle AS D ON D.muestreo_id = M.id WHERE  M.id = " + main_id + " AND D.status > 0 ORDER BY D.numero_planta desc, D.id desc";
        // When `Constants.method` is 3, a location view replaces the counts: it shows coordinates
        // and "Si"/"No" for whether `escoba_bruja_total` is above 0.
        if(Constants.method ==  3) {
            qry = "SELECT  D.id,  D.numero_planta as '#',  D.longitud as 'Longitud',  D.latitud as 'Latitud',  CASE WHEN D.escoba_bruja_total > 0 THEN 'Si' ELSE 'No' END as 'Presencia Escoba bruja' FROM muestreo M INNER JOIN muestreo_detalle AS D ON D.muestreo_id = M.id WHERE  M.id = " + main_id + " AND D.status > 0 ORDER BY D.numero_planta desc, D.id desc";
        }
        try {
            cursor = this.getReadableDatabase().rawQuery(qry, null);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Recomputes the main record's totals and percentages from its detail rows with status 1. The
     * CASE stores 0 instead of the NULL that SUM gives for no rows, and `* 1.0` forces real
     * division. For example, 40 pods with 10 monilia gives `porc_monilla` 25.0. If a disease sum
     * is positive but the pod sum is 0, SQLite's division by zero stores NULL.
     */
    public boolean updateMainWithDetail(String main_id){
        boolean response;
        try {
            String qry = "UPDATE muestreo " +
                    " SET " +
                    " mazorcas_totales = (SELECT CASE WHEN SUM(mazorcas_totales) > 0 THEN SUM(mazorcas_totales) ELSE 0 END AS sum FROM muestreo_detalle WHERE status = 1 AND muestreo_id = " + main_id + ")," +
                    " phytophthor_total = (SELECT CASE WHEN SUM(phytophthor_total) > 0 THEN SUM(phytophthor_total) ELSE 0 END AS sum FROM muestreo_detalle WHERE status = 1 AND muestreo_id = " + main_id + ")," +
                    " porc_phytophthor = (SELECT CASE WHEN SUM(phytophthor_total) > 0 THEN ( ( (SUM(phytophthor_total) * 1.0) / SUM(mazorcas_totales)) * 100 ) ELSE 0 END AS pct FROM muestreo_detalle WHERE status = 1 AND muestreo_id = " + main_id + ")," +
                    " escoba_bruja_total = (SELECT CASE WHEN SUM(escoba_bruja_total) > 0 THEN SUM(escoba_bruja_total) ELSE 0 END AS sum  FROM muestreo_detalle WHERE status = 1 AND muestreo_id = " + main_id + ")," +
                    " porc_escoba_bruja = (SELECT CASE WHEN SUM(escoba_bruja_total) > 0 THEN ( ( (SUM(escoba_bruja_total)  * 1.0) / SUM(mazorcas_totales)) * 100 ) ELSE 0 END AS pct FROM muestreo_detalle WHERE status = 1 AND muestreo_id = " + main_id + ")," +
                    " monilla_total = (SELECT CASE WHEN SUM(monilla_total) > 0 THEN SUM(monilla_total) ELSE 0 END AS sum FROM muestreo_detalle WHERE status = 1 AND muestreo_id = " + main_id + ")," +
                    " porc_monilla = (SELECT CASE WHEN SUM(monilla_total) > 0 THEN ( ( (SUM(monilla_total)  * 1.0) / SUM(mazorcas_totales)) * 100 ) ELSE 0 END AS pct FROM muestreo_detalle WHERE status = 1 AND muestreo_id = " + main_id + ") " +
                    " WHERE id = " + main_id;
            this.getWritableDatabase().execSQL(qry);
            response = true;
        } catch (Exception e) {
            e.printStackTrace();
            response = false;
        }
        return response;
    }

    /**
     * Has no try block, so a SQLite error reaches the caller. `Status` matches the `status` column
     * because SQLite column names ignore case.
     */
    public int getNumRegistrosPorStatus(String tabla, int status){
        String qry = "SELECT COUNT(id) from " + tabla + " Where Status = " + String.valueOf(status);
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(qry, null);
        int result = 0;
        if(c.moveToFirst()){ result = c.getInt(0); }
        c.close();
        db.close();
        return result;
    }

    /**
     * Same query as `getWithId`, but opened through `getReadableDatabase`.
     */
    public Cursor getAllWithId(String tabla, String id){
        Cursor cursor = null;
        String qry = "SELECT * FROM " + tabla  + " WHERE id = " + id;
        try {
            cursor = this.getReadableDatabase().rawQuery(qry, null);
        } catch (SQLiteException e) { e.printStackTrace(); }
        return cursor;
    }

    public Cursor getAllDetallesWithMainId(String main_id){
        Cursor cursor = null;
        String qry = "SELECT * FROM muestreo_detalle WHERE muestreo_id = " + main_id;
        try {
            cursor = this.getReadableDatabase().rawQuery(qry, null);
        } catch (SQLiteException e) { e.printStackTrace(); }
        return cursor;
    }

    /**
     * Unlike `getCountDetalle`, a SQLiteException leaves the result at 0 instead of -1, so an
     * error reads the same as having no detail rows.
     */
    public int getCuentaDetallesFromMain(String main_id){
        int cuenta = 0;
        String qry = "SELECT count(1) as cuenta FROM muestreo_detalle WHERE muestreo_id = " + main_id;
        try {
            Cursor cursor = this.getReadableDatabase().rawQuery(qry, null);
            if (cursor.moveToFirst()) { cuenta = cursor.getInt(cursor.getColumnIndex("cuenta")); }
        } catch (SQLiteException e) { e.printStackTrace(); }
        return cuenta;
    }

    /**
     * Filter values are bound and keys are used as column names. Only the first row is read, and
     * "" is returned when nothing matches. `campo` must be a plain column name so `getColumnIndex`
     * finds it. Exceptions are not caught.
     */
    public String getColumnValueFromTable(String tabla, String campo, Map<String, String> filtros){
        String value = "";
        String condiciones = " SELECT " + campo + " FROM " + tabla + " WHERE 1 = 1 ";
        List<String> args = new ArrayList<>();
        for (String key: filtros.keySet()) { condiciones += " AND " + key + " = ?"; args.add(filtros.get(key)); }
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(condiciones, args.toArray(new String[0]));
        if (cursor.moveToFirst()) { value = cursor.getString(cursor.getColumnIndex(campo)); }
        cursor.close();
        return value;
    }

    /**
     * SET values and filter values are bound in that order, matching the placeholders. An empty
     * `filtros` updates every row. An empty `upcion` makes the substring cut the space after SET,
     * giving invalid SQL that is caught and returns false. True does not mean any row matched.
     */
    public boolean updateFromMap(String tabla, Map<String, String> upcion, Map<String, String> filtros){
        boolean sent;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "UPDATE " + tabla + " SET ";
            List<String> args = new ArrayList<>();
            for (String key: upcion.keySet()) { query += " " + key + " = ?,"; args.add(upcion.get(key)); }
            query = query.substring(0, query.length() - 1) + " WHERE 1 = 1 ";
            for (String key: filtros.keySet()) { query += " AND " + key + " = ? "; args.add(filtros.get(key)); }
            db.execSQL(query, args.toArray());
            sent = true;
        } catch (Exception ex){
            ex.printStackTrace();
            sent = false;
        }
        return sent;
    }

    /**
     * Returns `latitud` as `y` and `longitud` as `x` for every row.
     */
    public Cursor getCursorCoordinates(String table){
        try {
            return this.getReadableDatabase().rawQuery(" SELECT id, latitud as y,longitud as x  FROM " + table + " ", null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * `filters` follows `AND`, so it must be a bare condition; in the three-argument version it
     * must instead start with AND.
     */
    public Cursor getCursorCoordinates(String table, String filters){
        try {
            return this.getReadableDatabase().rawQuery(" SELECT id, latitud as y,longitud as x  FROM " + table + " WHERE 1 = 1 AND " + filters, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * `level` is 1 when `field` is between 0 and 5, 2 above 5, and 0 otherwise (negative or NULL).
     * For example, 3 gives 1, 7 gives 2, and NULL gives 0.
     */
    public Cursor getCursorCoordinates(String table, String filters, String field){
        try {
            return this.getReadableDatabase().rawQuery(" SELECT id, latitud as y,longitud as x, CASE " +
                    " WHEN " + field + " = 0 THEN 1 " +
                    " WHEN " + field + " > 0 AND " + field + " <= 5 THEN 1 " +
                    " WHEN " + field + " > 5 THEN 2 " +
                    "ELSE 0 END as level FROM " + table + " WHERE 1 = 1  " + filters, null);
        } catch (Exception e) { e.printStackTrace(); return null; }
    }
}
