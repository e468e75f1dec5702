/*
 * Shows a paged list of recommended pictures and, on first run, sets up a default local account
 * and asks for privacy consent. onCreateView checks the stored consent flag, creates the default
 * login, builds a Handler, attaches a footer row and adapter to the list, and starts a request for
 * page 0. Page replies arrive on that handler as what 1 messages and are appended through the
 * adapter, while what 2 messages carry a picture URL and open a preview screen. Stopping a scroll
 * on the footer row triggers a delayed request for the next page, with pagenum as the shared page
 * counter.
 */
package com.tellador.doutu3;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
    /**
     * Index of the last visible row, footer included, as set by the latest onScroll; read when
     * scrolling stops and when restoring the position after a reply.
     */
    private int visibleLastIndexOuter = 0;
    /**
     * Backing list handed to the adapter at creation; rows are added through the adapter.
     */
    List<JSONObject> tuijianlist = new ArrayList<>();
    TuijianPicAdapter tuijianPicAdapter;
    ListView listView;
    /**
     * Only used to delay each page request by two seconds before its thread is started.
     */
    Handler handler = new Handler();
    TextView loadmoretxt;
    View loadMoreView;
    TextView tuijiantxt;
    private int visibleItemCountOuter;
    private ImageView imageView;
    /**
     * Number of the next page to ask for: starts at 0 and grows by one only when a reply for the
     * current page holds at least one picture, so after an empty reply the next scroll asks for
     * the same page again.
     */
    int pagenum = 0;
    /**
     * Null until onCreateView runs; it is created there, so handleMessage runs on that thread and
     * can update the views.
     */
    Handler mainhandler = null;

    /**
     * Gives code holding this fragment the reply handler; returns null before onCreateView.
     */
    public Handler getHandler() {
        return mainhandler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The consent dialog does not block, so the login setup and the first page request below
        // run before the user answers.
        if (!isAgreePrivacy()) {
            startDialog();
        }
        initLogin();
        mainhandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        System.out.println("Home gettuijian json: " + msg.obj.toString());
                        // A reply for a page that is already in the list (asked for again before
                        // its first reply came) is dropped.
                        if (msg.arg1 != pagenum) {
                            break;
                        }
                        try {
                            // A parse failure or a missing piclist jumps to the catch, leaving
                            // pagenum and the list as they were.
                            JSONObject jsonmsg = new JSONObject(msg.obj.toString());

                            JSONArray jsonArray = jsonmsg.getJSONArray("piclist");
                            if (jsonArray.length() > 0) {
                                pagenum++;
                            }
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject curjo = (JSONObject) (jsonArray.get(i));
                                tuijianPicAdapter.addItem(curjo);
                            }
                            tuijianPicAdapter.notifyDataSetChanged();
                            // Selects the row that was first visible as of the latest onScroll:
                            // with last visible index 20 and 5 visible rows it selects 16, so the
                            // list does not jump after notifyDataSetChanged.
                            listView.setSelection(visibleLastIndexOuter - visibleItemCountOuter + 1);
                            // Set after every handled reply, whether or not rows were added.
                            loadmoretxt.setText("到底了。");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                    case 2:
                        System.out.println("get picurl: " + msg.obj.toString());
                        // The URL from the message is passed to the preview screen under the key
                        // picurl.
                        Intent preViewIntent = new Intent(getContext(), PreViewActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("picurl", msg.obj.toString());
                        preViewIntent.putExtras(bundle);
                        startActivity(preViewIntent);
                        break;
                }

            }
        };
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // Inflated without a parent because the ListView adds it as a footer row placed after all
        // adapter rows.
        loadMoreView = getLayoutInflater().inflate(R.layout.load_more, null);
        loadmoretxt = loadMoreView.findViewById(R.id.loadmoretxt);
        tuijiantxt = view.findViewById(R.id.tuijiantxt);
        listView = view.findViewById(R.id.list_view);
        // Added before setAdapter, which older ListView versions require for footer views.
        listView.addFooterView(loadMoreView);
        tuijianPicAdapter = new TuijianPicAdapter(this, getContext(), R.layout.listitem_tuijian, tuijianlist);
        listView.setAdapter(tuijianPicAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                System.out.println("onScrollStateChanged.............");
                int itemsLastIndex = tuijianPicAdapter.getCount() - 1;    //数据集最后一项的索引
                // The footer's position is the data count: with 20 pictures the data rows are 0 to
                // 19 and the footer is 20.
                int lastIndex = itemsLastIndex + 1;             //加上底部的loadMoreView项
                // A load starts only when scrolling stops with the footer as the last visible row.
                if (scrollState == SCROLL_STATE_IDLE && visibleLastIndexOuter == lastIndex) {
                    Log.i("LOADMORE", "loading...");
                    loadmoretxt.setText("正在加载……");
                    // The thread reads pagenum only when the delay ends, so a reply handled in the
                    // meantime makes it ask for the following page.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new GetTuijianThread(mainhandler, pagenum, ConfigPara.pagesize).start();
                        }
                    }, 2000);
                }
            }


            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                visibleItemCountOuter = visibleItemCount;
                // With firstVisibleItem 16 and 5 visible rows the last visible index is 20.
                visibleLastIndexOuter = firstVisibleItem + visibleItemCount - 1;
                System.out.println("onScroll, index/count:............." + visibleLastIndexOuter + "/" + visibleItemCountOuter);
            }
        });

        // First request, for page 0; its reply fills the list through case 1.
        new GetTuijianThread(mainhandler, pagenum, ConfigPara.pagesize).start();

        return view;
    }

    private void loadData() {
        // Builds 10 local test rows numbered from the current count: with 20 rows it adds entries
        // 20 to 29, each with its own head image URL and name.
        int start = tuijianPicAdapter.getCount();
        for (int i = start; i < start + 10; i++) {
            try {
                JSONObject curjo = new JSONObject();
                curjo.put("webpic", "http://images.example/dtimg/userupload/egliangfeifan.gif");
                curjo.put("headimg", "http://images.example/dtimg/wxhead/head" + i + ".jpg");
                curjo.put("nicknametxt", "Test" + i);
                curjo.put("zannum", "888");
                tuijianPicAdapter.addItem(curjo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * 初始化账号登录信息
     * 初始新建用户：username=USER+随机编号，userid=default+随机编号
     */
    public void initLogin() {
        SharedPreferences loginSp = getContext().getSharedPreferences("login", getContext().MODE_PRIVATE);
        String isfirst = loginSp.getString("isfirst", "y");
        System.out.println("isfirst: " + isfirst);
        // A missing key defaults to y, so a fresh install takes this branch once; writing n below
        // keeps later calls from making a new identity.
        if ("y".equals(isfirst)) {
            // One suffix is shared by the id and the name so the two stay paired.
            String rdm = ToolUtil.getRand(10);
            String DEFAULT_USER_ID = "default" + rdm;
            String DEFAULT_USER_NA = "USER" + rdm;
            SharedPreferences.Editor loginEditor = loginSp.edit();
            loginEditor.putString("isfirst", "n");
            loginEditor.putString("logintype", "default");
            loginEditor.putString("userid", DEFAULT_USER_ID);
            loginEditor.putString("username", DEFAULT_USER_NA);
            loginEditor.putString("headimgurl", ConfigPara.serverDomain + "dtimg/nouser.jpg");
            // commit writes synchronously, so the new username is stored before it is read back
            // below.
            loginEditor.commit();
            System.out.println("userid/username: " + DEFAULT_USER_ID + "/" + DEFAULT_USER_NA);
        }
        // The fallback text appears only if no username was ever stored.
        String username = loginSp.getString("username", "未登录...");
        System.out.println("username: " + username);

    }

    /**
     * 判断是否同意了隐私协议
     */
    private boolean isAgreePrivacy() {
        SharedPreferences agreeSp = getContext().getSharedPreferences("agree", getContext().MODE_PRIVATE);
        // Anything but an exact y, including a missing key, counts as not agreed.
        String isagress = agreeSp.getString("isagress", "n");
        if ("y".equals(isagress)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 同意了隐私协议记录到本地数据库
     */
    private void putAgree2LocalDB() {
        SharedPreferences agreeSp = getContext().getSharedPreferences("agree", getContext().MODE_PRIVATE);
        SharedPreferences.Editor agreeEditor = agreeSp.edit();
        agreeEditor.putString("isagress", "y");
        // Synchronous write, so the flag is stored before the dialog closes and the next
        // onCreateView skips the dialog.
        agreeEditor.commit();
    }

    private void startDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
        dialog.show();
        // With cancelling disabled, the back key and outside taps do nothing, leaving the two
        // buttons as the only way out.
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            // 关联布局
            window.setContentView(R.layout.dialog_intimate);
            // 设置显示位置
            window.setGravity(Gravity.CENTER);
            // 设置文字
            TextView tv_content = window.findViewById(R.id.tv_content);
            TextView tv_cancel = window.findViewById(R.id.tv_cancel);
            TextView tv_agree = window.findViewById(R.id.tv_agree);
            tv_content.setText("    “我的抖图”APP尊重并保护所有使用服务用户的个人隐私权。为了给您提供更准确、更有个性化的服务，本软件会按照本隐私权政策的规定使用和披露您的个人信息。但本软件将以高度的勤勉、审慎义务对待这些信息。除本隐私权政策另有规定外，在未征得您事先许可的情况下，本软件不会将这些信息对外披露或向第三方提供。本软件会不时更新本隐私权政策。您在同意本软件服务使用协议之时，即视为您已经同意本隐私权政策全部内容。本隐私权政策属于本软件服务使用协议不可分割的一部分。" +
                    "\n1.适用范围" +
                    "\na)在您使用本软件网络服务，本软件自动接收并记录的您的图片生成信息，包括但不限于访问日期和时间、图片等数据；" +
                    "\n2.信息的使用" +
                    "\na)在获得您的数据之后，本软件会将其上传至服务器，以便为您提供更优质的服务。" +
                    "\n3.信息披露" +
                    "\na)本软件不会将您的信息披露给不受信任的第三方。" +
                    "\nb)根据法律的有关规定，行政或司法机构的要求，向行政、司法机构披露；" +
                    "\nc)如您出现违反中国有关法律、法规或者相关规则的情况，需要向第三方披露；" +
                    "\n4.信息存储和交换" +
                    "\n本软件收集的有关您的信息和资料将保存在本软件及（或）其关联公司的服务器上，这些信息和资料可能传送至您所在国家、地区，进行访问、存储和展示。" +
                    "\n5.信息安全" +
                    "\na)在使用本软件进行操作时，您不可避免的要向对方披露自己的个人信息，如联络方式或者邮政地址。请您妥善保护自己的个人信息，仅在必要的情形下向他人提供。如您发现自己的个人信息泄密，请您立即联络本软件客服，以便本软件采取相应措施。" +
                    "\n联系我们：support@mail.example" +
                    "\n如您对以上协议有任何疑问，可与我们联系。" +
                    "\n开发者：王明" +
                    "\n您点击“同意”的行为即表示您已阅读完毕并同意以上协议的全部内容。" +
                    "\n如您同意以上协议内容，请点击“同意”，开始使用我们的产品和服务!");
            // 设置点击事件
            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println("cancel....");
                    // Declining ends the whole process, not just this screen.
                    System.exit(0);
                }
            });
            tv_agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    System.out.println("agree....");
                    putAgree2LocalDB();
                    // Agreeing only closes the dialog, since the list was already set up behind
                    // it.
                    dialog.cancel();
                }
            });
        }
    }
}
