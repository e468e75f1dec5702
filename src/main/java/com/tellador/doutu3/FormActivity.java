/*
 * Screen where the user fills the caption slots of one GIF template and generates the captioned
 * GIF. onCreate reads the template names from the Intent, shows a preview, finds the template's
 * slot count and raw slot list, and builds one hint-filled input per slot. The generate button
 * joins the inputs into newwords and calls createGif, which checks permissions, reads every frame
 * and delay of the template GIF through Glide and starts CreateGifThread. That thread reports back
 * through mainHandler with what 3 progress, what 1 with the saved path or what 2 with an error.
 * The open button then publishes the last generated GIF.
 */
package com.tellador.doutu3;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class FormActivity extends Activity {
    /**
     * Number of caption slots, taken from the matching GifInfo; it stays 0 when no template
     * matches egname.
     */
    int count = 0;
    /**
     * Drawable id of the template GIF, or 0 when no drawable has that name.
     */
    int rsid_model = 0;
    ArrayList<EditText> editTextList;
    ArrayList<String> defaultWordsList;
    private Button gen_button;
    private Button share_button;
    private Button open_button;
    ImageView imageView;
    ArrayList<Bitmap> bitmapList;
    ArrayList<Integer> delayList;
    String newwords = "";
    /**
     * Raw slot list of the chosen template, with entries shaped "start-end-text" and separated by
     * ">>>".
     */
    String myrawwords = "";
    String modelname = "";
    private Handler mainHandler;
    private static final int MY_PERMISSIONS_REQUEST_CALL_STOREANDINTERNET = 1;
    ProgressBar progressBar;
    TextView tiptext;
    /**
     * Path of the most recently generated GIF, set by the handler on what 1 and used by the open
     * button.
     */
    String newGifPath="";
    String gifname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        ActionBar actionBar=getActionBar();
        if(actionBar!=null){
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        LinearLayout dynamicview=findViewById(R.id.dynamicView);

        //获取egname的field string
        Intent intent = getIntent();
        String egname = intent.getStringExtra("egname");
        modelname = intent.getStringExtra("modelname");
        System.out.println("egname/modelname: "+egname+"/"+modelname);

        imageView = findViewById(R.id.image);
        try {
            Resources resources = this.getResources();
            // egname names the preview drawable, which is shown first, while modelname names the
            // GIF that is later decoded frame by frame.
            int resId = resources.getIdentifier(egname, "drawable", this.getPackageName());
            Glide.with(this).load(resId).into(imageView);

            // getIdentifier returns 0 when there is no drawable of that name, and createGif then
            // loads gifname instead; nothing sets it, so that load fails and takes the error path.
            rsid_model = resources.getIdentifier(modelname, "drawable", this.getPackageName());

        } catch (Exception e) {
            e.printStackTrace();
        }

        List<GifInfo> gifList = InitData.getGifInfoList();
        // Takes the first template whose egname matches; if none matches, count stays 0 and
        // myrawwords stays "", so no inputs are built and generating later ends in error 001.
        for (int i = 0; i < gifList.size(); i++) {
            GifInfo gifInfo = gifList.get(i);
            if(egname.equals(gifInfo.getEgname())){
                count = gifInfo.getNum();
                myrawwords = gifInfo.getMyrawwords();
                break;
            }
        }

        editTextList = new ArrayList<EditText>();
        defaultWordsList = new ArrayList<String>();
        try {
            String[] words_list = myrawwords.split(">>>");
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(10, 10, 10, 0);
            // count must not exceed the number of raw entries, and each entry needs a third "-"
            // field. Otherwise the catch adds an error label after any fields already built.
            for (int i = 0; i < count; i++) {
                TextView textView = new TextView(FormActivity.this);
                textView.setText("第"+(i+1)+"句");
                textView.setTextSize(14);
                textView.setTextColor(0xff222222);
                textView.setLayoutParams(layoutParams);
                dynamicview.addView(textView);

                EditText editText = new EditText(FormActivity.this);
                // The hint and default text are the third "-" field: "0-5-hi" gives "hi".
                editText.setHint(words_list[i].split("-")[2]);
                editText.setLayoutParams(layoutParams);
                dynamicview.addView(editText);
                editTextList.add(editText);
                defaultWordsList.add(words_list[i].split("-")[2]);
            }
        }catch (Exception e) {
            e.printStackTrace();
            TextView textView = new TextView(FormActivity.this);
            textView.setText("数据解析异常，请选择其他模板。");
            dynamicview.addView(textView);
        }

        gen_button = findViewById(R.id.button_gen);
        share_button = findViewById(R.id.button_sharepic);
        open_button = findViewById(R.id.button_open);
        gen_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled until the handler gets what 1 or what 2.
                gen_button.setEnabled(false);
                share_button.setVisibility(View.GONE);
                open_button.setVisibility(View.GONE);
                System.out.println("Generate Gif starting...");
                //先拼接newwords
                newwords = "";
                for (int i = 0; i < count; i++) {
                    // An empty input falls back to its default text: inputs "A" and "" with
                    // defaults "hi" and "yo" give "A>>>yo>>>" before trimming.
                    String curword = editTextList.get(i).getText().toString();
                    if("".equals(curword)){
                        curword = defaultWordsList.get(i);  //空则默认用原词代替
                    }
                    newwords += (curword + ">>>");
                }
                // Drops the trailing ">>>". With no slots newwords stays "".
                newwords = newwords.substring(0,Math.max(0,newwords.length()-3));
                System.out.println("Words: "+newwords);

                // The wait animation replaces the preview until the handler loads the finished
                // GIF.
                Glide.with(getBaseContext()).load(R.drawable.wait).into(imageView);

                createGif();
            }
        });

        share_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(), "微信分享功能，正在开放中，请至相册中分享！", Toast.LENGTH_SHORT).show();
            }
        });

        open_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //server change local_ifOpen
                ToolUtil.changeLocalDBOpenState(getApplicationContext(),newGifPath,"1");

                //send to server ifOpen change 
                String url = ConfigPara.serverDomain + "doutu/OpenSt";
                // The last path segment, for example "abc.gif" from ".../WXDouTu/abc.gif", matches
                // the newgifname sent when the GIF was generated.
                String gifname = newGifPath.substring(newGifPath.lastIndexOf("/")+1,newGifPath.length());
                new SendToOpenThread(getApplicationContext(),url,gifname).start();

                Toast.makeText(getApplicationContext(), "已发表，将在首页推荐。", Toast.LENGTH_LONG).show();
            }
        });

        //handler code
        progressBar = findViewById(R.id.progressbar);
        tiptext = findViewById(R.id.tiptext);
        // A Handler built with no arguments runs handleMessage on the thread that created it, here
        // the UI thread, so the worker threads can update views through it.
        mainHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 接收消息并且去更新UI线程上的控件内容
                switch (msg.what) {
                    case 1:
                        tiptext.setText("动图已完成。");
                        progressBar.setProgress(100);
                        // This path is read by the open button, which is made visible in this same
                        // case.
                        newGifPath = msg.obj.toString();
                        Glide.with(getBaseContext()).load(msg.obj.toString()).into(imageView);
                        Toast.makeText(getBaseContext(), "动图已生成，快去分享吧~", Toast.LENGTH_LONG).show();
                        System.out.println("mainHandler receive: 1 "+msg.obj.toString());
                        gen_button.setEnabled(true);
                        open_button.setVisibility(View.VISIBLE);
                        break;
                    // On an error only the generate button is re-enabled; the progress bar and
                    // text keep their last state.
                    case 2:
                        System.out.println("ERROR: "+msg.obj.toString());
                        gen_button.setEnabled(true);
                        break;
                    case 3:
                        tiptext.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.VISIBLE);
                        tiptext.setText("正在玩命生成动图……");
                        // For what 3, obj holds an Integer from 0 to 99, parsed here through its
                        // string form.
                        progressBar.setProgress(Integer.parseInt(msg.obj.toString()));
                        break;
                    default:
                        break;
                }

            }
        };
    }


    /**
     * Without both permissions it only sends the request, and onRequestPermissionsResult calls it
     * again when both are granted. With them, it creates fresh lists, loads the template through
     * Glide and fills the lists frame by frame before starting CreateGifThread. Glide delivers the
     * result to onResourceReady or onLoadFailed.
     */
    public void createGif(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.INTERNET},
                    MY_PERMISSIONS_REQUEST_CALL_STOREANDINTERNET);
        }else {
            // Permission has already been granted
            bitmapList = new ArrayList<Bitmap>();
            delayList = new ArrayList<Integer>();

            Glide.with(this)
                .load(rsid_model != 0 ? rsid_model:gifname)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                .into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull final Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        // A template that is not an animated GIF fails this cast; the catch below
                        // reports it as what 2.
                        GifDrawable d = (GifDrawable) resource;
                        try {
                            // 通过反射取出Glide内部的GifDecoder以逐帧读取
                            Field fFrameLoader = Class.forName("com.bumptech.glide.load.resource.gif.GifDrawable$GifState").getDeclaredField("frameLoader");
                            fFrameLoader.setAccessible(true);
                            Object frameLoader = fFrameLoader.get(d.getConstantState());
                            Field fDecoder = Class.forName("com.bumptech.glide.load.resource.gif.GifFrameLoader").getDeclaredField("gifDecoder");
                            fDecoder.setAccessible(true);
                            GifDecoder gifDecoder = (GifDecoder) fDecoder.get(frameLoader);

                            for (int i = 0; i < d.getFrameCount(); i++) {

                                // The delay is read by index i, while the bitmap comes from the
                                // decoder's current position, which advance moves on by one frame.
                                int delay = gifDecoder.getDelay(i);
                                Bitmap b = gifDecoder.getNextFrame();
                                gifDecoder.advance();

                                delayList.add(delay); //每帧延迟
                                bitmapList.add(b);
                            }
                            System.out.println("Framecount/listsize: " + d.getFrameCount() + "/" + bitmapList.size());

                            // The application context is passed so the thread does not hold this
                            // activity. The model name gets ".gif" added before it is sent to the
                            // server.
                            new CreateGifThread(getApplication(),mainHandler, bitmapList, delayList,newwords,myrawwords,modelname+".gif").start();

                        } catch (Exception e) {
                            e.printStackTrace();
                            mainHandler.obtainMessage(2, e.toString()).sendToTarget();
                        }
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        mainHandler.obtainMessage(2, "ERROR: model gif not loaded").sendToTarget();
                    }
                });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        System.out.println("permission args: "+permissions.length+"/"+grantResults.length+permissions+"/"+grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CALL_STOREANDINTERNET: {
                // Both results must be granted; a request that returns fewer than two results
                // counts as denied.
                if (grantResults.length >= 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    createGif();

                } else {
                    Toast.makeText(this, "Permission Denied", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen, and every item returns true as handled.
        if(item.getItemId()==android.R.id.home){
            this.finish();
        }
        return true;
    }
}
