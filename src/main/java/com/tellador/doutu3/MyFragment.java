/*
 * Shows the user's name and the locally saved records, and makes the server calls that
 * LocalPicAdapter's row buttons request. On view creation it makes sure a first-run identity
 * exists, reads the name from the "login" preferences and builds the list from the "mydoutulist"
 * preferences. It also creates the handler that the adapter reaches through getHandler(). The list
 * is rebuilt on pull to refresh, in onResume and after a delete message, each time with a new
 * adapter.
 */
package com.tellador.doutu3;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyFragment extends Fragment {
    TextView nicknametxt;
    TextView wxlogintxt;

    ListView listView;
    private Handler mainHandler;
    /**
     * Root view, kept for getView() and for rebuilding the list from onResume and the refresh
     * callback.
     */
    View view=null;

    /**
     * Returns the stored root view, which is null until onCreateView runs.
     */
    @Override
    public View getView() {
        return view;
    }

    /**
     * Null until onCreateView creates the handler. The adapter calls it only from click listeners,
     * which run after onCreateView has returned.
     */
    public Handler getHandler() {
        return mainHandler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_my, container, false);
        RefreshLayout refreshLayout = view.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                 // Asks the indicator to finish after 2000 ms, while the list reload below happens
                 // right away.
                 refreshlayout.finishRefresh(2000);
                System.out.println("reflesh.........");
                getLocalData2ListView(view);

             }
        });
        refreshLayout.setPrimaryColors(Color.parseColor("#FFD01A"));

        // Must run before the name is read so that a first launch shows the generated name instead
        // of the fallback.
        initLogin();
        nicknametxt = view.findViewById(R.id.nicknametxt);
        wxlogintxt = view.findViewById(R.id.wxlogintxt);
        //获取登录情况
        SharedPreferences sp = getContext().getSharedPreferences("login",Context.MODE_PRIVATE);
        String username=sp.getString("username","未登录^_^");//用户名
        nicknametxt.setText(username);
        //登录情况
        if("default".equals(sp.getString("logintype",""))){
            wxlogintxt.setVisibility(View.GONE);
        }else{//微信登录
            wxlogintxt.setVisibility(View.GONE);
        }


        getLocalData2ListView(view);

        // Created on the main thread, so row messages and the Toasts they trigger run there, while
        // the network calls go to their own threads.
        mainHandler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                switch (msg.what){
                    case 1://open,通知服务器发表
                        Toast.makeText(getContext(), "已发表，将在首页推荐。",Toast.LENGTH_LONG).show();

                        // Each server case takes the file name from msg.obj and hands it with a
                        // path under ConfigPara.serverDomain to a thread, which posts it along
                        // with the stored user id.
                        String opensturl=ConfigPara.serverDomain+"doutu/OpenSt";
                        String onlyfileName=(String) msg.obj;
                        SendToOpenThread opensender=new SendToOpenThread(getContext(),opensturl,onlyfileName);
                        opensender.start();

                        break;
                    case 2://cancle open
                        String canopensturl=ConfigPara.serverDomain+"doutu/CancleOpenSt";
                        String canopenfileName=(String) msg.obj;
                        SendToOpenThread canopensender=new SendToOpenThread(getContext(),canopensturl,canopenfileName);
                        canopensender.start();
                        break;
                    case 3://del
                        System.out.println("get del btn tapped.");
                        String delsturl=ConfigPara.serverDomain+"doutu/delGifSt";
                        String delfileName=(String) msg.obj;

                        //通知服务器删除动图
                        SendToDelThread delsender=new SendToDelThread(getContext(),delsturl,delfileName);
                        delsender.start();

                        // Calls onResume directly to rebuild the list from preferences, which
                        // LocalPicAdapter has already updated before sending this message.
                        onResume();//更新列表
                        Toast.makeText(getContext(), "已删除！",Toast.LENGTH_SHORT).show();
                        break;
                    case 4://share,微信分享,开发中
                        Toast.makeText(getContext(), "微信分享功能，正在开放中，请至相册中分享！",Toast.LENGTH_SHORT).show();

                        break;
                }
            }

        };

        return view;
    }

    /**
     * Splits the stored string on "###" into records, each with five ">>>"-separated fields: path,
     * words, time, isopen and likes. These become JSONObjects keyed as LocalPicAdapter reads them.
     * Segments with any other field count, including empty ones, are skipped, e.g.
     * "A>>>w>>>T>>>1>>>5######B>>>x>>>T>>>0>>>2" yields two rows.
     */
    public void getLocalData2ListView(View view){
        SharedPreferences sp = getContext().getSharedPreferences("mydoutulist", Context.MODE_PRIVATE);
        String myListDataStr=sp.getString("listdetail","");
        System.out.println("Listdetail: "+myListDataStr);

        // An empty string shows the placeholder and empties the list; records hide the placeholder.
        if("".equals(myListDataStr)){
            view.findViewById(R.id.norecordtxt).setVisibility(View.VISIBLE);
            ((ListView) view.findViewById(R.id.list_view)).setAdapter(null);
        }
        else {
            view.findViewById(R.id.norecordtxt).setVisibility(View.GONE);
            List<JSONObject> localDTList=new ArrayList<JSONObject>();
            String[] initDT = myListDataStr.split("###");
            try {
                for (int i = 0; i < initDT.length; i++) {
                    String[] oneDT = initDT[i].split(">>>");
                    if(oneDT.length!=5){
                        continue;
                    }
                    JSONObject myDoutuDT=new JSONObject();
                    myDoutuDT.put("path",oneDT[0]);
                    myDoutuDT.put("newwords",oneDT[1]);
                    myDoutuDT.put("nowtime",oneDT[2]);
                    myDoutuDT.put("isopen",oneDT[3]);
                    myDoutuDT.put("zannum",oneDT[4]);
                    localDTList.add(myDoutuDT);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // The adapter is bound to this fragment so that its clicks reach mainHandler.
            LocalPicAdapter adapter=new LocalPicAdapter(this,getContext(),R.layout.listitem_localrecord,localDTList);
            listView = view.findViewById(R.id.list_view);
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("onresume..........");
        // Uses the stored view, which onCreateView sets before onResume can run.
        getLocalData2ListView(view);//更新列表
    }

    //app重新运行时，对登录情况进行判断
    public void initLogin(){
        SharedPreferences sp = getContext().getSharedPreferences("login",Context.MODE_PRIVATE);
        String isfirst=sp.getString("isfirst","y");//安装后第一次启动
        System.out.println("isfirst: "+isfirst);
        String userid="";//用户id
        String username="";
        if("y".equals(isfirst)){//第一次运行
            String randchar= ToolUtil.getRand(10);//随机字符串
            userid="default"+randchar;
            username="USER"+randchar;//用户名

            SharedPreferences.Editor editor= sp.edit(); //用于放入数据的对象
            editor.putString("isfirst","n");//赋值
            editor.putString("logintype","default");
            editor.putString("userid",userid);//赋值
            editor.putString("username",username);//赋值
            editor.putString("headimgurl",ConfigPara.serverDomain+"dtimg/nouser.jpg");
            editor.commit();//保存
            System.out.println("userid/username: "+userid+"/"+username);
        }
        //读取sharedPreferences中的数据
        String username1=sp.getString("username","未登录...");
        System.out.println("username: "+username1);

    }

}
