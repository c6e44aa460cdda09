/*
 * Opens memo.db at schema version 2 with one table, mytable, holding an autoincrement _id, a
 * required text column data and a required integer column data2.
 */
package jp.gartenia.android.swipe_plus;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MemoDbHelper extends SQLiteOpenHelper {

    public MemoDbHelper(Context context) {
        super(context, "memo.db", null, 2);
    }

    //テーブル作成    
    @Override
    public void onCreate(SQLiteDatabase db) {
        //テーブル作成  
        String sql = "create table mytable ( _id integer primary key autoincrement, data text not null, data2 integer not null);";
        db.execSQL(sql);   //SQL実行
    }

    //テーブル破棄（の後に新規作成）   
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version change drops mytable and rebuilds it empty, discarding every saved row.
        String sql = "drop table mytable;";
        db.execSQL(sql);
        onCreate(db);
    }
}
