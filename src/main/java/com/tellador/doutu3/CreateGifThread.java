/*
 * Builds a captioned GIF off the main thread and reports to the UI handler with what 3 for
 * progress, then what 1 with the saved path or what 2 with an error string. run calls encodeGif,
 * which maps each caption to its frame indices and draws captions onto those frames. It then
 * encodes every frame into memory, writes the file to external storage and asks the media scanner
 * to index it. After a success, run records the file in a local shared-preferences list and posts
 * the generation details to the server. The field path is set by encodeGif and read afterwards by
 * run, so encodeGif must run first.
 */
package com.tellador.doutu3;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.tellador.doutu3.gifencoder.GifEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class CreateGifThread extends Thread {
    /**
     * Maps a frame index to its caption; rebuilt from scratch on each encodeGif call.
     */
    HashMap<Integer,String> newtagmap;
    private Handler mainHandler ;
    ArrayList<Bitmap> bitmapList;
    ArrayList<Integer> delayList;
    private String newwords = "";
    private String myrawwords = "";
    private Context context;
    /**
     * Full file path of the saved GIF, set by encodeGif and read by run for the local record.
     */
    String path="";
    String modelname = "";

    public CreateGifThread(Context context, Handler handler, ArrayList<Bitmap> bitmapList, ArrayList<Integer> delayList, String newwords, String myrawwords, String modelname) {
        this.context = context;
        this.mainHandler = handler;
        this.bitmapList = bitmapList;
        this.delayList = delayList;
        this.newwords = newwords;
        this.myrawwords = myrawwords;
        this.modelname = modelname;
    }

    @Override
    public void run() {
        // This random name is used both for the file name and for the newgifname sent to the
        // server, so the two match.
        String gifname = ToolUtil.getRand();
        String gifpath = encodeGif(gifname);
        // Every failure result from encodeGif begins with "ERROR"; anything else is the saved file
        // path.
        if(gifpath.startsWith("ERROR")){
            Message message = new Message();
            message.obj = gifpath;
            message.what = 2;
            mainHandler.sendMessage(message);
        }else{
            Message message = new Message();
            message.obj = gifpath;
            message.what = 1;
            // The success message goes out before the local record and the server post, so the UI
            // updates even if the post later fails.
            mainHandler.sendMessage(message);

            // Timestamp of fourteen digits, year down to second, stored as the entry's creation
            // time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            Date curdate = new Date();
            
            // Stored with ifOpen "0" and category "0"; FormActivity's open button later changes
            // the open state for this path.
            write2LocalStorage(path,newwords,sdf.format(curdate),"0","0");

            //send to server
            String url = ConfigPara.serverDomain + "doutu/GenGifSt";
            try {
                System.out.println("send to server....");
                Connection connection = Jsoup.connect(url).ignoreContentType(true).userAgent("Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/71.0.3578.98 Mobile Safari/537.36").timeout(5000);
                connection.data("gifmodelname", modelname);
                connection.data("newwords", newwords);

                // Reads the login preferences, falling back to "default" or a placeholder image
                // URL when nothing is stored.
                SharedPreferences sp = context.getSharedPreferences("login", Context.MODE_PRIVATE);
                String openid = sp.getString("userid", "default");
                String username = sp.getString("username", "default");
                String headimgurl = sp.getString("headimgurl", ConfigPara.serverDomain+"dtimg/nouser.jpg");

                connection.data("openid", openid);
                connection.data("nickname", username);
                connection.data("headimgurl", headimgurl);
                // Same name as the file written by encodeGif, so the server can refer to this GIF
                // by its file name.
                connection.data("newgifname", gifname + ".gif");

                // The response is ignored; a timeout after 5000 ms or any other failure is only
                // printed.
                connection.post();
                System.out.println("Finished. send to server....");


            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * newwords and myrawwords are ">>>"-separated lists that must have the same count. Each raw
     * entry begins with an inclusive "start-end" frame range. For example, raw "0-5-hi>>>6-9-yo"
     * with new "A>>>B" puts A on frames 0–5 and B on frames 6–9. An empty myrawwords (a template
     * with no slots) gives the 001 error. A range that is not numeric makes parseInt throw
     * NumberFormatException.
     */
    public String encodeGif(String realname) {
        System.out.println("newwords/myrawwords:"+newwords+"/"+myrawwords);

        newtagmap = new HashMap<Integer,String>();
        String[] newwords_list = newwords.split(">>>");
        String[] rawwords_list = myrawwords.split(">>>");
        // The emptiness check is needed because "".split(">>>") returns one empty element, so an
        // empty template and an empty newwords would pass the count test and parseInt("") would
        // throw.
        if (newwords_list.length == rawwords_list.length && !"".equals(myrawwords)){
            for (int i = 0; i < rawwords_list.length; i++) {
                String rawword = rawwords_list[i];
                int curgifstart = Integer.parseInt(rawword.split("-")[0]);
                int curgifend = Integer.parseInt(rawword.split("-")[1]);
                // Overlapping ranges let a later entry overwrite earlier frames, and indices past
                // the last frame are never read by the encoding loop.
                for (int j = curgifstart; j <= curgifend; j++) {
                    newtagmap.put(j, newwords_list[i]);
                }
            }
        }else{
            return "ERROR: 001 数据格式解析错误";
        }

        //gif encoder
        ByteArrayOutputStream resultbos = new ByteArrayOutputStream();
        GifEncoder enc = new GifEncoder();
        enc.start(resultbos);
        enc.setRepeat(0);
        System.out.println("listsize: " + bitmapList.size());

        int total = bitmapList.size();
        for (int i = 0; i < total; i++) {
            // delayList must hold at least as many entries as bitmapList, and each frame's delay
            // is set before that frame is added.
            enc.setDelay(delayList.get(i));
            if(newtagmap.containsKey(i)){
                enc.addFrame(addText2Bitmap(bitmapList.get(i),newtagmap.get(i)));
            }else{
                enc.addFrame(bitmapList.get(i));
            }



            //handle progress
            int progress = i*100 / total;
            // progress is i*100/total, so with 4 frames it reports 0, 25, 50 and 75; the 100 is
            // set by the handler on what 1, and with 0 frames the loop never divides.
            Message message = new Message();
            message.obj = progress;
            message.what = 3;
            mainHandler.sendMessage(message);
        }
        // finish completes the GIF data in resultbos before it is written to the file.
        enc.finish();

        //保存到存储
        String status = Environment.getExternalStorageState();
        // Without mounted external storage, nothing is written and error 002 is returned.
        if(!status.equals(Environment.MEDIA_MOUNTED)){
            System.out.println("Storage failed.");
            return "ERROR:002 存储失败";
        }
        //保存图片到指定路径：WXDouTu/
        File downloadDir = new File(android.os.Environment.getExternalStorageDirectory().getPath()+"/WXDouTu");
        try {
            if (!downloadDir.exists()) {
                // The mkdir result is not checked; if the folder is still missing, opening the
                // file below fails and returns error 003.
                downloadDir.mkdir();
            }else{
                System.out.println("file dir exists. "+downloadDir.getPath());
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        // For example, realname "abc" gives <external storage>/WXDouTu/abc.gif.
        path = android.os.Environment.getExternalStorageDirectory().getPath()+"/WXDouTu/"+realname+".gif";
        System.out.println("pathname: "+path);
        FileOutputStream fos = null;
        File file = new File(path);
        // A failed write closes the file and is reported as an error.
        try {
            fos = new FileOutputStream(file);
            resultbos.writeTo(fos);
            resultbos.flush();
            fos.flush();

            resultbos.close();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (fos != null) fos.close();
            } catch (Exception ignored) {
            }
            return "ERROR:003 存储失败";
        }


        //这一步是系统相册刷新新图片过程的广播
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        intent.setData(contentUri);
        context.sendBroadcast(intent);

        System.out.println("图片已生成: "+path);
        return path;
    }

    /**
     * Draws text directly onto the given bitmap and returns that same object, so the frame stored
     * in bitmapList is changed too; Canvas needs a mutable bitmap here. The text is white with a
     * black shadow offset 3,3 with radius 4, and its baseline sits 8 px above the bottom edge.
     */
    public Bitmap addText2Bitmap(Bitmap bitmap,String text){
        int bitmapHeight = bitmap.getHeight();
        float scale = context.getResources().getDisplayMetrics().density;

        Canvas canvas = new Canvas(bitmap);

        Paint textpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textpaint.setColor(Color.WHITE);
        // Text size is 8 dp converted to pixels, for example 16 px at density 2.0.
        int realtextsize = (int) (8 * scale);
        textpaint.setTextSize(realtextsize);
        textpaint.setShadowLayer(4, 3, 3, Color.BLACK);

        Rect bounds = new Rect();
        textpaint.getTextBounds(text, 0, text.length(), bounds);

        // The x offset is one sixth of the free width, then scaled by density: width 300 and text
        // 120 wide give 30, drawn at 60 px with density 2.0.
        int textx = (bitmap.getWidth() - bounds.width()) / 6;
        canvas.drawText(text, textx*scale, bitmapHeight - 8, textpaint);

        return bitmap;
    }

    /**
     * Prepends one entry to the "listdetail" string in "mydoutulist". Entries are separated by
     * "###" and hold five ">>>"-separated fields; ">>>" inside words becomes a newline so each
     * entry keeps exactly five fields. It returns 0 in every case.
     */
    public int write2LocalStorage(String path,String words,String createTime,String ifOpen,String category){
        //path>>>words>>>createTime>>>ifOpen>>>category
        String item = path+">>>"+words.replace(">>>","\n")+">>>"+createTime+">>>"+ifOpen+">>>"+category;
        SharedPreferences sp = context.getSharedPreferences("mydoutulist", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String origindetail = sp.getString("listdetail", "");
        // The first entry is stored alone; later ones go in front, so the newest entry comes
        // first.
        if("".equals(origindetail)){
            origindetail = item;
        }else{
            origindetail = item + "###" + origindetail;
        }
        editor.putString("listdetail", origindetail);
        // commit writes synchronously on this worker thread, and its boolean result is ignored.
        editor.commit();

        return 0;
    }
}
