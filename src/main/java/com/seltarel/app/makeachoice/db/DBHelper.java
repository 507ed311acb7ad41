/*
 * Single ORMLite SQLite helper at version 1, whose database name comes from the app_name_en string
 * resource. It creates the Card and Plate tables when the database is first created. When the
 * version changes, it drops both tables and creates them again, so all stored rows are lost. Table
 * errors are logged and not rethrown.
 */
package com.seltarel.app.makeachoice.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.seltarel.app.makeachoice.App;
import com.seltarel.app.makeachoice.R;
import com.seltarel.app.makeachoice.entity.Card;
import com.seltarel.app.makeachoice.entity.Plate;

import java.sql.SQLException;

public class DBHelper extends OrmLiteSqliteOpenHelper {
	static final String TAG = "DBHelper";
	private static DBHelper dbHelper;

	/**
	 * 返回单例DBHelper
	 * 
	 * @return DBHelper
	 */
	public synchronized static DBHelper getInstance() {
		if (dbHelper == null) {
			dbHelper = new DBHelper(App.app, 1);
		}
		return dbHelper;
	}

	public DBHelper(Context context, int version) {
		super(context, context.getResources().getString(R.string.app_name_en), null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(this.connectionSource, Card.class);
			TableUtils.createTable(this.connectionSource, Plate.class);
		} catch (SQLException e) {
			Log.e(TAG, "创建数据库失败", e);
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// The true flag ignores errors, such as a table that does not exist.
			TableUtils.dropTable(this.connectionSource, Card.class, true);
			TableUtils.dropTable(this.connectionSource, Plate.class, true);
			onCreate(db, this.connectionSource);
		} catch (SQLException e) {
			Log.e(TAG, "更新数据库失败", e);
			e.printStackTrace();
		}

	}

}
