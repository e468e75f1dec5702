/*
 * Binds each recommended item, a JSONObject with webpic, headimg, nicknametxt and zannum entries,
 * to a freshly inflated row view. Tapping the picture hands its URL to the owning HomeFragment's
 * handler as a message with what 2. The like icon changes a count held only in the view, and both
 * share controls just show a toast. Images load through Glide, and addItem appends to the same
 * list the base ArrayAdapter reads.
 */
package com.tellador.doutu3;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import org.json.JSONObject;

public class TuijianPicAdapter extends ArrayAdapter
{
    AssetManager assetManager = null;
	private int resourceId;
    /**
     * The same list object is given to the base adapter, so items added here are seen by getItem.
     */
    List<JSONObject> tuijianlist = null;
    HomeFragment homeFragment = null;
    
    
    public TuijianPicAdapter(HomeFragment homeFragment ,Context context,int textViewResourceId,List<JSONObject> listdata)
    {
        super(context,textViewResourceId,listdata);
        resourceId = textViewResourceId;
        tuijianlist = listdata; 
        this.homeFragment = homeFragment;
    }

    @Override
    public View getView(final int position,View convertView,ViewGroup parent)
    {
        final JSONObject gifInfo = (JSONObject)this.getItem(position);   
        // A new row is inflated on every call and shares no state with rows built earlier.
        View view = LayoutInflater.from(getContext()).inflate(resourceId,null);
        
        ImageView webPic = view.findViewById(R.id.webpic);
        webPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
			        // what 2 tells the fragment's handler that obj carries the tapped picture's
			        // URL.
			        Message msg = new Message();
			        msg.obj = (String)gifInfo.get("webpic");
			        msg.what = 2;
			        homeFragment.getHandler().sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
 
		});
        
        
        ImageView headImg = view.findViewById(R.id.headimg);
        TextView nickName = view.findViewById(R.id.nicknametxt);
  
        final TextView zannum = view.findViewById(R.id.zannum);
        final ImageView zan = view.findViewById(R.id.zan);
        zan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag holds the like state. Any value other than "before", including no tag,
				// takes the second branch and decrements.
				String type = (String)zan.getTag();
				// The count is shown with a leading space, so it is trimmed before parsing.
				int num = Integer.parseInt(zannum.getText().toString().trim());
				if("before".equals(type)){
					zan.setImageResource(R.drawable.zan_after);
					zan.setTag("after"); 					
					num = num +1;
				}
				else{
					zan.setImageResource(R.drawable.zan_before);
					zan.setTag("before"); 	
					num = num -1;
				}
				
				zannum.setText(String.valueOf(num));
			}
        });
        
        ImageView share = view.findViewById(R.id.share); 
        share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(getContext(), "微信分享功能，正在开放中，敬请期待！", Toast.LENGTH_SHORT).show();
			}
	    			
        });
        
        TextView sharetxt = view.findViewById(R.id.sharetxt); 
        sharetxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Toast.makeText(getContext(), "微信分享功能，正在开放中，敬请期待！", Toast.LENGTH_SHORT).show();
			}
        	
        });
        
 
        // A missing key makes JSONObject.get throw, which is caught here. The fields are filled in
        // order, so every field after the missing one stays unset.
        try {
 
		        // Shows the wait drawable until the picture loads, and caches both the fetched
		        // data and its transformed result on disk.
		        RequestOptions options = new RequestOptions()
					.placeholder(R.drawable.wait)
					.diskCacheStrategy( DiskCacheStrategy.ALL );
		 
				Glide.with(view)
					.load((String)gifInfo.get("webpic"))
					.apply(options)
					.into(webPic);
				
				// Stores the picture URL on the view itself as its tag.
				webPic.setTag(gifInfo.get("webpic"));
		 
				Glide.with(view).load((String)gifInfo.get("headimg")).into(headImg);
				// The nickname is padded or cut to exactly 20 characters.
				nickName.setText(ToolUtil.getFixLenStr((String)gifInfo.get("nicknametxt"),20));
				zannum.setText(" " + gifInfo.get("zannum"));
		} catch (Exception e) {
				e.printStackTrace();
		}


        return view;
    }
    
    public void addItem(JSONObject obj){
    	// Adds without notifying the adapter, so notifyDataSetChanged is needed before the list
    	// shows the new item.
    	this.tuijianlist.add(obj);
    }
    
}
