/*
 * Opens clipboard.db at schema version 2 and creates one table, mytable, with an autoincrement
 * _id, a required text column data and required integer columns data2 and data3.
 */
package jp.gartenia.android.swipe_plus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ClipDbHelper extends SQLiteOpenHelper {

    public ClipDbHelper(Context context) {
        super(context, "clipboard.db", null, 2);
    }

    //テーブル作成    
    @Override
    public void onCreate(SQLiteDatabase db) {
        //テーブル作成  
        String sql = "create table mytable ( _id integer primary key autoincrement, data text not null, data2 integer not null , data3 integer not null );";
        db.execSQL(sql);   //SQL実行
    }

    //テーブル破棄（の後に新規作成）   
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops mytable and recreates it empty, so every stored row is lost.
        String sql = "drop table mytable;";
        db.execSQL(sql);
        onCreate(db);
    }
}
