/*
 * Plain data holder with thirteen public String fields describing one video, and no methods,
 * constructors or checks of its own.
 */
package com.fenlevo.iwishuandroid;

public class Video {
    public String idvideo;
    public String videocode;
    public String passcode;
    public String uploaded;
    public String firstplayed;
    public String lastplayed;
    public String played;
    public String mp4;
    public String ogv;
    public String urlnopass;
    public String urlwpass;
    public String web;
    public String thumbnail;
}
