/*
 * Lists the keys from DatabaseHelper.getMyKeys with a title and lock UID per row. A share button
 * appears only on type "01" keys and opens p2psharekeysetting for that key. The helper is created
 * in onStart, queried on every row request and closed in onDestroy.
 */
package com.zenviria.verify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class mykeys extends Activity {
	private ListView lv;
	DatabaseHelper dbHelper;
	ArrayList<HashMap<String, Object>> listItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mykeys);
	}

	/**
	 * Caches a row's views in its tag, so a recycled row needs no findViewById calls.
	 */
	public final class ViewHolder {
		public TextView title;
		public TextView text;
		public Button bt;
	}

	/**
	 * Queries the database on every call, so getCount and each getView read current rows rather
	 * than a cached list.
	 */
	private ArrayList<HashMap<String, Object>> getDate() {
		return dbHelper.getMyKeys();
	}

	private class MyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return getDate().size();
		}

		public Object getItem(int i) {
			return null;
		}

		public long getItemId(int i) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			Log.v("MyListViewBase", "getView " + position + " " + convertView);

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.mykeysitem, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.ItemTitle);
				holder.text = (TextView) convertView.findViewById(R.id.ItemText);
				holder.bt = (Button) convertView.findViewById(R.id.ItemButton);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Each row map must contain ItemTitle, ItemText, KeyType, ElockID and ID, because
			// toString is called on all of them.
			String title = getDate().get(position).get("ItemTitle").toString();
			String text = getString(R.string.ElockUID) + ":" + getDate().get(position).get("ItemText").toString();
			holder.title.setText(title);
			holder.text.setText(text);
			// Both branches set visibility because a recycled row may still carry the other state.
			if(!getDate().get(position).get("KeyType").toString().equals("01")){
				holder.bt.setVisibility(View.INVISIBLE);
			} else {
				holder.bt.setVisibility(View.VISIBLE);
			}
			// A new listener is set on every bind so the captured position matches the row now
			// shown, not the row the recycled view last held.
			holder.bt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.v("MyListViewBase", "你點擊了按鈕" + getDate().get(position).get("ItemText").toString());
					Bundle bundle = new Bundle();
					bundle.putString("LockID", getDate().get(position).get("ElockID").toString());
					bundle.putString("ID", getDate().get(position).get("ID").toString());
					Intent intent = new Intent(mykeys.this, p2psharekeysetting.class);
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			return convertView;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// A fresh adapter is set on each onStart, so coming back from p2psharekeysetting or any
		// other screen re-reads the list.
		if (dbHelper == null) dbHelper = new DatabaseHelper(this);
		this.lv = (ListView) findViewById(R.id.lv);
		MyAdapter adapter = new MyAdapter(this);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> apv, View v, int position, long id) {

				Log.v("MyListViewBase", "你點擊了ListView條目" + position);// 在LogCat中輸出信息

			}
		});

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		dbHelper.close();
	}
}
