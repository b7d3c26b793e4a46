/*
 * Shows every row that DatabaseHelper.getAllData returns in a grid, one gridrow layout per record,
 * and offers a button that deletes all keys. onStart reloads the grid each time the screen becomes
 * visible, the delete button reloads it after deleting, and onDestroy closes the helper that
 * LoadGrid opened.
 */
package com.zenviria.verify;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SimpleCursorAdapter;

public class dbmanagement extends Activity implements View.OnClickListener{

	 DatabaseHelper dbHelper; 
	 public static GridView grid;
	 private Button BTNDelAll;
	 
	 public void onCreate(Bundle savedInstanceState){
	 super.onCreate(savedInstanceState);
	 
	 setContentView(R.layout.dbmanagement);
	 
	 grid = (GridView)findViewById(R.id.grid);
	 	 
	 findViewById(R.id.BTNDelAll).setOnClickListener(this);
	 
	 }
	 
	 public void onStart(){
		 super.onStart();
		 LoadGrid();
	 }
	
	 @Override
		public void onClick(View v) {
			if(v.getId() == R.id.BTNDelAll){
				dbHelper.DeleteAllKey();
				LoadGrid();
			}
		}
	 
	 
	 public void LoadGrid(){
		 // The helper is created on the first load and serves the delete button until onDestroy
		 // closes it.
		 if (dbHelper == null) dbHelper = new DatabaseHelper(this);
		 try{
			 Cursor cursor = dbHelper.getAllData();
			 // The activity takes over this cursor's lifecycle, so the cursor is deactivated and
			 // requeried as the screen stops and restarts.
			 startManagingCursor(cursor);
	     
			 // Each column name pairs by position with the view id at the same index in to, and
			 // SimpleCursorAdapter needs the cursor to carry the _id column.
			 String[] from={ "_id","ElockID",
			    		"ElockName",
			    		"KeyType",
			    		"PhoneNo",
			    		"TriG",
			    		"PWD",
			    		"RecordNo",
			    		"RecordState"
			    		};
			    		
			int[] to = { R.id.colID,R.id.colelockID,R.id.colElockName,R.id.colKeyType,R.id.colPhoneNo,R.id.colTriG,R.id.colpwd,R.id.colRecordNo,R.id.colRecordState};
			SimpleCursorAdapter curAdapter = new SimpleCursorAdapter(this,R.layout.gridrow, cursor,from,to);
			grid.setAdapter(curAdapter);
			 
		 }catch (Exception ex) {
			 // A failure while querying or binding is only logged, so the grid keeps whatever
			 // adapter it had before.
			 Log.i("ex", ex.toString());
				
			}
		 
	 }
	 
	 @Override
		public void onDestroy() {
			super.onDestroy();
			
			dbHelper.close();
		}
	 
	 
}
