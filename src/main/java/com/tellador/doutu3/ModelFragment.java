/*
 * Shows the template list from InitData in a ListView through PicAdapter, and opens FormActivity
 * for the template the user taps. The GifInfo list is rebuilt each time the view is created.
 */
package com.tellador.doutu3;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/*
自定义的Fragment，其中包含一个ListView
 */
public class ModelFragment extends Fragment {

    /**
     * Replaced, not filled, in onCreateView.
     */
    private List<GifInfo> gifInfoList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_model, container, false);


        gifInfoList=InitData.getModelConfigAndInit(getContext());

        PicAdapter adapter=new PicAdapter(getContext(),R.layout.list_item,gifInfoList);
        final ListView listView = view.findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        // The tapped item passes egname unchanged, and modelname as gifname up to its first dot,
        // e.g. "cat.gif" gives "cat". A gifname without a dot makes indexOf return -1, and
        // substring then throws.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //parent为ListView，view为当前的子项View，position为子项索引号
                Intent intent = new Intent( getContext(), FormActivity.class);
                intent.putExtra("egname",((GifInfo)listView.getItemAtPosition(position)).getEgname());
                String gifname=((GifInfo)listView.getItemAtPosition(position)).getGifname();
                intent.putExtra("modelname",gifname.substring(0,gifname.indexOf(".")));//去掉扩展名
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initGifInfo(){
    }

}
