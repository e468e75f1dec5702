/*
 * Plain data holder for one GIF template, with getters and setters and no other logic.
 * FormActivity picks a template by egname, then uses num as the slot count and myrawwords as the
 * ">>>"-separated list of "start-end-text" slots.
 */
package com.tellador.doutu3;

public class GifInfo {
    private String egname;
    private String mywords;
    private String jpgname;
    private String gifname;
    /**
     * Must not exceed the number of entries in myrawwords, because FormActivity indexes that list
     * up to num.
     */
    private int num;

    public String getJpgname() {
        return jpgname;
    }

    public void setJpgname(String jpgname) {
        this.jpgname = jpgname;
    }

    public String getGifname() {
        return gifname;
    }

    public void setGifname(String gifname) {
        this.gifname = gifname;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public String getMywords() {
        return mywords;
    }

    public void setMywords(String mywords) {
        this.mywords = mywords;
    }

    public String getMyrawwords() {
        return myrawwords;
    }

    public void setMyrawwords(String myrawwords) {
        this.myrawwords = myrawwords;
    }

    private String myrawwords;

    public String getEgname() {
        return egname;
    }

    public void setEgname(String egname) {
        this.egname = egname;
    }
}
