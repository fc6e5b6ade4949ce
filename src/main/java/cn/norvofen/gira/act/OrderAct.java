/*
 * Shows either a new booking form or an existing order, depending on which intent extra is
 * present. With a "product" JSON string, layoutData fills in the product details and builds one
 * editable row for each traveler type of the plan whose id matches "travelPlanId". Each row view
 * is mapped to a JSONObject, and onMakeOrder reads the rows back, updates those objects and posts
 * them through MakeOrderTask. Otherwise it reads the "order" JSON and shows its number, dates,
 * price breakdown and status, and onCancelOrder sends the order id through CancelOrderTask. Both
 * requests carry the stored login user id.
 */
package cn.norvofen.gira.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.norvofen.gira.R;
import cn.norvofen.gira.asynctask.CancelOrderTask;
import cn.norvofen.gira.asynctask.MakeOrderTask;

import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderAct extends Activity {
	
	private JSONObject jsonProduct;
	private long travelPlanId;
	
	/**
	 * Maps each inflated traveler-type row to the entry (travelerType, number, price) that
	 * onMakeOrder updates and sends. Only layoutTravelerTypes fills it.
	 */
	private HashMap<View, JSONObject> mapViewTravelerTypes = 
			new HashMap<View, JSONObject>();
	
	private LinearLayout llTravelerTypes;
	
	private TextView tvTitle;
	private TextView tvProductName;
	private TextView tvOrderNo;
	private TextView tvTravelDate;
	private TextView tvTravelDays;
	private TextView tvOrderDate;
	private TextView tvProvider;
	private TextView tvTotalPrice;
	private TextView tvPrice;
	private TextView tvStatus;
	private Button btnMakeOrder;
	private Button btnCancelOrder;
	
	/**
	 * Set only in the order branch of layoutData, where onCancelOrder reads its id.
	 */
	private JSONObject jsonOrder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order);
		
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvProductName = (TextView)findViewById(R.id.tvProductName);
		tvOrderNo = (TextView)findViewById(R.id.tvOrderNo);
		tvTravelDate = (TextView)findViewById(R.id.tvTravelDate);
		tvTravelDays = (TextView)findViewById(R.id.tvTravelDays);
		tvOrderDate = (TextView)findViewById(R.id.tvOrderDate);
		tvProvider = (TextView)findViewById(R.id.tvProvider);
		tvTotalPrice = (TextView)findViewById(R.id.tvTotalPrice);
		tvPrice = (TextView)findViewById(R.id.tvPrice);
		tvStatus = (TextView)findViewById(R.id.tvStatus);
		llTravelerTypes = (LinearLayout)findViewById(R.id.llTravelerTypes);
		btnMakeOrder = (Button)findViewById(R.id.btnMakeOrder);
		btnCancelOrder = (Button)findViewById(R.id.btnCancelOrder);
		
		layoutData();
	}
	
	/**
	 * A non-empty "product" extra takes precedence, and "order" is then ignored. Each branch hides
	 * the rows and buttons that belong to the other mode.
	 */
	private void layoutData() {
		String json = getIntent().getStringExtra("product");
		if (!TextUtils.isEmpty(json)) {
			travelPlanId = getIntent().getLongExtra("travelPlanId", -1);
			try {
				jsonProduct = new JSONObject(json);
				tvTitle.setText(jsonProduct.optString("name"));
				tvProductName.setText(jsonProduct.optString("name"));
				JSONArray providers = jsonProduct.optJSONArray("serviceProviders");
				if (providers.length() > 0) {
					JSONObject provider = providers.optJSONObject(0);
					tvProvider.setText(provider.optString("name"));
				}
				tvTravelDays.setText(jsonProduct.optString("numberOfDays"));
				// If no plan has that id, no travel date or traveler rows appear, so onMakeOrder
				// finds no rows and shows the invalid-order prompt.
				JSONObject travelPlan = findTravelPlan(travelPlanId);
				if (travelPlan != null) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					Date date = new Date(Date.parse(travelPlan.optString("travelDate")));
					tvTravelDate.setText(sdf.format(date));
					JSONArray travelerTypes = travelPlan.optJSONArray("travelerTypes");
					layoutTravelerTypes(travelerTypes);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			findViewById(R.id.llOrderNo).setVisibility(View.GONE);
			findViewById(R.id.llOrderDate).setVisibility(View.GONE);
			findViewById(R.id.llTotalPrice).setVisibility(View.GONE);
			findViewById(R.id.llPrice).setVisibility(View.GONE);
			findViewById(R.id.llStatus).setVisibility(View.GONE);
			btnCancelOrder.setVisibility(View.GONE);
		} else {
			json = getIntent().getStringExtra("order");
			try {
				jsonOrder = new JSONObject(json);
				tvTitle.setText(jsonOrder.optString("name"));
				tvProductName.setText(jsonOrder.optString("name"));
				int id = jsonOrder.optInt("id");
				// Pads the id to ten digits after a D, e.g. id 42 shows as D0000000042.
				tvOrderNo.setText(String.format("D%010d", id));
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				long createTimeMillis = jsonOrder.optLong("createTimeMillis");
				Date date = new Date(createTimeMillis);
				tvOrderDate.setText(sdf.format(date));
				JSONObject tp = jsonOrder.optJSONObject("travelPlan");
				date = new Date(Date.parse(tp.optString("travelDate")));
				tvTravelDate.setText(sdf.format(date));
				tvTravelDays.setText(jsonOrder.optString("numberOfDay"));
				double price = jsonOrder.optDouble("price");
				tvTotalPrice.setText(String.format("%.2f", price));
				int status = jsonOrder.optInt("status");
				// Only statuses 0 to 6 have a label; any other value leaves the status text as
				// laid out.
				switch (status) {
				case 0:
					tvStatus.setText(R.string.order_status_0);
					break;
				case 1:
					tvStatus.setText(R.string.order_status_1);
					break;
				case 2:
					tvStatus.setText(R.string.order_status_2);
					break;
				case 3:
					tvStatus.setText(R.string.order_status_3);
					break;
				case 4:
					tvStatus.setText(R.string.order_status_4);
					break;
				case 5:
					tvStatus.setText(R.string.order_status_5);
					break;
				case 6:
					tvStatus.setText(R.string.order_status_6);
					break;
				}
				JSONArray orderTravelers = jsonOrder.optJSONArray("orderTravelers");
				if (orderTravelers != null) {
					// Builds one "name(price*count)" entry per traveler, separated by semicolons,
					// e.g. "Adult(150.00*2);Child(80.00*1)".
					String priceDesc = "";
					for (int i=0; i<orderTravelers.length(); ++i) {
						JSONObject ot = orderTravelers.getJSONObject(i);
						double otp = ot.optDouble("price");
						int number = ot.optInt("number");
						String name = ot.optJSONObject("travelerType").optString("name");
						String travelerDesc = name+"("+String.format("%.2f", otp)+"*"+number+")";
						if (i != 0) {
							travelerDesc = ";"+travelerDesc;
						}
						priceDesc += travelerDesc;
					}
					tvPrice.setText(priceDesc);
				}
				JSONObject provider = jsonOrder.optJSONObject("provider");
				if (provider != null) {
					tvProvider.setText(provider.optString("name"));
				}
				// Cancelling is offered only for status 1.
				if (status == 1) {
					btnCancelOrder.setVisibility(View.VISIBLE);
				} else {
					btnCancelOrder.setVisibility(View.GONE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			llTravelerTypes.setVisibility(View.GONE);
			btnMakeOrder.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Rows start prefilled: the first type gets a count of 1 and every other type gets 0. The
	 * price starts at the type's basePrice, shown through optString, e.g. "150.0".
	 */
	private void layoutTravelerTypes(JSONArray travelerTypes) {
		for (int i=0; i<travelerTypes.length(); ++i) {
			JSONObject travellerType = travelerTypes.optJSONObject(i);
			
			RelativeLayout rlItem = (RelativeLayout)getLayoutInflater()
					.inflate(R.layout.travelertype_list_item, null);
			
			TravellerTypeViewHolder holder = new TravellerTypeViewHolder();
			holder.etNumber = (EditText)rlItem.findViewById(R.id.etNumber);
			holder.etPrice = (EditText)rlItem.findViewById(R.id.etPrice);
			holder.tvName = (TextView)rlItem.findViewById(R.id.tvName);
			// Keeping the holder in the tag lets onMakeOrder reach the EditTexts from the map key
			// alone.
			rlItem.setTag(holder);
			
			JSONObject ot = new JSONObject();
			try {
				ot.put("travelerType", travellerType);
				if (i == 0) {
					ot.put("number", 1);
				} else {
					ot.put("number", 0);
				}
				ot.put("price", travellerType.optDouble("basePrice"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mapViewTravelerTypes.put(rlItem, ot);
			
			holder.tvName.setText(travellerType.optString("name"));
			holder.etPrice.setText(ot.optString("price"));
			holder.etNumber.setText(ot.optString("number"));
			
			llTravelerTypes.addView(rlItem);
		}
	}
	
	/**
	 * Searches the product's "travelPlans" for a matching "id". A plan without an id compares as
	 * -1, the same value used when the travelPlanId extra is absent.
	 */
	private JSONObject findTravelPlan(long travelPlanId) {
		JSONArray travelPlans = jsonProduct.optJSONArray("travelPlans");
		for (int i=0; i<travelPlans.length(); ++i) {
			JSONObject travelPlan = travelPlans.optJSONObject(i);
			if (travelPlanId == travelPlan.optLong("id", -1)) {
				return travelPlan;
			}
		}
		return null;
	}
	
	@Override
	protected void onPause() {
		// The analytics pause is reported before the superclass call, and the resume is reported
		// after it.
		MobclickAgent.onPause(this);
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		MobclickAgent.onResume(this);
	}
	
	public void onMakeOrder(View view) {
		// Iterating a HashMap key set visits the rows, and adds them to ota, in no fixed order
		// rather than in on-screen order.
		Set<View> views = mapViewTravelerTypes.keySet();
		double totalPrice = 0D;
		JSONArray ota = new JSONArray();
		for (View v : views) {
			TravellerTypeViewHolder holder = (TravellerTypeViewHolder)v.getTag();
			String number = holder.etNumber.getText().toString();
			String price = holder.etPrice.getText().toString();
			// Empty fields count as zero rather than as an error.
			int iNumber = 0;
			double dPrice = 0;
			try {
				if (!TextUtils.isEmpty(number)) {
					iNumber = Integer.parseInt(number);
				}
				if (!TextUtils.isEmpty(price)) {
					dPrice = Double.parseDouble(price);
				}
			} catch (NumberFormatException e) {
				// A count too large for an int, or a price such as ".", makes no order.
				new AlertDialog.Builder(this).setMessage(R.string.order_invalid_prompt)
					.setPositiveButton(R.string.confirm, null)
					.show();
				return;
			}
			// Adds count times price to the total, e.g. a count of 2 at 150.0 adds 300.0.
			totalPrice += iNumber * dPrice;
			
			JSONObject jot = mapViewTravelerTypes.get(v);
			try {
				jot.put("number", iNumber);
				jot.put("price", dPrice);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ota.put(jot);
		}
		// The request is sent only when the total is positive. If there are no rows, or every
		// count or price is zero, the prompt is shown instead.
		if (totalPrice > 0) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
			HashMap<String, String> params = new HashMap<String, String>(3);
			// The request carries the user id, the travel plan id and the traveler entries as a
			// JSON array string.
			params.put("u", sp.getString("login_user_id", "12"));
			params.put("trid", ""+travelPlanId);
			params.put("ots", ota.toString());
			MakeOrderTask task = new MakeOrderTask(this);
			task.execute(params);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.order_invalid_prompt)
				.setPositiveButton(R.string.confirm, null)
				.show();
		}
	}
	
	public void onCancelOrder(View view) {
		// A missing id reads as 0 through optInt.
		int id = jsonOrder.optInt("id");
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		HashMap<String, String> params = new HashMap<String, String>(3);
		params.put("u", sp.getString("login_user_id", "12"));
		params.put("oid", String.valueOf(id));
		CancelOrderTask task = new CancelOrderTask(this);
		task.execute(params);
	}
	
	private static class TravellerTypeViewHolder {
		TextView tvName;
		EditText etPrice;
		EditText etNumber;
	}
	
}
