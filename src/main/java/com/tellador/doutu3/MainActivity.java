/*
 * Hosts three tab fragments in one container and switches between them from a bottom navigation
 * bar. Indexes 0, 1 and 2 of fragments map to the home, model and my tabs, and lastfragment
 * records which one is shown. The home fragment is placed at startup; the others are added on
 * their first selection and afterwards only hidden or shown, so each keeps its view once created.
 */
package com.tellador.doutu3;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class MainActivity extends AppCompatActivity {

    private HomeFragment homeFragment;
    private ModelFragment modelFragment;
    private MyFragment myFragment;

    private Fragment[] fragments;
    private int lastfragment=0;//用于记录上个选择的Fragment

    private Handler mhandler;

    BottomNavigationView navigation;//底部导航条布局

    /**
     * Selecting the tab that is already shown returns true without a transaction. An unknown item
     * returns false, so the bar doesn't mark it selected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    if(lastfragment!=0){
                        switchFragment(lastfragment,0);
                        lastfragment=0;
                    }
                    return true;
                case R.id.navigation_model:
                    if(lastfragment!=1){
                        switchFragment(lastfragment,1);
                        lastfragment=1;
                    }
                    return true;
                case R.id.navigation_my:
                    if(lastfragment!=2){
                        switchFragment(lastfragment,2);
                        lastfragment=2;
                    }
                    return true;
            }
            return false;
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        initFragment();

        // Only prints the message code; the adapter's messages go to MyFragment's own handler
        // instead.
        mhandler= new Handler(){
            @Override
            public void handleMessage(Message msg) {
                System.out.println(msg.what);
            }
        };

    }

    private void initFragment(){
        homeFragment = new HomeFragment();
        modelFragment = new ModelFragment();
        myFragment = new MyFragment();

        fragments=new Fragment[]{homeFragment, modelFragment, myFragment};
        lastfragment=0;
        // replace clears anything already in the container before the home fragment is shown.
        getSupportFragmentManager().beginTransaction().replace(R.id.mainview,homeFragment).show(homeFragment).commit();

        //底部导航栏的事件绑定
        navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
    }

    //切换Fragment
    private void switchFragment(int lastfragment, int index){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();    //获取Fragment管理者
        transaction.hide(fragments[lastfragment]);       //隐藏上一个Fragment
        if(!fragments[index].isAdded()){             //判断目标Fragment是否已添加
            transaction.add(R.id.mainview,fragments[index]);   //未添加则先添加
        }
        transaction.show(fragments[index]).commitAllowingStateLoss();

    }

}
