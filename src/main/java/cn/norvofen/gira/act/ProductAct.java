/*
 * Shows one travel product passed in as a JSON string: onCreate parses it into nested maps,
 * loadData flattens the day items into a list of locations and a list of all-day items, and two
 * pagers are built from them. The top pager holds one prebuilt page per location, showing its
 * name, the product name and, for logged-in users, the adult price. The lower pager holds five
 * pages in a fixed order (departure calendar, itinerary, fees, provider, other info), and the tab
 * buttons and the page-change callback share that order through refreshBtnUI, which colours the
 * current tab. Tapping a highlighted calendar date shows a short-lived price popup above the cell,
 * and releasing a touch on that popup can open the order screen. Login state is read from the
 * default shared preferences on each isLogin call, so pages built in onCreate reflect the login
 * state at that moment.
 */
package cn.norvofen.gira.act;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.norvofen.gira.R;
import cn.norvofen.gira.util.JSONUtil;
import cn.norvofen.gira.util.ResolutionUtil;
import cn.norvofen.gira.util.SimpleCalendar;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ProductAct extends Activity {

	private ViewPager vpLocations;
	private ViewPager vpDetails;
	private Button btnArrange;
	private Button btnFee;
	private Button btnTravelDate;
	private Button btnOthers;
	private Button btnProvider;

	/**
	 * Parsed product. It stays null when the "data" extra is empty, and in that case no adapter is
	 * created, so nothing reads it.
	 */
	private Map<String, Object> product;
	/**
	 * Every location of every item, in day, then item, then location order; each one becomes a
	 * page in the top pager.
	 */
	private ArrayList<Map<String, Object>> locations;
	/**
	 * Raw JSON kept so it can be passed unchanged to the order screen.
	 */
	private String jsonProduct;
	/**
	 * Taken from the intent extra, false when absent; it only gates opening the order screen from
	 * the price popup.
	 */
	private boolean canBeBooked = false;

	/**
	 * Binds the views and marks the travel-date tab as current to match page 0, then reads the
	 * extras. loadData must run before the two adapters are created, because their constructors
	 * read locations and alldayItems at once.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product);

		vpLocations = (ViewPager) findViewById(R.id.vpLocations);
		vpDetails = (ViewPager) findViewById(R.id.vpDetails);
		btnArrange = (Button) findViewById(R.id.btnArrange);
		btnFee = (Button) findViewById(R.id.btnFee);
		btnTravelDate = (Button) findViewById(R.id.btnTravelDate);
		btnOthers = (Button) findViewById(R.id.btnOthers);
		btnProvider = (Button) findViewById(R.id.btnProvider);

		refreshBtnUI(R.id.btnTravelDate);

		jsonProduct = getIntent().getStringExtra("data");
		canBeBooked = getIntent().getBooleanExtra("canBeBooked", false);

		if (!TextUtils.isEmpty(jsonProduct)) {
			product = JSONUtil.toHashMap(jsonProduct);

			loadData();

			LocationPageAdapter locationPageAdapter = new LocationPageAdapter();
			vpLocations.setAdapter(locationPageAdapter);
			vpLocations.setBackgroundResource(R.drawable.location_bg);

			ProductDetailsAdapter productDetailsAdapter = new ProductDetailsAdapter();
			vpDetails.setAdapter(productDetailsAdapter);
			// The same adapter listens for page changes, so swiping moves the tab highlight along
			// with the page.
			vpDetails.setOnPageChangeListener(productDetailsAdapter);
		}
	}

	/**
	 * Items whose allDayFlag is true, in day then item order; each becomes one row of the
	 * itinerary page.
	 */
	private ArrayList<Map<String, Object>> alldayItems;

	/**
	 * Walks dayPros, then each day's itemPros, and skips a missing list at either level. Both
	 * lists are rebuilt from scratch on each call. An item joins alldayItems only when its flag is
	 * true, but its locations are collected either way. Example: one day with item A (flag true,
	 * two locations) and item B (flag false, one location) gives alldayItems [A] and three
	 * locations.
	 */
	@SuppressWarnings("unchecked")
	private void loadData() {
		locations = new ArrayList<Map<String, Object>>();
		alldayItems = new ArrayList<Map<String, Object>>();

		List<?> days = (List<?>) product.get("dayPros");
		if (days != null) {
			for (int i = 0; i < days.size(); i++) {
				Map<String, Object> day = (Map<String, Object>) days.get(i);
				List<?> items = (List<?>) day.get("itemPros");
				if (items != null) {
					for (int j = 0; j < items.size(); j++) {
						Map<String, Object> item = (Map<String, Object>) items
								.get(j);
						Boolean allDayFlag = (Boolean) item.get("allDayFlag");
						if (allDayFlag) {
							alldayItems.add(item);
						}

						// This local list shadows the field, which is why the add below goes
						// through this.locations.
						List<?> locations = (List<?>) item.get("locations");
						if (locations != null) {
							for (int k = 0; k < locations.size(); k++) {
								this.locations
										.add((Map<String, Object>) locations
												.get(k));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the value of the first productMetas entry whose key equals the given text, as a
	 * string, or null when the list is absent or nothing matches. Callers pass the same string
	 * resources they show as row titles, so a meta key is found only if it equals that resource
	 * text in the active locale.
	 */
	@SuppressWarnings("unchecked")
	private String findProductMeta(String key) {
		List<?> metas = (List<?>) product.get("productMetas");
		if (metas != null) {
			for (int i = 0; i < metas.size(); i++) {
				Map<String, Object> meta = (Map<String, Object>) metas.get(i);
				if (key.equals(meta.get("key"))) {
					return meta.get("value").toString();
				}
			}
		}
		return null;
	}

	/**
	 * Click handler for the five tab buttons. Page indexes 0 to 4 follow the order in which
	 * ProductDetailsAdapter builds its pages, and onPageSelected uses the same mapping, so
	 * changing one order means changing all three. The highlight is refreshed here as well because
	 * the pager reports no page change when the tapped page is already current or when no adapter
	 * is set.
	 */
	public void onBtnClicked(View view) {
		switch (view.getId()) {
		case R.id.btnTravelDate:
			vpDetails.setCurrentItem(0, true);
			break;
		case R.id.btnArrange:
			vpDetails.setCurrentItem(1, true);
			break;
		case R.id.btnFee:
			vpDetails.setCurrentItem(2, true);
			break;
		case R.id.btnProvider:
			vpDetails.setCurrentItem(3, true);
			break;
		case R.id.btnOthers:
			vpDetails.setCurrentItem(4, true);
			break;
		}
		refreshBtnUI(view.getId());
	}

	/**
	 * With FLAG_ACTIVITY_CLEAR_TOP, if a SearchProductAct already exists in this task, the
	 * activities above it, this one included, are finished instead of staying on the back stack.
	 */
	public void onHome(View view) {
		Intent intent = new Intent(this, SearchProductAct.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * 刷新控件样式
	 * 
	 * @param selectedId
	 */
	private void refreshBtnUI(int selectedId) {
		// 行程安排
		if (btnArrange.getId() == selectedId) {
			// The chosen tab turns orange and every other tab light grey. The same pattern repeats
			// for all five buttons, so an id that matches none of them leaves every tab grey.
			btnArrange.setBackgroundColor(Color.rgb(0xF0, 0x9F, 0x1F));
		} else {
			btnArrange.setBackgroundColor(Color.rgb(0xF0, 0xF0, 0xF0));
		}
		// 费用说明
		if (btnFee.getId() == selectedId) {
			btnFee.setBackgroundColor(Color.rgb(0xF0, 0x9F, 0x1F));
		} else {
			btnFee.setBackgroundColor(Color.rgb(0xF0, 0xF0, 0xF0));
		}
		// 出团日期
		if (btnTravelDate.getId() == selectedId) {
			btnTravelDate.setBackgroundColor(Color.rgb(0xF0, 0x9F, 0x1F));
		} else {
			btnTravelDate.setBackgroundColor(Color.rgb(0xF0, 0xF0, 0xF0));
		}
		// 地接社资料
		if (btnProvider.getId() == selectedId) {
			btnProvider.setBackgroundColor(Color.rgb(0xF0, 0x9F, 0x1F));
		} else {
			btnProvider.setBackgroundColor(Color.rgb(0xF0, 0xF0, 0xF0));
		}
		// 其他信息
		if (btnOthers.getId() == selectedId) {
			btnOthers.setBackgroundColor(Color.rgb(0xF0, 0x9F, 0x1F));
		} else {
			btnOthers.setBackgroundColor(Color.rgb(0xF0, 0xF0, 0xF0));
		}
	}

	/**
	 * 是否登录
	 */
	private boolean isLogin() {
		// Logged in means a non-empty login_user_id in the default shared preferences, and a
		// missing key reads as empty. The value is read on each call, so the page building in
		// onCreate and a later date tap can see different results.
		return !TextUtils.isEmpty(PreferenceManager
				.getDefaultSharedPreferences(this).getString("login_user_id",
						""));
	}

	/**
	 * Keeps an itinerary row's three text views in the row's tag, so a recycled row skips the
	 * findViewById lookups.
	 */
	private static class ArrangeViewHolder {
		TextView tvDay;
		TextView tvName;
		TextView tvDesc;
	}

	/**
	 * One row per all-day item. The list is filled by loadData before this adapter is created.
	 */
	private class ArrangeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return alldayItems.size();
		}

		@Override
		public Object getItem(int position) {
			return alldayItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row already carries its holder in its tag. Only a freshly inflated row
			// needs a new holder attached.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.product_arrange_list_item, null);
				ArrangeViewHolder holder = new ArrangeViewHolder();
				holder.tvDay = (TextView) convertView.findViewById(R.id.tvDay);
				holder.tvName = (TextView) convertView
						.findViewById(R.id.tvName);
				holder.tvDesc = (TextView) convertView
						.findViewById(R.id.tvDesc);
				convertView.setTag(holder);
			}

			@SuppressWarnings("unchecked")
			Map<String, Object> item = (Map<String, Object>) getItem(position);

			ArrangeViewHolder holder = (ArrangeViewHolder) convertView
					.getTag();

			// The day label counts rows, not source days. The third all-day item reads 第3天 even
			// when it came from the fifth day, or when one day holds two all-day items.
			holder.tvDay.setText("第" + (position + 1) + "天");
			// Both name and description are read with toString, so each all-day item needs both
			// keys.
			holder.tvName.setText(item.get("name").toString());
			holder.tvDesc.setText(item.get("description").toString().trim());
			return convertView;
		}

	}

	/**
	 * Holds the title and content views of product_meta_list_item. The fee, others and provider
	 * adapters all use it.
	 */
	private static class MetaViewHolder {
		TextView tvTitle;
		TextView tvContent;
	}

	/**
	 * Fixed five rows. Row 0 is the service standard from the product, and rows 1 to 4 are metas
	 * looked up by the same string resources that getView shows as titles, so each title and its
	 * content stay paired by position.
	 */
	private class FeeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 5;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object getItem(int position) {
			String content = null;
			switch (position) {
			case 0:
				if (product.get("serviceStandard") == null) {
					content = "无";
				} else {
					content = product.get("serviceStandard").toString();
				}
				break;
			case 1:
				content = findProductMeta(getString(R.string.product_fee_include));
				break;
			case 2:
				content = findProductMeta(getString(R.string.product_fee_exclude));
				break;
			case 3:
				content = findProductMeta(getString(R.string.product_fee_self));
				break;
			case 4:
				content = findProductMeta(getString(R.string.product_shop));
				break;
			}
			// This covers a missing meta, an empty value and any position outside 0 to 4, so the
			// trim below never sees null.
			if (TextUtils.isEmpty(content)) {
				content = "无";
			}
			// The empty check runs before the trim, so a value made only of spaces ends up as an
			// empty string rather than 无.
			return content.trim();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.product_meta_list_item, null);
				MetaViewHolder holder = new MetaViewHolder();
				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.tvTitle);
				holder.tvContent = (TextView) convertView
						.findViewById(R.id.tvContent);
				convertView.setTag(holder);
			}

			MetaViewHolder holder = (MetaViewHolder) convertView.getTag();
			switch (position) {
			case 0:
				holder.tvTitle.setText(R.string.product_services);
				break;
			case 1:
				holder.tvTitle.setText(R.string.product_fee_include);
				break;
			case 2:
				holder.tvTitle.setText(R.string.product_fee_exclude);
				break;
			case 3:
				holder.tvTitle.setText(R.string.product_fee_self);
				break;
			case 4:
				holder.tvTitle.setText(R.string.product_shop);
				break;
			}
			// Content goes through getItem so that the 无 fallback and the trimming apply to what
			// is shown.
			holder.tvContent.setText(getItem(position).toString());
			return convertView;
		}

	}

	/**
	 * Four rows: a product number built from the id, then three metas keyed by their title
	 * resources, with the same fallback to 无 as the fee rows.
	 */
	private class OthersAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 4;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object getItem(int position) {
			String content = null;
			switch (position) {
			case 0:
				// The id text must parse as a whole number. It is zero-padded to ten digits after
				// a C, so id 12345 gives C0000012345.
				long id = Long.parseLong(product.get("id").toString());
				content = String.format("C%010d", id);
				break;
			case 1:
				content = findProductMeta(getString(R.string.product_speciality));
				break;
			case 2:
				content = findProductMeta(getString(R.string.product_tips));
				break;
			case 3:
				content = findProductMeta(getString(R.string.product_tourist_comments));
				break;
			}
			if (TextUtils.isEmpty(content)) {
				content = "无";
			}
			return content.trim();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.product_meta_list_item, null);
				MetaViewHolder holder = new MetaViewHolder();
				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.tvTitle);
				holder.tvContent = (TextView) convertView
						.findViewById(R.id.tvContent);
				convertView.setTag(holder);
			}

			MetaViewHolder holder = (MetaViewHolder) convertView.getTag();
			switch (position) {
			case 0:
				holder.tvTitle.setText(R.string.product_no);
				break;
			case 1:
				holder.tvTitle.setText(R.string.product_speciality);
				break;
			case 2:
				holder.tvTitle.setText(R.string.product_tips);
				break;
			case 3:
				holder.tvTitle.setText(R.string.product_tourist_comments);
				break;
			}
			holder.tvContent.setText(getItem(position).toString());
			return convertView;
		}

	}

	/**
	 * 位置列表适配器
	 */
	private class LocationPageAdapter extends PagerAdapter {

		private ArrayList<View> pages;

		/**
		 * Builds every page up front, one per entry in locations, so this adapter must be created
		 * after loadData. Each page keeps its location map as its tag.
		 */
		public LocationPageAdapter() {
			pages = new ArrayList<View>();

			for (int i = 0; i < locations.size(); i++) {
				@SuppressWarnings("unchecked")
				Map<String, Object> location = (Map<String, Object>) locations
						.get(i);

				View view = getLayoutInflater().inflate(R.layout.product_page_location, null);
				view.setTag(location);

				// 图标，使用Icon2
				ImageView ivLocation = (ImageView) view
						.findViewById(R.id.ivLocation);
				// When icon2 is present its URL is loaded, with location_bg as the fallback
				// drawable. Without it the page shows location_bg directly.
				Object icon2 = location.get("icon2");
				if (icon2 != null) {
					String url = icon2.toString();
					UrlImageViewHelper.setUrlDrawable(ivLocation, url,
							R.drawable.location_bg);
				} else {
					ivLocation.setImageResource(R.drawable.location_bg);
				}

				// 位置名称
				TextView tvLocationName = (TextView) view
						.findViewById(R.id.tvLocationName);
				tvLocationName.setText(location.get("name").toString());

				// 产品名称
				TextView tvProductName = (TextView) view
						.findViewById(R.id.tvProductName);
				tvProductName.setText(product.get("name").toString());

				// 产品成人价格
				TextView tvProductPrice = (TextView) view
						.findViewById(R.id.tvProductPrice);
				// The adult price is shown only to logged-in users, checked once as the page is
				// built. A value of 1299 shows as 1299.00, and text that is not a number blanks
				// the field. If the user is logged in but adultPrice is absent, the text stays as
				// the layout set it.
				if (isLogin()) {
					if (product.get("adultPrice") != null) {
						try {
							float price = Float.parseFloat(product.get(
									"adultPrice").toString());
							tvProductPrice.setText(String.format("%.2f", price));
						} catch (Exception e) {
							tvProductPrice.setText("");
						}
					}
				} else {
					tvProductPrice.setText("");
				}

				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						@SuppressWarnings("unchecked")
						Map<String, Object> location = (Map<String, Object>) v
								.getTag();
						long id = Long.parseLong(location.get("id").toString());
					}
				});

				pages.add(view);
			}
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		/**
		 * Pages are keyed by the view itself, because instantiateItem returns the view, so this
		 * check is plain identity.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Reuses the prebuilt view. destroyItem only detaches it, so a page that scrolls back into
		 * range is added again, not rebuilt.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = pages.get(position);
			((ViewPager) container).addView(page, 0);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ViewPager pager = (ViewPager) container;
			pager.removeView((View) object);
		}
	}

	/**
	 * 产品详情适配器，包含的页面：出团日期、行程安排、费用说明、地接社和其他信息
	 */
	@SuppressWarnings("rawtypes")
	private class ProductDetailsAdapter extends PagerAdapter implements
			ViewPager.OnPageChangeListener, SimpleCalendar.DateListener {

		private ArrayList<View> pages;

		/**
		 * The call order below fixes page indexes 0 to 4, which onBtnClicked and onPageSelected
		 * hard-code. The initial capacity of 4 is only a starting size, and the list grows to hold
		 * all five pages.
		 */
		public ProductDetailsAdapter() {
			pages = new ArrayList<View>(4);

			// “出团日期”页
			initEnrollDate();
			// “行程安排”页
			initArrange();
			// “费用说明”页
			initFee();
			// “地接社”页
			initProvider();
			// “其他信息”页
			initOthers();
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Same view-as-key scheme as the location pager.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = pages.get(position);
			((ViewPager) container).addView(page, 0);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ViewPager pager = (ViewPager) container;
			pager.removeView((View) object);
		}

		/**
		 * Each list page fills the pager and has no row dividers. The fee and others pages use the
		 * same setup.
		 */
		private void initArrange() {
			ListView lvArrange = new ListView(ProductAct.this);
			lvArrange.setAdapter(new ArrangeAdapter());
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.MATCH_PARENT);
			lvArrange.setLayoutParams(params);
			lvArrange.setDivider(null);
			pages.add(lvArrange);
		}

		private void initFee() {
			ListView lvFee = new ListView(ProductAct.this);
			lvFee.setAdapter(new FeeAdapter());
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.MATCH_PARENT);
			lvFee.setLayoutParams(params);
			lvFee.setDivider(null);
			pages.add(lvFee);
		}

		/**
		 * Builds the calendar page in one RelativeLayout: a small swatch in the highlight colour,
		 * a hint to its right, and the calendar below. The swatch serves as a legend for the
		 * highlighted dates.
		 */
		private void initEnrollDate() {
			RelativeLayout rlContainer = new RelativeLayout(ProductAct.this);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.MATCH_PARENT);
			rlContainer.setLayoutParams(params);

			View view = new View(ProductAct.this);
			// The swatch size and margins are raw pixels, as is the hint's 32 px text size, so
			// none of them scale with screen density.
			RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
					36, 36);
			view.setBackgroundColor(SimpleCalendar.COLOR_DATE_HIGHLIGHT_BACKGROUND);
			rlParams.setMargins(10, 10, 10, 0);
			view.setLayoutParams(rlParams);
			// The fixed id gives the hint and calendar a valid anchor for their RIGHT_OF,
			// ALIGN_BOTTOM and BELOW rules.
			view.setId(579);
			rlContainer.addView(view);

			TextView tvHint = new TextView(ProductAct.this);
			RelativeLayout.LayoutParams rlHintParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			rlHintParams.addRule(RelativeLayout.ALIGN_BOTTOM, view.getId());
			rlHintParams.addRule(RelativeLayout.RIGHT_OF, view.getId());
			tvHint.setLayoutParams(rlHintParams);
			tvHint.setText(R.string.product_enroll_date_available);
			tvHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, 32);
			rlContainer.addView(tvHint);

			SimpleCalendar simpleCalendar = new SimpleCalendar(ProductAct.this);
			RelativeLayout.LayoutParams rlCalendarParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			rlCalendarParams.addRule(RelativeLayout.BELOW, view.getId());
			simpleCalendar.setLayoutParams(rlCalendarParams);
			rlContainer.addView(simpleCalendar);

			// The calendar opens on the current month. After that, calToday is cut to midnight for
			// the date filter.
			Calendar calToday = Calendar.getInstance();
			simpleCalendar.setFirstMonth(calToday.get(Calendar.YEAR),
					calToday.get(Calendar.MONTH));

			// Without this cut, a plan dated today at 00:00 would fall before a current time of
			// 15:30 and lose its highlight. With it, only plans from earlier days are skipped.
			calToday.set(Calendar.HOUR_OF_DAY, 0);
			calToday.set(Calendar.MINUTE, 0);
			calToday.set(Calendar.SECOND, 0);
			calToday.set(Calendar.MILLISECOND, 0);
			List<?> travelPlans = (List<?>) product.get("travelPlans");
			if (travelPlans != null) {
				for (int i = 0; i < travelPlans.size(); i++) {
					Map travelPlan = (Map) travelPlans.get(i);
					if (travelPlan.get("travelDate") != null) {
						String travelDate = travelPlan.get("travelDate")
								.toString();
						Calendar cal = Calendar.getInstance();
						// Date.parse reads the text as local time unless the text names a zone,
						// and returns epoch milliseconds.
						cal.setTimeInMillis(Date.parse(travelDate));
						if (!cal.before(calToday)) {
							simpleCalendar.setHighlight(cal.get(Calendar.YEAR),
									cal.get(Calendar.MONTH),
									cal.get(Calendar.DAY_OF_MONTH), true);
						}
					}
				}
			}
			// Registered after the highlighting, so taps on dates arrive in onDateClicked below.
			simpleCalendar.setDateListener(this);

			pages.add(rlContainer);
		}

		/**
		 * Login is checked once, here. A logged-in user gets the provider list and anyone else
		 * gets a centred login hint. One page is added either way, so the later page indexes stay
		 * fixed.
		 */
		private void initProvider() {
			if (isLogin()) {
				ListView lv = new ListView(ProductAct.this);
				lv.setAdapter(new ProviderAdapter());
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.MATCH_PARENT);
				lv.setLayoutParams(params);
				lv.setDivider(null);
				pages.add(lv);
			} else {
				TextView tvHint = new TextView(ProductAct.this);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.MATCH_PARENT);
				tvHint.setLayoutParams(params);
				tvHint.setText(R.string.login_hint);
				tvHint.setGravity(Gravity.CENTER);
				pages.add(tvHint);
			}
		}

		private void initOthers() {
			ListView lv = new ListView(ProductAct.this);
			lv.setAdapter(new OthersAdapter());
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.MATCH_PARENT);
			lv.setLayoutParams(params);
			lv.setDivider(null);
			pages.add(lv);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		/**
		 * Maps the page index back to its tab, so swiping moves the highlight. It mirrors the
		 * mapping in onBtnClicked.
		 */
		@Override
		public void onPageSelected(int position) {
			switch (position) {
			case 0:
				refreshBtnUI(R.id.btnTravelDate);
				break;
			case 1:
				refreshBtnUI(R.id.btnArrange);
				break;
			case 2:
				refreshBtnUI(R.id.btnFee);
				break;
			case 3:
				refreshBtnUI(R.id.btnProvider);
				break;
			case 4:
				refreshBtnUI(R.id.btnOthers);
				break;
			}
		}

		/**
		 * Only highlighted dates react. The date needs a matching travel plan, that plan needs at
		 * least one traveler type, and the first type needs suggestedRetailPrice; otherwise the
		 * tap does nothing. The plan id is held in a final local so the touch handler can use it.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void onDateClicked(SimpleCalendar parent, AdapterView<?> grid,
				View view, int position, long id, final Calendar calendar) {
			if (parent.isHighlight(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH))) {
				Map<String, Object> travelPlan = findTravelPlanByCalendar(calendar);
				if (travelPlan == null) {
					return;
				} else {
					List<?> travelerTypes = (List<?>) travelPlan
							.get("travelerTypes");
					if (travelerTypes == null || travelerTypes.size() <= 0) {
						return;
					}
					final long travelPlanId = Long.parseLong(travelPlan.get(
							"id").toString());
					Map<String, Object> travelerType = (Map<String, Object>) travelerTypes
							.get(0);
					if (travelerType.get("suggestedRetailPrice") == null) {
						return;
					}
					// Logged-in users see the first traveler type's price with two decimals, so
					// 880 shows as 880.00. Everyone else sees the login hint.
					TextView tv = new TextView(ProductAct.this);
					tv.setTextColor(Color.WHITE);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					tv.setGravity(Gravity.CENTER);
					if (isLogin()) {
						if (travelerType.get("suggestedRetailPrice") != null) {
							try {
								float price = Float.parseFloat(travelerType.get(
										"suggestedRetailPrice").toString());
								tv.setText(String.format("%.2f", price));
							} catch (Exception e) {
								tv.setText("");
							}
						}
					} else {
						tv.setText(R.string.login_hint2);
					}

					// Window coordinates of the tapped cell. The popup's y is this top edge minus
					// the popup height, so the popup sits directly above the cell.
					int[] location = new int[2];
					view.getLocationInWindow(location);

					DisplayMetrics metrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metrics);
					int windowWidth = metrics.widthPixels;

					// The popup is 108 by 48 dp converted to pixels, and it is created
					// non-focusable.
					final int popWidth = ResolutionUtil
							.dp2px(ProductAct.this, 108);
					int popHeight = ResolutionUtil.dp2px(ProductAct.this, 48);
					final PopupWindow popupWindow = new PopupWindow(tv,
							popWidth, popHeight, false);
					// First try centring the popup over the cell. If that would cross the left
					// edge, align it with the cell's left edge instead, and if it would cross the
					// right edge of the window, align it with the cell's right edge. Each case
					// uses its own background. Example with popWidth 216 and cell width 100: at x
					// 10, 10 + (100 − 216) / 2 = −48, so x stays 10; at x 620 in a 720-wide
					// window, 620 + 158 = 778 > 720, so x = 504; at x 300 it centres at 242.
					if (location[0] + (view.getMeasuredWidth() - popWidth) / 2 < 0) {
						popupWindow.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.popup_window_left_bg));
						popupWindow.showAtLocation(grid, Gravity.TOP
								| Gravity.LEFT, location[0], location[1]
								- popHeight);
					} else if (location[0]
							+ (view.getMeasuredWidth() + popWidth) / 2 > windowWidth) {
						popupWindow.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.popup_window_right_bg));
						popupWindow.showAtLocation(grid, Gravity.TOP
								| Gravity.LEFT, location[0]
								+ view.getMeasuredWidth() - popWidth,
								location[1] - popHeight);
					} else {
						popupWindow.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.popup_window_bg));
						popupWindow.showAtLocation(grid, Gravity.TOP
								| Gravity.LEFT, location[0]
								+ (view.getMeasuredWidth() - popWidth) / 2,
								location[1] - popHeight);
					}

					// The interceptor consumes every touch on the popup. It opens the order screen
					// once, when the tap is released, and only when the user is logged in and the
					// intent said the product can be booked. It passes the whole product JSON and
					// the plan id.
					popupWindow
							.setTouchInterceptor(new View.OnTouchListener() {

								@Override
								public boolean onTouch(View v, MotionEvent event) {
									if (event.getAction() == MotionEvent.ACTION_UP
											&& isLogin() && canBeBooked) {
										Intent intent = new Intent(
												ProductAct.this, OrderAct.class);
										intent.putExtra("product",
												jsonProduct);
										intent.putExtra("travelPlanId",
												travelPlanId);
										startActivity(intent);
									}
									return true;
								}
							});

					// 2秒钟后关闭浮动层
					Handler handler = new Handler();
					// The Handler posts to the looper of the thread handling this tap. Each tap
					// creates its own popup and its own timer, so rapid taps can show several
					// popups at once.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							// Any exception from dismiss, for instance after the activity's window
							// has gone, is swallowed.
							try {
								popupWindow.dismiss();
							} catch (Exception e) {

							}
						}
					}, 2000);
				}
			}
		}

		/**
		 * Returns the first plan whose travelDate falls on the same local year, month and day as
		 * cal, with time of day ignored. Plans without a date are skipped, and null means no
		 * match. Dates are parsed the same way as in initEnrollDate, so a day highlighted there
		 * resolves to a plan here.
		 */
		@SuppressWarnings("unchecked")
		private Map<String, Object> findTravelPlanByCalendar(Calendar cal) {
			List<?> travelPlans = (List<?>) product.get("travelPlans");
			if (travelPlans != null) {
				for (int i = 0; i < travelPlans.size(); i++) {
					Map travelPlan = (Map) travelPlans.get(i);
					if (travelPlan.get("travelDate") == null) {
						continue;
					}
					String travelDate = travelPlan.get("travelDate").toString();
					Calendar theCal = Calendar.getInstance();
					theCal.setTimeInMillis(Date.parse(travelDate));
					if (cal.get(Calendar.YEAR) == theCal.get(Calendar.YEAR)
							&& cal.get(Calendar.MONTH) == theCal
									.get(Calendar.MONTH)
							&& cal.get(Calendar.DAY_OF_MONTH) == theCal
									.get(Calendar.DAY_OF_MONTH)) {
						return travelPlan;
					}
				}
			}
			return null;
		}
	}

	/**
	 * Shows only the first entry of serviceProviders. When there is none, provider stays null and
	 * all five rows read 无.
	 */
	private class ProviderAdapter extends BaseAdapter {
		Map<String, Object> provider = null;

		public ProviderAdapter() {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> providers = (List<Map<String, Object>>) product
					.get("serviceProviders");

			if (providers != null && providers.size() > 0) {
				provider = providers.get(0);
			}
		}

		@Override
		public int getCount() {
			return 5;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object getItem(int position) {
			String content = null;
			// Each field is read with toString, so a provider that is present needs all five keys.
			// Empty values still fall back to 无.
			if (provider != null) {
				switch (position) {
				case 0:
					content = provider.get("name").toString();
					break;
				case 1:
					content = provider.get("contact").toString();
					break;
				case 2:
					content = provider.get("telephone").toString();
					break;
				case 3:
					content = provider.get("tag").toString();
					break;
				case 4:
					content = provider.get("comments").toString();
					break;
				}
			}
			if (TextUtils.isEmpty(content)) {
				content = "无";
			}
			return content.trim();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.product_meta_list_item, null);
				MetaViewHolder holder = new MetaViewHolder();
				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.tvTitle);
				holder.tvContent = (TextView) convertView
						.findViewById(R.id.tvContent);
				convertView.setTag(holder);
			}

			MetaViewHolder holder = (MetaViewHolder) convertView.getTag();
			// Rows pair with getItem by position; row 3 shows the tag field under the provider_qq
			// title.
			switch (position) {
			case 0:
				holder.tvTitle.setText(R.string.provider_name);
				break;
			case 1:
				holder.tvTitle.setText(R.string.provider_contact);
				break;
			case 2:
				holder.tvTitle.setText(R.string.provider_phone);
				break;
			case 3:
				holder.tvTitle.setText(R.string.provider_qq);
				break;
			case 4:
				holder.tvTitle.setText(R.string.provider_comments);
				break;
			}
			holder.tvContent.setText(getItem(position).toString());
			return convertView;
		}
	}
}
