/*
 * Binds each GifInfo to a row showing its bundled image and its text, for the template list in
 * ModelFragment.
 */
package com.tellador.doutu3;

import android.content.Context;
import android.content.res.AssetManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

public class PicAdapter extends ArrayAdapter {
    /**
     * Row layout inflated for every item.
     */
    private int resourceId;

    AssetManager assetManager=null;

    public PicAdapter(Context context, int textViewResourceId, List<GifInfo> objects) {
        super(context, textViewResourceId, objects);
        resourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //item
        GifInfo gifInfo = (GifInfo) getItem(position);

        View view= LayoutInflater.from(getContext()).inflate(resourceId,null);
        ImageView gifImage = view.findViewById(R.id.gifpng);//获取当前子项的ImageView实例
        TextView wordsText = view.findViewById(R.id.mywords);//获取当前子项的TextView实例

        try {
            // egname is looked up as a drawable resource name in this package, and getIdentifier
            // returns 0 when none matches. A failure here is only printed, so the text below is
            // still set.
            int rsid=view.getResources().getIdentifier(gifInfo.getEgname(),"drawable",view.getContext().getPackageName());
            System.out.println("rsid: "+rsid);
            Glide.with(view).load(rsid).into(gifImage); //Glide加载Gif图
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        wordsText.setText(gifInfo.getMywords());

        return view;
    }

}
