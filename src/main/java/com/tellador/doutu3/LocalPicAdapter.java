/*
 * Binds the locally saved records to list rows and lets the user publish, unpublish, delete or
 * share each one. Each row's JSONObject comes from MyFragment.getLocalData2ListView. Its path also
 * keys the matching record in the "listdetail" string of the "mydoutulist" preferences, which
 * delLocalDB and changeLocalDBOpenState rewrite in place. Button clicks first change that stored
 * string, then post a Message to the owning fragment's handler with the bare file name as obj:
 * what 1 for published, 2 for unpublished, 3 for deleted and 4 for share.
 */
package com.tellador.doutu3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class LocalPicAdapter extends ArrayAdapter {
    /**
     * Row layout inflated for every item, passed in as textViewResourceId.
     */
    private int resourceId;

    AssetManager assetManager=null;
    /**
     * Owner whose handler receives the click messages; getHandler() is read when a button is
     * clicked, not when the row is bound.
     */
    MyFragment myFragment=null;
    /**
     * Holds the parsed isopen flag of whichever row was bound last, since one field is shared by
     * all rows.
     */
    int initState=-1;

    public LocalPicAdapter(MyFragment myFragment,Context context, int textViewResourceId, List<JSONObject> objects) {
        super(context, textViewResourceId, objects);
        this.myFragment=myFragment;
        resourceId = textViewResourceId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        //item
        final JSONObject localDT = (JSONObject) getItem(position);

        View view= LayoutInflater.from(getContext()).inflate(resourceId,null);
        final ImageView gifImage = view.findViewById(R.id.gifname);//获取当前子项的ImageView实例
        final TextView wordsText = view.findViewById(R.id.mywords);//获取当前子项的TextView实例
        final TextView dateText = view.findViewById(R.id.datetxt);//获取当前子项的TextView实例
        final TextView zanText = view.findViewById(R.id.zannum);//获取当前子项的TextView实例
        final TextView isopen = view.findViewById(R.id.isopen);//获取当前子项的TextView实例
        TextView delButton = view.findViewById(R.id.delbtn);
        final TextView openbtntxt= view.findViewById(R.id.openbtn);
        TextView shareButton = view.findViewById(R.id.sharebtn);
        // Any missing key, a non-string value, an unparsable time or a non-numeric isopen throws
        // here. The catch only prints the error, so steps after the failing one are skipped and
        // the partly filled row is still returned.
        try {
            final String imagepath = (String) localDT.get("path");
            // Keeps the text after the last slash, e.g. "/data/pics/a.gif" gives "a.gif". With no
            // slash, lastIndexOf is -1 and the whole path is kept. The messages carry this name,
            // not the full path.
            final String onlyfilename=imagepath.substring((imagepath.lastIndexOf("/") + 1),imagepath.length());
            System.out.println("onlyfilename: "+onlyfilename);
            Glide.with(view).load(imagepath).into(gifImage);

            wordsText.setText((String) localDT.get("newwords"));
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");//设置时间格式
            // nowtime must be fourteen digits in yyyyMMddHHmmss order; otherwise parse throws and
            // the catch below ends the binding.
            Date time = sdf.parse((String) localDT.get("nowtime"));
            dateText.setText(ToolUtil.getTime(time));
            zanText.setText((String) localDT.get("zannum")+" 赞");

            // Only the exact string "1" counts as published; any other value shows the unpublished
            // label.
            isopen.setText(((String) localDT.get("isopen")).equals("1") ? "已发表" : "未发表");

            //分享
            shareButton.setOnClickListener(new View.OnClickListener() {
                 @Override
                public void onClick(View v) {
                     // what 4 only makes MyFragment show a notice; nothing is stored or sent.
                     Message msg = new Message();
                     msg.obj =onlyfilename;
                     msg.what = 4;
                     myFragment.getHandler().sendMessage(msg);
                }
            });


            //删除按钮
            delButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println("del btn tapped.");

                    AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                    dialog.setTitle("我的抖图");
                    dialog.setMessage("是否确定删除？");
                    dialog.setPositiveButton("删除", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The stored list is rewritten before the message is sent because
                            // MyFragment handles what 3 by calling onResume, which rebuilds the
                            // list from preferences. commit() writes synchronously, so the record
                            // is already gone by then.
                            delLocalDB(imagepath);

                            //通知handler执行删除逻辑
                            Message msg = new Message();
                            msg.obj = onlyfilename;
                            msg.what = 3;
                            myFragment.getHandler().sendMessage(msg);
                        }
                    });
                    dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    dialog.show();
                }
            });


            // The button offers the opposite of the current state: unpublish when isopen is "1",
            // publish otherwise.
            final String openbtntxtcon=(((String) localDT.get("isopen")).equals("1")?"取消发表":"发表");
            initState=(Integer.parseInt((String) localDT.get("isopen")));
            openbtntxt.setText(openbtntxtcon);
            openbtntxt.setClickable(true);
            openbtntxt.setFocusable(true);
            // The new state comes from the stored record, not from this row's JSONObject. Both
            // labels are updated in place without rebuilding the list. A returned 0 sends what 2
            // and anything else sends what 1.
            openbtntxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        System.out.println("openstate is changing...");
                        int stateafterchange=changeLocalDBOpenState(imagepath);
                        System.out.println("stateafterchange: "+stateafterchange);
                        if(stateafterchange==0){
                            isopen.setText("未发表");
                            openbtntxt.setText("发表");
                            Message msg = new Message();
                            msg.obj =onlyfilename;
                            msg.what = 2;
                            myFragment.getHandler().sendMessage(msg);
                        }
                        else {
                            isopen.setText("已发表");
                            openbtntxt.setText("取消发表");
                            Message msg = new Message();
                            msg.obj =onlyfilename;
                            msg.what = 1;
                            myFragment.getHandler().sendMessage(msg);
                        }
                    }
                });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Removes every record whose first field equals path from the "###"-joined list and keeps the
     * others in order. A removed record after the first kept one still adds an empty segment, e.g.
     * deleting B from "A###B###C" yields "A######C". The list reader skips such segments because
     * they don't split into five fields.
     */
    public void delLocalDB(String path){
        SharedPreferences sp = getContext().getSharedPreferences("mydoutulist", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String myListDataStr = sp.getString("listdetail", "");
        System.out.println("del path: "+path);
        System.out.println("listdetail before del: "+myListDataStr);
        String newListDetail="";
        if(!"".equals(myListDataStr)){
            String[] initDT = myListDataStr.split("###");
            for (int i = 0; i < initDT.length; i++) {
                String[] oneDT = initDT[i].split(">>>");
                String onenew="";

                if(path.equals(oneDT[0])){
                    //删除
                }else{
                    onenew=initDT[i];
                }

                if("".equals(newListDetail)){
                    newListDetail=onenew;
                }else{
                    newListDetail=newListDetail+"###"+onenew;
                }

            }
        }
        System.out.println("listdetail after del: "+newListDetail);
        editor.putString("listdetail", newListDetail);
        editor.commit();
    }

    /**
     * Flips the fourth field of each record whose path matches, turning "1" into "0" and anything
     * else into "1". The record is rebuilt from fields 0 to 4 only. For example, path A in
     * "A>>>w>>>T>>>0>>>5" becomes "A>>>w>>>T>>>1>>>5" and the method returns 1. It returns the new
     * state of the last match, or 0 when nothing matches or the list is empty.
     */
    public int changeLocalDBOpenState(String path){
        int afterIsopen=0;
        SharedPreferences sp = getContext().getSharedPreferences("mydoutulist", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String myListDataStr = sp.getString("listdetail", "");
        System.out.println("listdetail before change: "+myListDataStr);
        String newListDetail="";
        if(!"".equals(myListDataStr)){
            String[] initDT = myListDataStr.split("###");
            for (int i = 0; i < initDT.length; i++) {
                String[] oneDT = initDT[i].split(">>>");
                String onenew="";
                if(path.equals(oneDT[0])){
                    //修改开放状态
                    System.out.println("isopen before: "+oneDT[3]);
                    String is_open;
                    if("1".equals(oneDT[3])){//由1改0
                        is_open="0";
                    }else{//由0改1
                        is_open="1";
                    }
                    System.out.println("isopen after: "+is_open);
                    afterIsopen=Integer.parseInt(is_open);

                    onenew=oneDT[0]+">>>"+oneDT[1]+">>>"+oneDT[2]+">>>"+is_open+">>>"+oneDT[4];
                }else{//非目标，则原样式
                    onenew=initDT[i];
                }

                if("".equals(newListDetail)){
                    newListDetail=onenew;
                }else{
                    newListDetail=newListDetail+"###"+onenew;
                }

            }
        }
        System.out.println("listdetail after change: "+newListDetail);
        editor.putString("listdetail", newListDetail);
        editor.commit();
        return afterIsopen;
    }

}
