/*
 * Builds, on each call, a map from table name to an SQLite "CREATE TABLE IF NOT EXISTS" statement
 * for six tables: a field catalogue (catcampos), the phenology and variety catalogues, sampling
 * headers (muestreo), per-plant sampling details (detalles_muestreo) and orchard types. The
 * statements come back as plain strings, and the caller must execute them, because nothing here
 * touches a database. Every statement uses IF NOT EXISTS, so running the whole set against a
 * database that already has these tables leaves those tables and their columns unchanged.
 */
package cyroto.mobile.satcacao.DB;

import java.util.HashMap;
import java.util.Map;

public class DBCreation {

    public String[] tables = new String[]{};
    /**
     * Points to a new HashMap after each getDeclarations call, so a map returned by an earlier
     * call is never changed by a later one.
     */
    public Map<String, String> declarations;
    public DBCreation() { }

    public Map<String, String> getDeclarations() {
        // HashMap keeps no order, so a caller that iterates the result runs the statements in an
        // unspecified order. None of the statements declares REFERENCES, so creation does not
        // depend on that order.
        declarations = new HashMap<>();
        // When an insert leaves out "updated", SQLite fills it with CURRENT_TIMESTAMP, which is
        // UTC text in the form 'YYYY-MM-DD HH:MM:SS'.
        declarations.put("catcampos", " CREATE TABLE IF NOT EXISTS " + "catcampos" + "(id  INTEGER  PRIMARY KEY ,"
                + "name  TEXT ,"
                + "secuencia  TEXT ,"
                + "completo  TEXT ,"
                + "referencia  TEXT ,"
                + "longitud REAL, "
                + "latitud REAL ,"
                + "variedad_id  REAL ,"
                + "variedad TEXT ,"
                + "comunidad_id  INTEGER ,"
                + "comunidad  TEXT ,"
                + "superficie  REAL ,"
                + "tipo_huerto  INTEGER ,"
                + "tipocomercial_id  INTEGER ,"
                + "status  TINYINT ,"
                + "created  DATETIME ,"
                + "updated  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP"
                + ")");

        declarations.put("catfenologias", " CREATE TABLE IF NOT EXISTS " + "catfenologias" + "(id  INTEGER  PRIMARY KEY ,"
                + "name  CHAR ,"
                + "status  TINYINT ,"
                + "created  DATETIME ,"
                + "updated  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP"
                + ")");

        declarations.put("catvariedades", " CREATE TABLE IF NOT EXISTS " + "catvariedades" + "(id  INTEGER  PRIMARY KEY ,"
                + "name  CHAR ,"
                + "cultivo_id  INTEGER ,"
                + "status  TINYINT ,"
                + "created  DATETIME ,"
                + "updated  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP"
                + ")");

        // Revisar filters this table with "fecha BETWEEN 'a' AND 'b'", and the fecha column is
        // TEXT, so SQLite compares the values as text. The range only selects the intended dates
        // if they are stored in a fixed-width, year-first form.
        declarations.put("muestreo", " CREATE TABLE IF NOT EXISTS " + "muestreo" + "(id  INTEGER  PRIMARY KEY ,"
                + "imei  TEXT ,"
                + "fecha  TEXT ,"
                + "fecha_hora  DATETIME ,"
                + "longitud REAL, "
                + "latitud REAL ,"
                + "accuracy  REAL ,"
                + "hora_sat  DATETIME ,"
                + "distancia_qr  REAL ,"
                + "campo_id  INTEGER ,"
                + "ano  INTEGER ,"
                + "semana  INTEGER ,"
                + "area_prospeccion  REAL ,"
                + "area_cultivo  REAL ,"
                + "cuenta_registros INTEGER , "
                + "mazorcas_totales  INTEGER ,"
                + "phytophthor_total  INTEGER ,"
                + "porc_phytophthor  REAL ,"
                + "escoba_bruja_total  INTEGER ,"
                + "porc_escoba_bruja  REAL ,"
                + "monilla_total  INTEGER ,"
                + "porc_monilla  REAL ,"
                + "fenologia_id  INTEGER ,"
                + "tipo_huerto  INTEGER ,"
                + "metodo_acceso  INTEGER ,"
                + "tipo_comercial  INTEGER ,"
                + "observacion  TEXT ,"
                + "status  INTEGER ,"
                + "method  INTEGER ,"
                + "remote_id  INTEGER ,"
                + "institucion_id  INTEGER ,"
                + "user_id  INTEGER ,"
                + "created  DATETIME ,"
                + "modified  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP"
                + ")");

        // Detail rows point to their muestreo row only through muestreo_id. No foreign key is
        // declared, so SQLite neither blocks orphan detail rows nor deletes details along with
        // their header.
        declarations.put("detalles_muestreo", " CREATE TABLE IF NOT EXISTS " + "detalles_muestreo" + "(id  INTEGER  PRIMARY KEY ,"
                + "muestreo_id  INTEGER ,"
                + "fecha_hora  DATETIME ,"
                + "latitud REAL ,"
                + "longitud REAL, "
                + "accuracy  REAL ,"
                + "hora_sat  DATETIME ,"
                + "distancia_qr  REAL ,"
                + "numero_planta  INTEGER ,"
                + "mazorcas_totales  INTEGER ,"
                + "monilla_total  INTEGER ,"
                + "phytophthor_total  INTEGER ,"
                + "escoba_bruja_total  INTEGER ,"
                + "porc_monilla  REAL ,"
                + "porc_phytophthor  REAL ,"
                + "porc_escoba_bruja  REAL ,"
                + "status  TINYINT ,"
                + "remote_id  INTEGER ,"
                + "user_id  INTEGER ,"
                + "created  TEXT ,"
                + "modified  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP "
                + ")");

        // Unlike the other catalogues, this table has no "updated" column, and here "created" is
        // the column that defaults to CURRENT_TIMESTAMP.
        declarations.put("tipohuertas", " CREATE TABLE IF NOT EXISTS " + "tipohuertas" + "(id  INTEGER  PRIMARY KEY ,"
                + "name  TEXT ,"
                + "status  INTEGER ,"
                + "created  TIMESTAMP  DEFAULT CURRENT_TIMESTAMP "
                + ")");

        return declarations;
    }
}
