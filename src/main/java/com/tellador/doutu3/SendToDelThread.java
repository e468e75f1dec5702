/*
 * Tells the server to delete one file by posting its name as newgifpath and the stored user id as
 * openid to the given url. It runs as a Thread because Android rejects network calls on the main
 * thread. The response is ignored, and any error, including the 5000 ms timeout, is only printed.
 */
package com.tellador.doutu3;

import android.content.Context;
import android.content.SharedPreferences;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class SendToDelThread extends Thread {
    String url = "";
    String onlyfilename = "";
    Context context;

    public SendToDelThread(Context context, String url, String onlyfilename){
        this.context=context;
        this.url = url;
        this.onlyfilename=onlyfilename;
    }

    public void run(){
        try {
            System.out.println("send to server....");

            Connection conn = Jsoup.connect(this.url).ignoreContentType(true)
                    .userAgent("Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/71.0.3578.98 Mobile Safari/537.36") .timeout(5000);
            conn.data("newgifpath", onlyfilename);//新的动图的名字
            SharedPreferences sp = context.getSharedPreferences("login", Context.MODE_PRIVATE);
            // Falls back to "default" when MyFragment.initLogin has not stored an id yet.
            String userid = sp.getString("userid","default");//用户id
            conn.data("openid", userid);//用户id
            conn.post();
            System.out.println("Finished. send to server....");
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
