/*
 * Displays the image named by the picurl intent extra, with an up button in the action bar that
 * closes the screen.
 */
package com.tellador.doutu3;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class PreViewActivity extends AppCompatActivity {
    ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_view);

        //显示返回键
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imageView=findViewById(R.id.image);
        Intent intent = getIntent();
        String picurl=intent.getStringExtra("picurl");

        // The wait drawable shows until the load finishes. DiskCacheStrategy.ALL caches both the
        // fetched data and the transformed result on disk.
        RequestOptions options = new RequestOptions()
                .placeholder(R.drawable.wait)//loading时就显示默认资源
                .diskCacheStrategy(DiskCacheStrategy.ALL);//缓存原图及处理后的图片
        Glide.with(this)
                .load(picurl)
                .apply(options)
                .into(imageView);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            default:
        }
        return true;
    }
}
