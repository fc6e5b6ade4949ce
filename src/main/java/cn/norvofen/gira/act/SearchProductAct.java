/*
 * Home search screen: a grid of preset entries under three tabs (region, price, time), a keyword
 * box, and buttons for provider search, the order list and logout. The type field holds the active
 * tab. onTabClicked sets it and then has the adapter reload items from that tab's JSON file, and
 * both getView and onItemClick read it to decide how an entry is drawn and which query it sends.
 * Each search action reads the stored user id and builds a parameter map for the matching async
 * task. Umeng handles update checks and analytics, including a delayed login event after a fresh
 * login.
 */
package cn.norvofen.gira.act;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.norvofen.gira.R;
import cn.norvofen.gira.asynctask.OrderListTask;
import cn.norvofen.gira.asynctask.SearchProductTask;
import cn.norvofen.gira.asynctask.SearchProviderTask;
import cn.norvofen.gira.util.SearchItemsUtil;

import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchProductAct extends Activity implements AdapterView.OnItemClickListener{
    /**
     * Tab identifiers stored in type; each selects a JSON file, a grid column count and a query
     * shape.
     */
    private static final int TYPE_REGION=1;
    private static final int TYPE_PRICE=2;
    private static final int TYPE_TIME=3;

    private Button btnRegion;
    private Button btnPrice;
    private Button btnTime;
    private GridView gvItems;
    private EditText etKeyword;
    private int type=TYPE_REGION;
    /**
     * User id passed by the launching intent; it is non-empty only until the first resume after a
     * login and is cleared there.
     */
    private String justLogin=null;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        UmengUpdateAgent.update(this);
        // With the auto popup off, the listener decides what to show: status 0 opens the update
        // dialog and any other status is ignored.
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener(){
            @Override
            public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo){
                switch(updateStatus){
                    case 0: // has update
                        UmengUpdateAgent.showUpdateDialog(SearchProductAct.this,updateInfo);
                        break;
                    default: break;
                }
            }
        });
        Intent i=getIntent();
        justLogin=i.getStringExtra("userId");
        setContentView(R.layout.search_product);
        btnRegion=(Button)findViewById(R.id.btnRegion);
        btnPrice=(Button)findViewById(R.id.btnPrice);
        btnTime=(Button)findViewById(R.id.btnTime);
        gvItems=(GridView)findViewById(R.id.gvItems);
        gvItems.setAdapter(new ItemAdapter());
        gvItems.setOnItemClickListener(this);
        etKeyword=(EditText)findViewById(R.id.etSearchInput);
        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
        String userId=sp.getString("login_user_id","");
        // The provider button is shown only when a user id is stored.
        if(TextUtils.isEmpty(userId)){
            findViewById(R.id.btnProvider).setVisibility(View.GONE);
        }else{
            findViewById(R.id.btnProvider).setVisibility(View.VISIBLE);
        }
        // Selecting the region tab here loads the first grid items, since the adapter starts
        // empty.
        onTabClicked(btnRegion);
    }

    public void onHome(View v){
        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e=sp.edit();
        // Clears the stored id; LoginAct is opened and this screen finished only if the commit
        // succeeds.
        e.putString("login_user_id",null);
        if(e.commit()){
            Intent i=new Intent(this,LoginAct.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // 不多次创建
            startActivity(i);
            finish();
        }
    }

    public void onSearch(View v){
        String keyword=etKeyword.getText().toString();
        // An empty keyword sends nothing.
        if(TextUtils.isEmpty(keyword))
            return;
        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
        String userName=sp.getString("login_user_id","12");
        SearchProductTask task=new SearchProductTask(this);
        HashMap<String,String> map=new HashMap<String,String>(2);
        map.put("u",userName);
        // Same escaping as the provider search: backslashes first, then quotes. Up to 100 results
        // are requested from index 0, with the site inside the string.
        map.put("psc","{keyword:\""+keyword.replace("\\","\\\\").replace("\"","\\\"")+"\",index:0,size:100,site:武汉}");
        // The keyword goes in the fifth task argument; the category, price and time slots stay
        // null.
        task.execute(map,null,null,null,keyword,null);
    }

    public void onProvider(View v){
        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
        String userName=sp.getString("login_user_id","12");
        SearchProviderTask task=new SearchProviderTask(this);
        HashMap<String,String> map=new HashMap<String,String>(2);
        map.put("u",userName);
        map.put("site","武汉");
        // The map holds only the user and the site, and the category and type arguments are null.
        task.execute(map,null,null,"武汉");
    }

    public void onOrderList(View v){
        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
        String userName=sp.getString("login_user_id","12");
        OrderListTask task=new OrderListTask(this,false);
        HashMap<String,String> map=new HashMap<String,String>(3);
        map.put("u",userName);
        map.put("idx","0");
        // Asks for the first page of 25 orders, starting at index 0; the false flag and the two
        // empty strings go to the task unchanged.
        map.put("ps","25");
        task.execute(map,"","");
    }

    @Override
    protected void onPause(){
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume(){
        super.onResume();
        MobclickAgent.onResume(this);
        // The id is copied to a final local and justLogin is cleared, so the event is posted once
        // even if the activity resumes again. The handler runs it two seconds later on the main
        // thread's looper.
        if(!TextUtils.isEmpty(justLogin)){
            final String login=justLogin;
            Handler h=new Handler();
            h.postDelayed(new Runnable(){
                @Override
                public void run(){ // fired after 2 seconds
                    MobclickAgent.onEvent(SearchProductAct.this,"login",login);
                }},2000);
            justLogin=null;
        }
    }


    public void onTabClicked(View v){
        // All three buttons are reset first, so only the clicked tab ends up highlighted.
        btnRegion.setBackgroundDrawable(null);
        btnRegion.setTextColor(Color.BLACK);
        btnPrice.setBackgroundDrawable(null);
        btnPrice.setTextColor(Color.BLACK);
        btnTime.setBackgroundDrawable(null);
        btnTime.setTextColor(Color.BLACK);
        switch(v.getId()){
            case R.id.btnRegion:
                // The region and time grids use three columns, and the price grid uses two.
                gvItems.setNumColumns(3);
                btnRegion.setBackgroundResource(R.drawable.label_search);
                btnRegion.setTextColor(Color.WHITE);
                this.type=TYPE_REGION;
                break;
            case R.id.btnPrice:
                gvItems.setNumColumns(2);
                btnPrice.setBackgroundResource(R.drawable.label_search);
                btnPrice.setTextColor(Color.WHITE);
                this.type=TYPE_PRICE;
                break;
            case R.id.btnTime:
                gvItems.setNumColumns(3);
                btnTime.setBackgroundResource(R.drawable.label_search);
                btnTime.setTextColor(Color.WHITE);
                this.type=TYPE_TIME;
                break;
            default: break;
        }
        // reset must run after type is set, because it picks the file from type.
        ItemAdapter ia=(ItemAdapter)gvItems.getAdapter();
        ia.reset();
    }

    @Override
    public void onItemClick(AdapterView<?> av,View v,int position,long id){
        SearchProductTask task=new SearchProductTask(this);
        String category=null;
        String price=null;
        String time=null;
        ItemAdapter ia=(ItemAdapter)av.getAdapter();
        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
        String userName=sp.getString("login_user_id","12");
        // The tapped entry's map supplies the name and, for price and time, the low and high
        // bounds.
        Map<?,?> m=(Map<?,?>)ia.getItem(position);
        HashMap<String,String> map=new HashMap<String,String>(2);
        map.put("u",userName);
        switch(this.type){
            case TYPE_REGION:
                // Region queries by category name, inserted unquoted. Each query asks for 25
                // results from index 0 at the fixed site.
                map.put("psc","{category:"+m.get("name").toString()+",index:0,size:25,site:武汉}");
                category=m.get("name").toString();
                break;
            case TYPE_PRICE:
                // Price and time send the entry's low and high as min and max; the entry name is
                // kept only as the label passed to the task.
                map.put("psc","{minPrice:"+m.get("low").toString()+",maxPrice:"+m.get("high")+",index:0,size:25,site:武汉}");
                price=m.get("name").toString();
                break;
            case TYPE_TIME:
                map.put("psc","{minDayNum:"+m.get("low").toString()+",maxDayNum:"+m.get("high")+",index:0,size:25,site:武汉}");
                time=m.get("name").toString();
                break;
            default: break;
        }
        // Only the slot matching the active tab is non-null, and the keyword and provider slots
        // are null.
        task.execute(map,category,price,time,null,null);
    }

    private class ItemAdapter extends BaseAdapter{

        /**
         * Null until the first reset, which leaves the grid empty.
         */
        private List<?> items=null;

        @Override
        public int getCount(){
            return items!=null?items.size():0;
        }

        @Override
        public Object getItem(int position){
            return items!=null?items.get(position):null;
        }

        @Override
        public long getItemId(int position){
            return position;
        }

        @Override
        public View getView(int position,View convertView,ViewGroup parent){
            if(convertView==null){
                convertView=getLayoutInflater().inflate(R.layout.search_product_grid_item,null);
                AdapterHolder ah=new AdapterHolder();
                ah.ivItem=(ImageView)convertView.findViewById(R.id.ivItem);
                ah.rlMask=(RelativeLayout)convertView.findViewById(R.id.rlMaskBottom);
                ah.tvItemName=(TextView)convertView.findViewById(R.id.tvItemName);
                convertView.setTag(ah);
            }
            Map<?,?> m=(Map<?,?>)getItem(position);
            AdapterHolder ah=(AdapterHolder)convertView.getTag();
            // Region tiles show the name over a mask; price and time tiles show only the image,
            // with the mask hidden. The image name is resolved to a drawable id at run time.
            switch(SearchProductAct.this.type){
                case TYPE_REGION:
                    int img=getResources().getIdentifier(m.get("image").toString(),"drawable",getPackageName());
                    ah.ivItem.setImageResource(img);
                    ah.tvItemName.setText(m.get("name").toString());
                    ah.rlMask.setVisibility(View.VISIBLE);
                    break;
                case TYPE_PRICE:
                case TYPE_TIME:
                    int id=getResources().getIdentifier(m.get("image").toString(),"drawable",getPackageName());
                    ah.ivItem.setImageResource(id);
                    ah.rlMask.setVisibility(View.GONE);
                    break;
                default: break;
            }
            return convertView;
        }

        /**
         * Reloads items for the current tab and redraws; an unknown type leaves the old items in
         * place.
         */
        public void reset(){
            String file=null;
            switch(SearchProductAct.this.type){
                case TYPE_REGION:
                    file="region.json";
                    break;
                case TYPE_PRICE:
                    file="price.json";
                    break;
                case TYPE_TIME:
                    file="time.json";
                    break;
                default: break;
            }
            if(file==null) return;
            SearchItemsUtil util=new SearchItemsUtil(SearchProductAct.this);
            this.items=util.parseItems(file);
            notifyDataSetChanged();
        }

    }

    /**
     * Caches one tile's views per recycled grid cell.
     */
    static class AdapterHolder{
        ImageView ivItem;
        RelativeLayout rlMask;
        TextView tvItemName;
    }

}
