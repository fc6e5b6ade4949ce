/*
 * Shows a list of providers decoded from the JSON string passed in the launching intent, with two
 * filter headers for category and type. Tapping a header opens OptionsAct with names read from a
 * bundled JSON file, plus a trailing no-limit entry. The returned index is mapped back to a name,
 * and a new SearchProviderTask is run with the chosen filters. The inFilter field carries which
 * header was tapped across the startActivityForResult round trip and is cleared after every
 * result. Tapping a row starts a SearchProductTask for that provider's name, and a row with a
 * phone value gets a call button that dials it.
 */
package cn.norvofen.gira.act;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvofen.gira.R;
import cn.norvofen.gira.asynctask.SearchProductTask;
import cn.norvofen.gira.asynctask.SearchProviderTask;
import cn.norvofen.gira.util.JSONUtil;
import cn.norvofen.gira.util.SearchItemsUtil;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProviderSearchListAct extends Activity{

    /**
     * Records which filter header opened the options screen, so onActivityResult knows which list
     * the returned index refers to; zero means nothing is pending.
     */
    private static final int IN_FILTER_NULL=0;
    private static final int IN_FILTER_REGION=1;
    private static final int IN_FILTER_TYPE=2;

    /**
     * Decoded search results from the intent; stays null when the extra is missing or empty, which
     * the adapter and the count both treat as zero rows.
     */
    private List<?> providers;
    private ListView lvItems;
    private TextView tvResultCount;
    private TextView tvCategory;
    private TextView tvType;
    private String category;
    private String type;
    private int inFilter=IN_FILTER_NULL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.provider_search_list);
        lvItems=(ListView)findViewById(R.id.lvItems);
        tvResultCount=(TextView)findViewById(R.id.tvResultCount);
        tvCategory=(TextView)findViewById(R.id.tvByCategory);
        tvType=(TextView)findViewById(R.id.tvByType);
        init();
    }

    private void init(){
        String data=getIntent().getStringExtra("data");
        if(!TextUtils.isEmpty(data)){
            providers=JSONUtil.toArrayList(data);
        }
        // A null or empty category or type leaves that header showing its default prompt in
        // resetUI.
        category=getIntent().getStringExtra("category");
        type=getIntent().getStringExtra("type");
        resetUI();
    }

    private void resetUI(){
        // A fresh adapter is set on each call, and it reads the providers field directly.
        lvItems.setAdapter(new ItemAdapter());
        if(TextUtils.isEmpty(category)){ tvCategory.setText(R.string.search_by_region); }
        else { tvCategory.setText(category); }
        if(TextUtils.isEmpty(type)){ tvType.setText(R.string.search_by_type); }
        else{ tvType.setText(type); }
        int count=0;
        if(providers!=null){ count=providers.size(); }
        // The count is passed as a string format argument, with an empty second argument; for
        // three providers the text is formatted with "3".
        tvResultCount.setText(getString(R.string.search_result_count,""+count,""));
    }

    /**
     * Handler for both header views; builds the option list from the matching JSON file and
     * preselects the entry whose name equals the header's current text.
     */
    public void onFilter(View v){
        String[] options=null;
        int selected=-1;
        String filter=null;
        String none=getString(R.string.no_limit);
        String file=null;
        switch(v.getId()){
            case R.id.rlCategoryFilter:
                inFilter=IN_FILTER_REGION;
                file="category.json";
                // The header text is either a chosen name or the default prompt; the prompt
                // matches no option, so the no-limit entry ends up selected.
                filter=((TextView)findViewById(R.id.tvByCategory)).getText().toString();
                break;
            case R.id.rlTypeFilter:
                inFilter=IN_FILTER_TYPE;
                file="provider_type.json";
                filter=((TextView)findViewById(R.id.tvByType)).getText().toString();
                break;
            default: break;
        }
        SearchItemsUtil util=new SearchItemsUtil(this);
        List<?> items=util.parseItems(file);
        if(items!=null){
            // One extra slot holds the no-limit entry at the end. Example: with 3 items and header
            // text equal to item 1's name, options has 4 entries and selected is 1; with no match,
            // selected becomes 3, the no-limit entry.
            options=new String[items.size()+1];
            for(int i=0;i<items.size();i++){
                options[i]=((Map<?,?>)items.get(i)).get("name").toString();
                if(filter.equals(options[i])){ selected=i; }
            }
            options[items.size()]=none;
            if(selected==-1){ selected=items.size(); }
        }
        if(options!=null){
            Intent i=new Intent(this,OptionsAct.class);
            i.putExtra("options",options);
            i.putExtra("selected",selected);
            // Request code 1000 is the one onActivityResult checks for.
            startActivityForResult(i,1000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        // Other requests, cancellations and a missing result intent are ignored, but inFilter is
        // still cleared below.
        if(requestCode==1000&&resultCode==Activity.RESULT_OK&&data!=null){
            int select=data.getIntExtra("selected",-1);
            if(select!=-1){
                String file=null;
                switch(inFilter){
                    case IN_FILTER_REGION:
                        file="category.json";
                        break;
                    case IN_FILTER_TYPE:
                        file="provider_type.json";
                        break;
                    default: break;
                }
                if(file!=null){
                    SearchItemsUtil util=new SearchItemsUtil(this);
                    // The file is parsed again, so the returned index relies on the same order
                    // that onFilter used when it built the options.
                    List<?> items=util.parseItems(file);
                    Map<?,?> selected=null;
                    // An index equal to the item count is the appended no-limit entry; it leaves
                    // selected null, which clears that filter. Example: with 3 items, select 3
                    // sets category to null.
                    if(select<items.size()){
                        selected=(Map<?,?>)items.get(select);
                    }
                    switch(inFilter){
                        case IN_FILTER_REGION:
                            if(selected==null){ category=null; }
                            else{ category=selected.get("name").toString(); }
                            break;
                        case IN_FILTER_TYPE:
                            if(selected==null){ type=null; }
                            else{ type=selected.get("name").toString(); }
                            break;
                        default: break;
                    }
                    triggerSearch();
                }
            }
        }
        // Cleared on every result so that a later result is not applied to a stale header.
        inFilter=IN_FILTER_NULL;
    }

    /**
     * Nothing is sent when both filters are empty, so choosing no-limit for both leaves the
     * current list as it is.
     */
    private void triggerSearch(){
        if(TextUtils.isEmpty(category)&&TextUtils.isEmpty(type))
            return;
        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
        // Reads the user id saved in default preferences, with "12" used when none is stored.
        String userName=sp.getString("login_user_id","12");
        SearchProviderTask task=new SearchProviderTask(this);
        HashMap<String,String> map=new HashMap<String,String>(2);
        map.put("u",userName);
        // The site value is fixed and is also passed to the task as its last argument.
        map.put("site","武汉");
        // Only non-empty filters go into the request, under key b for type and key c for category.
        if(!TextUtils.isEmpty(type))
            map.put("b",type);
        if(!TextUtils.isEmpty(category))
            map.put("c",category);
        // The map is the request; category, type and site follow it as further task arguments.
        task.execute(map,category,type,"武汉");
    }

    public void onHome(View v){
        Intent i=new Intent(this,SearchProductAct.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * Rows are backed by the activity's providers list, with each element cast to a map.
     */
    private class ItemAdapter extends BaseAdapter{

        @Override
        public int getCount(){
            return providers!=null?providers.size():0;
        }

        @Override
        public Object getItem(int position){
            return providers!=null?providers.get(position):null;
        }

        @Override
        public long getItemId(int position){
            return position;
        }

        @Override
        public View getView(int position,View convertView,ViewGroup parent){
            // Views are looked up once per inflated row and cached in the tag holder.
            if(convertView==null){
                convertView=getLayoutInflater().inflate(R.layout.provider_search_list_item,null);
                AdapterViewHolder avh=new AdapterViewHolder();
                avh.tvBriefName=(TextView)convertView.findViewById(R.id.tvBriefName);
                avh.tvFullName=(TextView)convertView.findViewById(R.id.tvFullName);
                avh.tvContactPerson=(TextView)convertView.findViewById(R.id.tvContactPerson);
                avh.tvTelephone=(TextView)convertView.findViewById(R.id.tvTelephone);
                avh.tvQQ=(TextView)convertView.findViewById(R.id.tvQQ);
                avh.ibCall=(ImageView)convertView.findViewById(R.id.btnCall);
                convertView.setTag(avh);
            }
            AdapterViewHolder avh=(AdapterViewHolder)convertView.getTag();
            final Map<?,?> item=(Map<?,?>)getItem(position);
            if(item.get("name")!=null){ avh.tvBriefName.setText(item.get("name").toString()); }
            else{ avh.tvBriefName.setText(""); }
            // reset
            avh.tvFullName.setText("");
            avh.tvContactPerson.setText("");
            avh.tvTelephone.setText("");
            avh.tvQQ.setText("");
            // Clearing the listener matters for recycled rows: without it, a row with no phone
            // would dial the previous row's number.
            avh.ibCall.setOnClickListener(null);
            if(item.get("props")!=null){
                // Props are stored as one string and parsed by the project's own TextUtils helper,
                // not Android's; each key found fills its own view, trimmed.
                Map<?,?> props=cn.norvofen.gira.util.TextUtils.parseProps(item.get("props").toString());
                if(props.get("名称")!=null){ avh.tvFullName.setText(props.get("名称").toString().trim()); }
                if(props.get("联系人")!=null){ avh.tvContactPerson.setText(props.get("联系人").toString().trim()); }
                if(props.get("联系电话")!=null){
                    // Captured as final so the click listener dials this row's number through
                    // ACTION_CALL with a tel: URI.
                    final String t=props.get("联系电话").toString().trim();
                    avh.tvTelephone.setText(t);
                    avh.ibCall.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                            // call
                            Intent intent=new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+t));
                            startActivity(intent);
                        }
                    });
                }
                if(props.get("QQ")!=null){ avh.tvQQ.setText(props.get("QQ").toString().trim()); }
            }
            // A fresh listener is set on every bind so it captures the map of the row now shown.
            convertView.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v){
                    if(item==null||item.get("name")==null)
                        return;
                    String name=item.get("name").toString();
                    SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(ProviderSearchListAct.this);
                    String userName=sp.getString("login_user_id","12");
                    SearchProductTask task=new SearchProductTask(ProviderSearchListAct.this);
                    HashMap<String,String> map=new HashMap<String,String>(2);
                    map.put("u",userName);
                    // The provider name is embedded in a JSON-like string. Backslashes are doubled
                    // before quotes are escaped, so the added escapes are not doubled again; for
                    // example, a"b becomes a\"b. Up to 1000 results are requested from index 0.
                    map.put("psc","{publisher:\""+name.replace("\\","\\\\").replace("\"","\\\"")+"\",index:0,size:1000}");
                    // The name is passed as the last task argument, and the slots between are
                    // null.
                    task.execute(map,null,null,null,null,name);
                }
            });
            return convertView;
        }

    }

    /**
     * Holds one row's views so getView avoids repeated lookups.
     */
    static class AdapterViewHolder{
        TextView tvBriefName;
        TextView tvFullName;
        TextView tvContactPerson;
        TextView tvTelephone;
        TextView tvQQ;
        ImageView ibCall;

    }

    @Override
    protected void onPause(){
        // Umeng analytics session tracking, paired with the call in onResume.
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onResume(){
        MobclickAgent.onResume(this);
        super.onResume();
    }

}
