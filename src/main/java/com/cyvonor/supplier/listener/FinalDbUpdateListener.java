/*
 * Upgrade hook for the FinalDb database that adds any missing pingyin, pingyinOrderNo, guest or
 * memo column to the Patient table. It runs the same checks whatever the old and new version
 * numbers are.
 */
package com.cyvonor.supplier.listener;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import net.tsz.afinal.FinalDb;

public class FinalDbUpdateListener implements FinalDb.DbUpdateListener {

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            //检查Patient表中pingyin，pingyinOrderNo，guest，memo字段是否存在，如果不存在则插入
            Cursor cur = db.rawQuery("SELECT * FROM com_cyvonor_model_Patient LIMIT 0", null);
            // getColumnIndex gives -1 for an absent column, so each ALTER runs only when needed
            // and a repeated upgrade adds nothing twice.
            if (cur != null && cur.getColumnIndex("pingyin") == -1) {
                db.execSQL("alter table com_cyvonor_model_Patient add pingyin varchar(50)");
            }
            if (cur != null && cur.getColumnIndex("pingyinOrderNo") == -1) {
                db.execSQL("alter table com_cyvonor_model_Patient add pingyinOrderNo integer");
            }
            if (cur != null && cur.getColumnIndex("guest") == -1) {
                db.execSQL("alter table com_cyvonor_model_Patient add guest integer");
            }
            if (cur != null && cur.getColumnIndex("memo") == -1) {
                db.execSQL("alter table com_cyvonor_model_Patient add memo varchar(50)");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
