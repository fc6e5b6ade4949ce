/*
 * Lets the user pick one string from a list passed in the starting intent and returns the chosen
 * index. One OptionAdapter both draws the rows and handles clicks, and clicks only move the shared
 * selected field. onConfirm returns that index under "selected" with RESULT_OK, while onCancel
 * returns RESULT_CANCELED with no data.
 */
package cn.norvofen.gira.act;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvofen.gira.R;

public class OptionsAct extends Activity {
	
	private ListView lvOptions;
	
	private String[] options;
	/**
	 * Starts at the "selected" extra (0 if absent) and is changed only by onItemClick.
	 */
	private int selected;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options_activity);
		
		lvOptions = (ListView)findViewById(R.id.lvOptions);
		
		options = getIntent().getStringArrayExtra("options");
		selected = getIntent().getIntExtra("selected", 0);
		
		OptionAdapter adapter = new OptionAdapter();
		lvOptions.setAdapter(adapter);
		lvOptions.setOnItemClickListener(adapter);
	}

	public void onConfirm(View view) {
		Intent data = new Intent();
		data.putExtra("selected", selected);
		setResult(RESULT_OK, data);
		finish();
	}
	
	public void onCancel(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	private class OptionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

		@Override
		public int getCount() {
			// A missing "options" extra shows as an empty list instead of failing.
			return options == null ? 0 : options.length;
		}

		@Override
		public Object getItem(int position) {
			return options[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.options_list_item, null);
				AdapterViewHolder holder = new AdapterViewHolder();
				holder.tvName = (TextView)convertView.findViewById(R.id.tvOptionName);
				holder.ivSelected = (ImageView)convertView.findViewById(R.id.ivOptionSelected);
				convertView.setTag(holder);
			}
			AdapterViewHolder holder = (AdapterViewHolder)convertView.getTag();
			holder.tvName.setText(options[position]);
			// Both branches set the icon because a recycled row may still carry the mark from its
			// previous position.
			if (position == selected) {
				holder.ivSelected.setImageResource(R.drawable.bg_choose_2);
			} else {
				holder.ivSelected.setImageResource(R.drawable.bg_choose_1);
			}
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			selected = position;
			// Redraws the visible rows so the old mark is cleared and the new one drawn.
			notifyDataSetChanged();
		}
		
	}
	
	static class AdapterViewHolder {
		ImageView ivSelected;
		TextView tvName;
	}
	
}
