/*
 * Loads the GIF template list from the asset file model.config, one template per line, and keeps
 * the result in a static list that getGifInfoList hands out. Each line holds five fields separated
 * by ###: jpg name, gif name, an integer count, the raw word spec and the egname field, and
 * getWords turns the raw spec into display text.
 */
package com.tellador.doutu3;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class InitData {

    /**
     * The templates of the last load call; each call starts a new list.
     */
    private static List<GifInfo> gifInfoList = new ArrayList<>();

    /**
     * Empty until getModelConfigAndInit runs; returns the stored list object itself.
     */
    public static List<GifInfo> getGifInfoList() {
        return gifInfoList;
    }


    public static List<GifInfo> getModelConfigAndInit(Context context) {
        AssetManager assetManager = context.getAssets();
        gifInfoList = new ArrayList<>();
        try (InputStream is = assetManager.open("model.config");
             BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            System.out.println("Read model.config. ");
            String line = reader.readLine();
            // A line with fewer than five fields, a non-numeric count or a bad word spec throws,
            // which stops reading; templates from earlier lines stay in the list that is returned.
            while (line != null) {
                String[] linedata = line.split("###");
                GifInfo curgif = new GifInfo();
                curgif.setJpgname(linedata[0]);
                curgif.setGifname(linedata[1]);
                curgif.setNum(Integer.parseInt(linedata[2]));
                curgif.setMywords(getWords(linedata[3]));
                curgif.setMyrawwords(linedata[3]);
                curgif.setEgname(linedata[4]);
                gifInfoList.add(curgif);
                line = reader.readLine();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return gifInfoList;
    }


    /**
     * Takes the third dash-separated part of each >>> piece and ends each with a newline:
     * a-b-c>>>d-e-f gives c, newline, f, newline. A piece with fewer than three parts, including
     * an empty spec, throws ArrayIndexOutOfBoundsException.
     */
    public static String getWords(String rawwords) {
        String mywords = "";
        String[] wordslist = rawwords.split(">>>");
        for (int i = 0; i < wordslist.length; i++) {
            String curword = wordslist[i].split("-")[2];
            mywords += (curword + "\n");
        }
        return mywords;
    }
}
