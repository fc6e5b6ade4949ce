/*
 * Shows one page of product search results passed in as JSON and lets the user narrow them by
 * region, price range or trip length, or page through more results. The search result and the
 * current filter values arrive as intent extras. Tapping a filter tab opens an option picker; its
 * answer updates one filter field and starts a new search, with the field inFilter recording which
 * tab is open between the two calls. The list adapter ends with a footer row that fetches the next
 * page of 25 in the background when shown and appends it to the shared products list.
 */
package cn.norvofen.gira.act;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.norvofen.gira.GirandroidWebService;
import cn.norvofen.gira.R;
import cn.norvofen.gira.asynctask.GetProductTask;
import cn.norvofen.gira.asynctask.SearchProductTask;
import cn.norvofen.gira.util.JSONUtil;
import cn.norvofen.gira.util.SearchItemsUtil;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductSearchListAct extends Activity implements
		OnItemClickListener {
	private static final String TAG = ProductSearchListAct.class
			.getSimpleName();
	/**
	 * Which filter picker is open; set in onFilter and read in onActivityResult, because the
	 * picker's result only carries an index, not the tab it belongs to.
	 */
	private static final int IN_FILTER_NULL = 0;
	private static final int IN_FILTER_REGION = 1;
	private static final int IN_FILTER_PRICE = 2;
	private static final int IN_FILTER_TIME = 3;
	private int inFilter = IN_FILTER_NULL;

	private ListView lvItems;
	private TextView tvResultCount;
	private TextView tvCategory;
	private TextView tvPrice;
	private TextView tvTime;
	private String category, price, time, keyword;
	private String publisher;
	private List<Object> products;
	/**
	 * Server-reported result count, which may exceed products.size(); the footer compares the two
	 * to decide whether more pages exist, and each fetched page overwrites it.
	 */
	private long total;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_search_list);
		lvItems = (ListView) findViewById(R.id.lvItems);
		tvResultCount = (TextView) findViewById(R.id.tvResultCount);
		tvCategory = (TextView) findViewById(R.id.tvByRegion);
		tvPrice = (TextView) findViewById(R.id.tvByPrice);
		tvTime = (TextView) findViewById(R.id.tvByTime);
		init();
	}

	@SuppressWarnings("unchecked")
	private void init() {
		// With no "data" extra, total is 0 and products stays null, so the adapter shows only the
		// footer row with no more results.
		String resultString = getIntent().getStringExtra("data");
		if (!TextUtils.isEmpty(resultString)) {
			Map<String, Object> resultJSON = JSONUtil.toHashMap(resultString);
			total = Long.parseLong(resultJSON.get("total").toString());
			products = (List<Object>) resultJSON.get("products");
		} else {
			total = 0;
		}

		Log.d(TAG, "products " + products);

		lvItems.setOnItemClickListener(this);

		// Each filter value is null or empty when unset; resetUI then shows the tab's default
		// label instead of the value.
		category = getIntent().getStringExtra("category");
		price = getIntent().getStringExtra("price");
		time = getIntent().getStringExtra("time");
		keyword = getIntent().getStringExtra("keyword");
		publisher = getIntent().getStringExtra("publisher");
		resetUI();
	}

	private void resetUI() {
		lvItems.setAdapter(new ItemAdapter());
		// A publisher-scoped list hides the filter tabs entirely, so only paging can change its
		// results.
		if (!TextUtils.isEmpty(publisher)) {
			findViewById(R.id.rlTabs).setVisibility(View.GONE);
		}
		if (TextUtils.isEmpty(category)) {
			tvCategory.setText(R.string.search_by_region);
		} else {
			tvCategory.setText(category);
		}

		if (TextUtils.isEmpty(price)) {
			tvPrice.setText(R.string.search_by_price);
		} else {
			tvPrice.setText(price);
		}

		if (TextUtils.isEmpty(time)) {
			tvTime.setText(R.string.search_by_time);
		} else {
			tvTime.setText(time);
		}

		if (TextUtils.isEmpty(keyword)) {
			tvResultCount.setText(getString(R.string.search_result_count, ""
					+ total, ""));
		} else {
			tvResultCount.setText(getString(R.string.search_result_count, ""
					+ total, "(" + keyword + ")"));
		}
	}

	/**
	 * Builds the option names from the tab's JSON file, plus a final "no limit" entry, and
	 * preselects the one matching the tab's current label. A tab still showing its default label
	 * matches nothing, so "no limit" is preselected: with 5 options the array has 6 entries and
	 * selectedIdx is 5.
	 */
	public void onFilter(View view) {
		String[] options = null;
		int selectedIdx = -1;
		String selected = null;
		String filePath = null;
		String noLimitText = getString(R.string.no_limit);
		List<?> optList;

		switch (view.getId()) {
		case R.id.rlRegionFilter:
			inFilter = IN_FILTER_REGION;
			filePath = "region.json";
			TextView tv = (TextView) findViewById(R.id.tvByRegion);
			selected = tv.getText().toString();
			break;
		case R.id.rlPriceFilter:
			inFilter = IN_FILTER_PRICE;
			filePath = "price.json";
			TextView tvPrice = (TextView) findViewById(R.id.tvByPrice);
			selected = tvPrice.getText().toString();
			break;
		case R.id.rlTimeFilter:
			inFilter = IN_FILTER_TIME;
			filePath = "time.json";
			TextView tvTime = (TextView) findViewById(R.id.tvByTime);
			selected = tvTime.getText().toString();
			break;
		}
		SearchItemsUtil sit = new SearchItemsUtil(this);
		optList = sit.parseItems(filePath);
		if (optList != null) {
			// the last option is "no limit"
			options = new String[optList.size() + 1];
			for (int i = 0; i < optList.size(); i++) {
				options[i] = ((Map<String, Object>) optList.get(i)).get("name")
						.toString();
				// The tab text is compared with each option name, which works because resetUI
				// writes the chosen option name into the tab.
				if (selected.equals(options[i]))
					selectedIdx = i;
			}
			options[optList.size()] = noLimitText;
			if (selectedIdx == -1)
				selectedIdx = optList.size();
		}
		if (options != null) {
			Intent i = new Intent(this, OptionsAct.class);
			i.putExtra("options", options);
			i.putExtra("selected", selectedIdx);
			// Request code 1000 is what onActivityResult checks for.
			startActivityForResult(i, 1000);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String filePath = null;
		if (requestCode == 1000 && resultCode == RESULT_OK && data != null) {
			int selectedIdx = data.getIntExtra("selected", -1);
			if (selectedIdx != -1) {
				switch (inFilter) {
				case IN_FILTER_REGION:
					filePath = "region.json";
					MobclickAgent.onEvent(this, "filterproduct", "category");
					break;
				case IN_FILTER_PRICE:
					MobclickAgent.onEvent(this, "filterproduct", "price");
					filePath = "price.json";
					break;
				case IN_FILTER_TIME:
					MobclickAgent.onEvent(this, "filterproduct", "time");
					filePath = "time.json";
					break;
				}
				if (filePath != null) {
					SearchItemsUtil sit = new SearchItemsUtil(this);
					List<?> optList = sit.parseItems(filePath);
					Map<String, Object> selObj = null;
					if (selectedIdx < optList.size())
						selObj = (Map<String, Object>) optList.get(selectedIdx);
					switch (inFilter) {
					case IN_FILTER_REGION:
						if (selObj == null)
							category = null;
						else
							category = selObj.get("name").toString();
						break;
					case IN_FILTER_PRICE:
						if (selObj == null)
							price = null;
						else
							price = selObj.get("name").toString();
						break;
					case IN_FILTER_TIME:
						if (selObj == null)
							time = null;
						else
							time = selObj.get("name").toString();
						break;
					}

					triggerSearch();
				}
			}
		}
		// Reset on every result, including cancel, so a stale tab can't be applied to a later
		// result.
		inFilter = IN_FILTER_NULL;
	}

	/**
	 * Searches only when at least one of category, price, time or keyword is set, so clearing the
	 * last filter leaves the current list unchanged; publisher alone does not count. The new
	 * search always starts at index 0 with page size 25.
	 */
	private void triggerSearch() {
		if (!TextUtils.isEmpty(category) || !TextUtils.isEmpty(price)
				|| !TextUtils.isEmpty(time) || !TextUtils.isEmpty(keyword)) {
			HashMap<String, String> params = constructSearchParam(0, 25);
			SearchProductTask spt = new SearchProductTask(this);
			spt.execute(params, category, price, time, keyword, null);
		}
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, String> constructSearchParam(int index, int pageSize) {
		List<?> optList;
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String userId = preferences.getString("login_user_id", "12");
		HashMap<String, String> params = new HashMap<String, String>(2);

		params.put("u", userId);

		SearchItemsUtil sit = new SearchItemsUtil(this);
		// This builds a brace-wrapped list of key:value pairs, each followed by a comma. The
		// keyword and publisher, which the user's input or a provider's name gives, are quoted
		// and escaped as in ProviderSearchListAct.
		StringBuffer productSearchConditionString = new StringBuffer();
		productSearchConditionString.append("{");
		// Each filter name is looked up again in its JSON file to get the server-side values; a
		// name not found in the file adds nothing to the conditions.
		if (!TextUtils.isEmpty(category)) {
			optList = sit.parseItems("region.json");
			for (int i = 0; i < optList.size(); i++) {
				Map<String, Object> region = (Map<String, Object>) optList
						.get(i);
				if (category.equals(region.get("name").toString())) {
					productSearchConditionString.append("category:"
							+ region.get("name").toString());
					productSearchConditionString.append(",");
					break;
				}
			}
		}
		if (!TextUtils.isEmpty(price)) {
			optList = sit.parseItems("price.json");
			for (int i = 0; i < optList.size(); i++) {
				Map<String, Object> priceRegion = (Map<String, Object>) optList
						.get(i);
				// A price choice sends its low and high bounds. With low 1000 and high 2000 this
				// appends "minPrice:1000,maxPrice:2000,".
				if (price.equals(priceRegion.get("name").toString())) {
					productSearchConditionString.append("minPrice:"
							+ priceRegion.get("low").toString() + ",maxPrice:"
							+ priceRegion.get("high").toString());
					productSearchConditionString.append(",");
					break;
				}
			}
		}
		if (!TextUtils.isEmpty(time)) {
			optList = sit.parseItems("time.json");
			for (int i = 0; i < optList.size(); i++) {
				Map<String, Object> timeRegion = (Map<String, Object>) optList
						.get(i);
				// A time choice is sent as a day-count range from the entry's low and high fields.
				if (time.equals(timeRegion.get("name").toString())) {
					productSearchConditionString.append("minDayNum:"
							+ timeRegion.get("low").toString()
							+ ",maxDayNum:" + timeRegion.get("high").toString());
					productSearchConditionString.append(",");
					break;
				}
			}
		}
		if (!TextUtils.isEmpty(keyword)) {
			productSearchConditionString.append("keyword:\"" + keyword.replace("\\", "\\\\").replace("\"", "\\\"")
					+ "\"");
			productSearchConditionString.append(",");
		}
		if (!TextUtils.isEmpty(publisher)) {
			productSearchConditionString.append("publisher:\"" + publisher.replace("\\", "\\\\").replace("\"", "\\\"")
					+ "\"");
			productSearchConditionString.append(",");
		}
		// The paging fields always close the string, so every earlier pair may end with a comma.
		// With only keyword abc and index 0, the result is {keyword:"abc",index:0,size:25,site:…}.
		productSearchConditionString.append(
				"index:" + index + ",size:" + pageSize + ",site:武汉}");
		params.put("psc", productSearchConditionString.toString());
		return params;
	}

	@SuppressWarnings("unchecked")
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Map<String, Object> item = (Map<String, Object>) parent.getAdapter()
				.getItem(position);
		if (item != null) {
			GetProductTask task = new GetProductTask(this);
			HashMap<String, String> params = new HashMap<String, String>(2);
			params.put("id", item.get("id").toString());
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			// Unlike the search parameters, the detail request omits "u" entirely when no user is
			// logged in.
			final String login_user_id = sp.getString("login_user_id", "");
			if (!TextUtils.isEmpty(login_user_id))
				params.put("u", login_user_id);
			// String.valueOf turns a missing flag into the text "null" rather than failing.
			String canBeBooked = String.valueOf(item.get("canBeBooked"));
			task.execute(params, canBeBooked);
		}
	}

	/**
	 * Caches a row's child views in the view tag so recycled rows skip findViewById; one layout
	 * holds both the product content and the footer, and getView toggles which part is visible.
	 */
	static class AdapterViewHolder {
		ImageView ivThumbnail;
		TextView tvProvider;
		TextView tvName;
		TextView tvDays;
		TextView tvPrice;
		TextView tvDeparture;
		RelativeLayout rlContent;
		LinearLayout llGetMore;
		TextView tvGetMore;
		TextView tvCanBeBooked;
		ProgressBar pbGetMore;
	}

	private class ItemAdapter extends BaseAdapter {
		/**
		 * Once set, the footer shows "no more results" and never retries for the rest of this
		 * adapter's life.
		 */
		private boolean error = false;
		/**
		 * Non-null while a page fetch is running; stops getView from starting a second fetch when
		 * the footer is redrawn.
		 */
		private SearchMoreTask task = null;

		public ItemAdapter() {
		}

		// one extra row at the end for loading more results
		public int getCount() {
			if (products != null)
				return products.size() + 1;
			else
				return 1;
		}

		public Object getItem(int position) {
			return position < getCount() - 1 ? products.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("unchecked")
		public View getView(int position, View view, ViewGroup parent) {
			AdapterViewHolder holder;
			if (view == null) {
				view = getLayoutInflater().inflate(
						R.layout.product_search_list_item, null);
				holder = new AdapterViewHolder();
				holder.ivThumbnail = (ImageView) view
						.findViewById(R.id.ivThumbnail);
				holder.tvName = (TextView) view.findViewById(R.id.tvName);
				holder.tvProvider = (TextView) view
						.findViewById(R.id.tvProvider);
				holder.tvDays = (TextView) view.findViewById(R.id.journey_days);
				holder.tvPrice = (TextView) view.findViewById(R.id.tvPrice);
				holder.tvDeparture = (TextView) view
						.findViewById(R.id.journey_nearest_travel_date);
				holder.rlContent = (RelativeLayout) view
						.findViewById(R.id.rlContent);
				holder.llGetMore = (LinearLayout) view
						.findViewById(R.id.llGetMore);
				holder.pbGetMore = (ProgressBar) view
						.findViewById(R.id.pbLoading);
				holder.tvGetMore = (TextView) view.findViewById(R.id.tvGetMore);
				holder.tvCanBeBooked = (TextView) view
						.findViewById(R.id.journey_canbebooked_label);
				view.setTag(holder);
			}
			holder = (AdapterViewHolder) view.getTag();
			if (position < getCount() - 1) {
				holder.rlContent.setVisibility(View.VISIBLE);
				holder.llGetMore.setVisibility(View.GONE);
				Map<String, Object> item = (Map<String, Object>) getItem(position);
				// Clears the recycled row's old image first so it isn't shown while the new URL
				// loads, or when this item has no icon.
				holder.ivThumbnail.setImageDrawable(null);
				String iconUrl = item.get("iconUrl") == null ? null : item.get(
						"iconUrl").toString();
				if (TextUtils.isEmpty(iconUrl)) {
					holder.ivThumbnail.setImageDrawable(null);
				} else {
					UrlImageViewHelper.setUrlDrawable(holder.ivThumbnail,
							iconUrl);
				}
				holder.tvName.setText(item.get("name").toString());
				holder.tvDays.setText(item.get("dayNum").toString());
				// Price and publisher are shown only to logged-in users; a price that won't parse
				// as a number leaves the field blank. A price of 1234.5 shows as ¥1234.50.
				if (isLogin()) {
					try {
						float price = Float.parseFloat(item.get("price")
								.toString());
						holder.tvPrice.setText(String.format("¥%.2f", price));
					} catch (Exception e) {
						holder.tvPrice.setText("");
					}
					holder.tvProvider.setText(item.get("publisher").toString());
				} else {
					holder.tvProvider.setText(R.string.login_hint);
					holder.tvPrice.setText(R.string.login_hint);
				}
				holder.tvDeparture.setText(item.get("theNestestTravelPlan")
						.toString());
				String canBeBooked = item.get("canBeBooked") == null ? "false" : item
						.get("canBeBooked").toString();
				// The bookable label is shown only for a case-insensitive "true"; a missing flag
				// counts as false.
				if ("true".equalsIgnoreCase(canBeBooked)) {
					holder.tvCanBeBooked.setVisibility(View.VISIBLE);
				} else {
					holder.tvCanBeBooked.setVisibility(View.GONE);
				}
			} else {
				holder.rlContent.setVisibility(View.GONE);
				holder.llGetMore.setVisibility(View.VISIBLE);
				// Drawing the footer itself starts the next fetch when fewer products are loaded
				// than total and none is running. With total 60 and 25 loaded, the footer starts a
				// fetch at index 25.
				if (error) {
					holder.tvGetMore.setText(R.string.no_more_resultset);
					holder.pbGetMore.setVisibility(View.GONE);
				} else if (task != null) {
					holder.tvGetMore.setText(R.string.loading);
					holder.pbGetMore.setVisibility(View.VISIBLE);
				} else if (products != null
						&& products.size() < total) {
					holder.tvGetMore.setText(R.string.loading);
					holder.pbGetMore.setVisibility(View.VISIBLE);
					task = new SearchMoreTask();
					task.execute();
				} else {
					holder.tvGetMore.setText(R.string.no_more_resultset);
					holder.pbGetMore.setVisibility(View.GONE);
				}
			}
			return view;
		}

		private class SearchMoreTask extends AsyncTask<Void, Void, String> {
			private static final String URL = "http://www.tripservice.example/GiraWebServ/WS/rest/search/searchProducts";

			@Override
			protected String doInBackground(Void... params) {
				String response = null;
				// send a request to the server
				HashMap<String, String> searchParams = constructSearchParam(
						getCount() - 1, 25);
				try {
					response = GirandroidWebService.getRestfulResponse(URL,
							searchParams);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return response;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void onPostExecute(String response) {
				List<Object> moreProducts = null;
				if (!TextUtils.isEmpty(response)) {
					Map<String, Object> resultJSON = JSONUtil
							.toHashMap(response);
					total = Long
							.parseLong(resultJSON.get("total").toString());
					moreProducts = (List<Object>) resultJSON.get("products");
				}

				if (moreProducts != null && moreProducts.size() > 0) {
					products.addAll(moreProducts);
				} else if (products.size() < total) {
					error = true;
					Toast.makeText(ProductSearchListAct.this,
							R.string.error_data_parse, Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(ProductSearchListAct.this,
							R.string.no_more_resultset, Toast.LENGTH_SHORT)
							.show();
				}

				// Cleared before notifyDataSetChanged so the redraw can start the next page if
				// more remain.
				task = null;
				notifyDataSetChanged();
				// The count label is refreshed because total comes from the latest response.
				if (TextUtils.isEmpty(keyword)) {
					tvResultCount.setText(getString(R.string.search_result_count,
							"" + total, ""));
				} else {
					tvResultCount.setText(getString(R.string.search_result_count,
							"" + total, "(" + keyword + ")"));
				}
			}
		}
	}

	public void onHome(View view) {
		Intent i = new Intent(this, SearchProductAct.class);
		// CLEAR_TOP brings back an existing search screen from the back stack and closes the
		// activities above it.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	@Override
	protected void onPause() {
		// Ends the analytics session before the activity pauses; onResume starts it again after
		// the activity resumes.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * A user counts as logged in when a non-empty login_user_id is stored in the default
	 * preferences.
	 */
	private boolean isLogin() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		String login_user_id = sp.getString("login_user_id", "");
		return !TextUtils.isEmpty(login_user_id);
	}
}
