package com.example.glopstock.bd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import com.example.glopstock.ui.listas.ItemFragment;

/**
 * Local SQLite store that holds requests to be sent again later. Each row is one request body with
 * its kind, document id, terminal and central-purchasing flag.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
    private Context context;

    private static final String DATABASE_NAME ="conexionFallida.bd";

    private static final int DATABASE_VERSION = 3;

    private static final String TABLE_NAME ="fallo_conexion";
    private static final String COLUMN_ID ="ID";
    private static final String COLUMN_JSON ="JSON";
    private static final String COLUMN_TYPE ="TYPE";
    private static final String COLUMN_PED ="ID_PED";
    private static final String COLUMN_TERM ="ID_TER";
    private static final String COLUMN_CC ="IS_CC";



    public DataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // NetworkChangeReciver reads ID, JSON, TYPE and ID_PED by position (0 to 3) and IS_CC and
        // ID_TER by name, since a table upgraded by onUpgrade has IS_CC last.
        String query ="CREATE TABLE " +TABLE_NAME+
                " ("+COLUMN_ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
                 COLUMN_JSON+" TEXT, "+
                COLUMN_TYPE+" TEXT, "+
                COLUMN_PED+" TEXT, "+
                COLUMN_CC+" TEXT, "+
                COLUMN_TERM+" TEXT);";

        db.execSQL(query);

    }


    /**
     * A fresh install already gets IS_CC from onCreate. On any version increase this adds the column
     * to older tables that lack it, with "0" (normal endpoint) for the rows already queued.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Cursor columnas = db.rawQuery("SELECT * FROM " + TABLE_NAME + " LIMIT 0", null);
        boolean tieneCC = columnas.getColumnIndex(COLUMN_CC) != -1;
        columnas.close();
        if(newVersion > oldVersion && !tieneCC){
            String uppadte ="ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+COLUMN_CC+" TEXT DEFAULT '0'";
            db.execSQL(uppadte);
        }


    }

    /**
     * The request is stored with the central-purchasing mode that is active when it is queued, not
     * the mode active when it is resent.
     */
    public void addRegister(String json, String type, String idPed, String idTerminal) {
        SQLiteDatabase db = this.getWritableDatabase();      /*si solo queremos leer método getReadableDatabase*/

                     ContentValues cv = new ContentValues();     /*clase para meter valores en la db*/
                     cv.put(COLUMN_JSON, json);
                     cv.put(COLUMN_TYPE, type);
                     cv.put(COLUMN_PED, idPed);
                     cv.put(COLUMN_TERM, idTerminal);

        if (ItemFragment.esCentralCompras) {
            cv.put(COLUMN_CC, "1");
        } else {
            cv.put(COLUMN_CC, "0");
        }


        long result = db.insert(TABLE_NAME, null, cv);

              // insert returns -1 when the row could not be written. The request is then lost, and
              // only the toast reports it.
              if (result == -1) {
                  Toast.makeText(context, "Fallo al introducir en la BD", Toast.LENGTH_LONG).show();
              }
      }

    public Cursor readAllData(){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        if (db != null) {
            cursor = db.rawQuery(" SELECT * FROM " + TABLE_NAME, null);
        }
        return cursor;
    }
    /**
     * id is the AUTOINCREMENT ID, passed as text, for example "7".
     */
    public void deleteRow(String id) {

        SQLiteDatabase db = this.getReadableDatabase();
        db.delete(TABLE_NAME, COLUMN_ID + "=?", new String[]{id});
    }



}
