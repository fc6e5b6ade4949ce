/*
 * Shows a paged list of orders, lets the user narrow it by day or by status, and loads further
 * pages as the list's last row is drawn. onCreate reads the first page and the current filters
 * from the launching intent. onFilter opens an options screen built from a bundled item file, and
 * onActivityResult maps the chosen index back to a name, stores it in day or status, and starts a
 * fresh search. constructSearchParam turns the stored names back into their "value" codes for
 * requests, while the inner adapter appends later pages into the shared orders list and total
 * tracks the count the server reports.
 */
package cn.norvofen.gira.act;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.norvofen.gira.GirandroidWebService;
import cn.norvofen.gira.R;
import cn.norvofen.gira.asynctask.GetOrderTask;
import cn.norvofen.gira.asynctask.OrderListTask;
import cn.norvofen.gira.util.JSONUtil;
import cn.norvofen.gira.util.SearchItemsUtil;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderListAct extends Activity {
	/**
	 * These values record which filter screen is open, so onActivityResult knows which item file
	 * and which field the returned index belongs to.
	 */
	private static final int IN_FILTER_NULL = 0;
	private static final int IN_FILTER_DAY = 1;
	private static final int IN_FILTER_STATUS = 2;

	private ListView lvItems;
	private TextView tvResultCount;
	private TextView tvDay;
	private TextView tvStatus;
	
	/**
	 * Shared by onCreate, the adapter and SearchMoreTask, which appends to it; it stays null when
	 * the intent carried no data, and the adapter then shows only the footer row.
	 */
	private List<Object> orders;
	/**
	 * Count of matching orders as reported by the server; the adapter compares it with
	 * orders.size() to decide whether another page exists.
	 */
	private long total;
	
	/**
	 * Display names as shown in the item files, not the codes sent to the server; null or empty
	 * means no limit.
	 */
	private String day;
	private String status;
	
	private int inFilter = IN_FILTER_NULL;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_list);
		lvItems = (ListView) findViewById(R.id.lvItems);
		tvResultCount = (TextView) findViewById(R.id.tvResultCount);
		tvDay = (TextView) findViewById(R.id.tvByDay);
		tvStatus = (TextView) findViewById(R.id.tvByStatus);

		ItemAdapter adapter = new ItemAdapter();
		lvItems.setAdapter(adapter);
		lvItems.setOnItemClickListener(adapter);
		
		String data = getIntent().getStringExtra("data");
		if(!TextUtils.isEmpty(data)) {
			Map<String, Object> result = JSONUtil.toHashMap(data);
			total = Long.parseLong(result.get("total").toString());
			orders = (List<Object>) result.get("orders");
		} else {
			// orders is left null here, so the list shows only its footer.
			total = 0;
		}
		day = getIntent().getStringExtra("day");
		status = getIntent().getStringExtra("status");
		resetUI();
	}
	
	private void resetUI() {
		if(TextUtils.isEmpty(day)) {
			tvDay.setText(R.string.search_by_day);
		} else {
			tvDay.setText(day);
		}
		if(TextUtils.isEmpty(status)) {
			tvStatus.setText(R.string.search_by_status);
		} else {
			tvStatus.setText(status);
		}
		tvResultCount.setText(getString(R.string.search_result_count, ""+total, ""));
	}
	
	/**
	 * Builds the option list as one entry per item name plus a trailing no-limit entry, and
	 * preselects the entry equal to the label currently shown. Example: with three items and the
	 * label still showing its default prompt, no name matches, so selected becomes 3, the no-limit
	 * entry.
	 */
	public void onFilter(View view) {
		String[] list = null;
		int selected = -1;
		String current = null;
		String noLimit = getString(R.string.no_limit);
		
		String filename = null;
		switch(view.getId()) {
		case R.id.rlDayFilter:
			inFilter = IN_FILTER_DAY;
			filename = "order_day.json";
			current = tvDay.getText().toString();
			break;
		case R.id.rlStatusFilter:
			inFilter = IN_FILTER_STATUS;
			filename = "order_status.json";
			current = tvStatus.getText().toString();
			break;
		}
		
		SearchItemsUtil util = new SearchItemsUtil(this);
		List<?> items = util.parseItems(filename);
		// When parseItems returns null, list stays null and no options screen is opened.
		if(items != null) {
			list = new String[items.size()+1];
			for(int i=0; i<items.size(); i++) {
				list[i] = ((Map<?, ?>) items.get(i)).get("name").toString();
				if(current.equals(list[i])) {
					selected = i;
				}
			}
			list[items.size()] = noLimit;
			if(selected == -1) {
				selected = items.size();
			}
		}
		
		if(list != null) {
			Intent intent = new Intent(this, OptionsAct.class);
			intent.putExtra("options", list);
			intent.putExtra("selected", selected);
			// Request code 1000 is the one onActivityResult checks for.
			startActivityForResult(intent, 1000);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a confirmed result carrying data is applied, so a cancelled options screen leaves
		// day and status unchanged.
		if(requestCode == 1000 && resultCode == RESULT_OK && data != null) {
			int selected = data.getIntExtra("selected", -1);
			if(selected != -1) {
				String filename = null;
				switch (inFilter) {
				case IN_FILTER_DAY:
					filename = "order_day.json";
					break;
				case IN_FILTER_STATUS:
					filename = "order_status.json";
					break;
				}
				if(filename != null) {
					SearchItemsUtil util = new SearchItemsUtil(this);
					List<?> items = util.parseItems(filename);
					Map<String, Object> item = null;
					// The file is parsed again, so indexes line up with the list onFilter built;
					// the index equal to items.size() is the no-limit entry, which leaves item
					// null and clears that filter.
					if(selected < items.size()) {
						item = (Map<String, Object>) items.get(selected);
					}
					switch (inFilter) {
					case IN_FILTER_DAY:
						if(item == null) {
							day = null;
						} else {
							day = item.get("name").toString();
						}
						break;
					case IN_FILTER_STATUS:
						if(item == null) {
							status = null;
						} else {
							status = item.get("name").toString();
						}
						break;
					}
					// Starts a new search from offset 0 with a page size of 25, passing the
					// current display names along with the request parameters.
					triggerSearch();
				}
			}
		}
		// Reset whatever the outcome, so a later result cannot be applied to a stale filter.
		inFilter = IN_FILTER_NULL;
	}
	
	private void triggerSearch() {
		OrderListTask task = new OrderListTask(this, true);
		HashMap<String, String> params = constructSearchParam(0, 25);
		task.execute(params, day, status);
	}
	
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
	
	public void onHome(View view) {
		// Return to root view.
		Intent intent = new Intent(this, SearchProductAct.class);
		// CLEAR_TOP makes an existing search screen in the task come forward with the activities
		// above it removed, rather than stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
	/**
	 * Looks up each non-empty display name in its item file and puts the matching "value" under
	 * "d" or "s"; a name with no match adds no key. index is the offset of the first order wanted;
	 * after 25 loaded rows SearchMoreTask passes 25.
	 */
	private HashMap<String, String> constructSearchParam(int index, int pageSize) {
		// Falls back to "12" when no login user id is stored.
		String userId = PreferenceManager.getDefaultSharedPreferences(this).getString("login_user_id", "12");
		HashMap<String, String> params = new HashMap<String, String>(3); 
		params.put("u", userId);
		SearchItemsUtil util = new SearchItemsUtil(this);
		if(!TextUtils.isEmpty(day)) {
			List<?> items = util.parseItems("order_day.json");
			for(int i=0; i<items.size(); i++) {
				Map<String, Object> item = (Map<String, Object>) items.get(i);
				if(day.equals(item.get("name").toString())) {
					params.put("d", item.get("value").toString());
					break;
				}
			}
		}
		if(!TextUtils.isEmpty(status)) {
			List<?> items = util.parseItems("order_status.json");
			for(int i=0; i<items.size(); i++) {
				Map<String, Object> item = (Map<String, Object>) items.get(i);
				if(status.equals(item.get("name").toString())) {
					params.put("s", item.get("value").toString());
					break;
				}
			}
		}
		params.put("idx", String.valueOf(index));
		params.put("ps", String.valueOf(pageSize));
		return params;
	}
	
	/**
	 * The list always has one extra last row used as a load-more footer; error and searchMoreTask
	 * hold the footer's state across redraws.
	 */
	private class ItemAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private boolean error = false;
		private SearchMoreTask searchMoreTask = null;
		
		public ItemAdapter() {
		}
		
		@Override
		public int getCount() {
			// Example: 25 loaded orders give 26 rows, with row 25 as the footer; with no orders
			// the footer is the only row.
			return (orders != null) ? (orders.size()+1) : 1;
		}

		@Override
		public Object getItem(int position) {
			// The footer position yields null, which onItemClick relies on to ignore taps on it.
			return (position < getCount()-1) ? orders.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		public View getView(int position, View convertView, ViewGroup parent) {
			// Child views are looked up once per inflated row and cached in the tag, so recycled
			// rows skip findViewById.
			if(convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.order_list_item, null);
				AdapterViewHolder holder = new AdapterViewHolder();
				holder.tvProductName = (TextView) convertView.findViewById(R.id.tvProductName);
				holder.tvOrderStatus = (TextView) convertView.findViewById(R.id.tvOrderStatus);
				holder.tvOrderNo = (TextView) convertView.findViewById(R.id.tvOrderNo);
				holder.tvPrice = (TextView) convertView.findViewById(R.id.tvPrice);
				holder.tvTravelDate = (TextView) convertView.findViewById(R.id.tvTravelDate);
				holder.tvCreateDate = (TextView) convertView.findViewById(R.id.tvCreateDate);
				holder.rlContent = (RelativeLayout) convertView.findViewById(R.id.rlContent);
				holder.llGetMore = (LinearLayout) convertView.findViewById(R.id.llGetMore);
				holder.pbGetMore = (ProgressBar) convertView.findViewById(R.id.pbLoading);
				holder.tvGetMore = (TextView) convertView.findViewById(R.id.tvGetMore);
				convertView.setTag(holder);
			}
			
			AdapterViewHolder holder = (AdapterViewHolder) convertView.getTag();
			// Content and footer share one inflated layout, and a recycled view may have been
			// either, so both visibilities are set on every call.
			if(position < getCount()-1) {
				holder.rlContent.setVisibility(View.VISIBLE);
				holder.llGetMore.setVisibility(View.GONE);
				// display contents.
				Map<String, Object> obj = (Map<String, Object>) getItem(position);
				holder.tvProductName.setText(obj.get("name").toString());
				int id = (Integer) obj.get("id");
				// Example: id 42 is shown as "D0000000042", zero-padded to ten digits.
				holder.tvOrderNo.setText(String.format("D%010d", id));
				int status = Integer.parseInt(obj.get("status").toString());
				// Only codes 0 through 6 set a status text.
				switch (status) {
				case 0:
					holder.tvOrderStatus.setText(R.string.order_status_0);
					break;
				case 1:
					holder.tvOrderStatus.setText(R.string.order_status_1);
					break;
				case 2:
					holder.tvOrderStatus.setText(R.string.order_status_2);
					break;
				case 3:
					holder.tvOrderStatus.setText(R.string.order_status_3);
					break;
				case 4:
					holder.tvOrderStatus.setText(R.string.order_status_4);
					break;
				case 5:
					holder.tvOrderStatus.setText(R.string.order_status_5);
					break;
				case 6:
					holder.tvOrderStatus.setText(R.string.order_status_6);
					break;
				}
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				// These casts require the parsed map to hold a Long here, an Integer for id and a
				// Double for price.
				long createTimeMillis = (Long) obj.get("createTimeMillis");
				Date date = new Date(createTimeMillis);
				holder.tvCreateDate.setText(sdf.format(date));
				Map<String, Object> tp = (Map<String, Object>) obj.get("travelPlan");
				// The travel date string goes through the deprecated Date.parse, which is what the
				// SuppressWarnings on getView covers; both dates are shown as yyyy-MM-dd.
				Date travelDate = new Date(Date.parse(tp.get("travelDate").toString()));
				holder.tvTravelDate.setText(sdf.format(travelDate));
				double price = (Double) obj.get("price");
				holder.tvPrice.setText(String.format("%.2f", price));
			} else {
				// Footer states are checked in order: a sticky error, a task already running, more
				// results still on the server, and otherwise nothing left.
				holder.rlContent.setVisibility(View.GONE);
				holder.llGetMore.setVisibility(View.VISIBLE);
				// Handle the get more functionality.
				if(error) {
					// Having error in retreiving result set. So cannot resolve more.
					holder.tvGetMore.setText(R.string.no_more_resultset);
					holder.pbGetMore.setVisibility(View.GONE);
				} else if(searchMoreTask != null) {
					// Searching more results...
					holder.tvGetMore.setText(R.string.loading);
					holder.pbGetMore.setVisibility(View.VISIBLE);
				} else if(orders != null && orders.size() < total){
					// Request another async task to search for more results.
					holder.tvGetMore.setText(R.string.loading);
					holder.pbGetMore.setVisibility(View.VISIBLE);
					// Drawing the footer is what fetches the next page, so reaching the end of the
					// list loads more; the non-null searchMoreTask keeps later redraws from
					// starting a second task.
					searchMoreTask = new SearchMoreTask();
					searchMoreTask.execute();
				} else {
					holder.tvGetMore.setText(R.string.no_more_resultset);
					holder.pbGetMore.setVisibility(View.GONE);
				}
			}
			
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A footer tap yields null and does nothing; an order row sends the user id and order
			// id to GetOrderTask.
			Map<String, Object> obj = (Map<String, Object>) getItem(position);
			if(obj != null) {
				String userId = PreferenceManager.getDefaultSharedPreferences(OrderListAct.this).getString("login_user_id", "12");
				HashMap<String, String> params = new HashMap<String, String>(2); 
				params.put("u", userId);
				params.put("oid", obj.get("id").toString());
				GetOrderTask task = new GetOrderTask(OrderListAct.this);
				task.execute(params);
			}
		}
		
		/**
		 * Fetches the next page in the background and merges it into orders on the UI thread in
		 * onPostExecute.
		 */
		private class SearchMoreTask extends AsyncTask<Void, Void, String> {
			private static final String URL = "http://www.tour-host.example/GiraWebServ/WS/rest/order/orders";
			@Override
			protected String doInBackground(Void... args) {
				// getCount()-1 equals the number of orders held so far, so it serves as the offset
				// of the next page.
				HashMap<String, String> params = constructSearchParam(getCount()-1, 25);
				String restfulResponse = null;
				try {
					restfulResponse = GirandroidWebService.getRestfulResponse(URL, params);
				} catch (IOException e) {
					// A failed request returns null, which onPostExecute handles the same way as
					// an empty page.
					e.printStackTrace();
				}
				return restfulResponse;
			}
			@Override
			protected void onPostExecute(String result) {
				List<Object> moreOrders = null;
				if(!TextUtils.isEmpty(result)) {
					Map<String, Object> mapResult = JSONUtil.toHashMap(result);
					// total is refreshed from every page, so the header count follows the latest
					// server figure.
					total = Long.parseLong(mapResult.get("total").toString());
					moreOrders = (List<Object>) mapResult.get("orders");
				}
				if(moreOrders != null && moreOrders.size()>0) {
					orders.addAll(moreOrders);
				} else {
					// Nothing more was loaded; tell the user why.
					if(orders.size() < total) {
						// An empty page while fewer orders than total are held sets error, after
						// which the footer shows no more results and stops fetching.
						error = true;
						Toast.makeText(OrderListAct.this, R.string.error_data_parse, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(OrderListAct.this, R.string.no_more_resultset, Toast.LENGTH_SHORT).show();
					}
				}
				// The task is cleared before notifyDataSetChanged so that the redrawn footer can
				// start the next page if more remain.
				searchMoreTask = null;
				notifyDataSetChanged();
				tvResultCount.setText(getString(R.string.search_result_count, ""+total, ""));
			}
		}
	}

	/**
	 * Holds the content views and the footer views of one row, since each inflated row can play
	 * either role.
	 */
	static class AdapterViewHolder {
		RelativeLayout rlContent;
		TextView tvProductName;
		TextView tvOrderStatus;
		TextView tvOrderNo;
		TextView tvPrice;
		TextView tvTravelDate;
		TextView tvCreateDate;

		LinearLayout llGetMore;
		ProgressBar pbGetMore;
		TextView tvGetMore;
	}
}
