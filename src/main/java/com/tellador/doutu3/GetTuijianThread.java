/*
 * Runs a single form POST to the recommendation endpoint off the main thread, and its result
 * reaches the UI only through the handler.
 */
package com.tellador.doutu3;

import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Fetches one page of recommended entries and sends the JSON text to the handler as what 1, with
 * the page number as arg1.
 */
public class GetTuijianThread extends Thread {
    /**
     * Built from the base URL in ConfigPara when the thread object is created.
     */
    String url = ConfigPara.serverDomain + "doutu/GetTuijianSt";
    int pagenum = 0;
    int pagesize = 0;
    private Handler mainHandler ;

    public GetTuijianThread(Handler handler, int pagenum, int pagesize) {
        this.mainHandler = handler;
        this.pagenum = pagenum;
        this.pagesize = pagesize;
    }

    @Override
    public void run() {
        String json_result = "{}";
        try {
            System.out.println("send to server....");
            Connection connection = Jsoup.connect(url).ignoreContentType(true).userAgent("Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/71.0.3578.98 Mobile Safari/537.36").timeout(5000);
            // Both paging values go as form fields; pagenum is also echoed in arg1 so the receiver
            // knows which page arrived.
            connection.data("pagenum", String.valueOf(pagenum));
            connection.data("pagesize", String.valueOf(pagesize));

            Document document = connection.post();
            // The body text must parse as a JSON object; an HTML page, a non-object or a timeout
            // throws, which is only printed, so the handler gets no message for that page.
            json_result = new JSONObject(document.body().text()).toString();
            System.out.println("get json result: " + json_result);

            Message message = new Message();
            message.obj = json_result;
            message.what = 1;
            message.arg1 = pagenum;
            mainHandler.sendMessage(message);

            System.out.println("Finished. send to server....");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
