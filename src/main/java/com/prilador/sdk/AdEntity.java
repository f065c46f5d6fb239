package com.prilador.sdk;

import java.util.ArrayList;

/**
 * One ad as the server answered it. AdParser fills each field from the answer's JSON tag of the
 * same name; the tags of a and dplink are ParserTags.words and ParserTags.ad_deeplink.
 */
public class AdEntity {
	/** 0 when an ad came back; msg says why when none did. */
	public int res = -1;
	public String msg;
	public int adt;
	public int ad_type;
	public String html;
	public String lpg;
	public String img;
	public String img2;
	public String img3;
	public String title;
	public String txt;
	public String icon;
	public String adlogo;
	public int act;
	public int clktype;
	public String dplink;
	public int adw;
	public int adh;
	public int waitsec;
	public int noxy;
	public String denypkg;
	public String havepkg;
	public String ruleurl;
	public int noadnum;
	public int noadwait;
	public int st;
	public int dtimes;
	public ArrayList<String> imp = new ArrayList<String>();
	public ArrayList<String> click = new ArrayList<String>();
	public ArrayList<String> lpgclick = new ArrayList<String>();
	public ArrayList<String> downsucc = new ArrayList<String>();
	public ArrayList<String> installsucc = new ArrayList<String>();
	public ArrayList<String> appactive = new ArrayList<String>();
	public ArrayList<String> kt = new ArrayList<String>();
	public String vurl;
	public String vmd5;
	public int vdeltm;
	public String vhtml;
	public String lurl;
	public ArrayList<String> lpgclose = new ArrayList<String>();
	public ArrayList<String> vs = new ArrayList<String>();
	public ArrayList<String> vc = new ArrayList<String>();
	public ArrayList<String> vi = new ArrayList<String>();
	public String pt = "";
	public int keep;
	public String pkg;
	public String cname;
	public String md5;
	public int sin;
	public int rpt;
	public String appname;
	public String appicon;
	public String lpic;
	public int hidelogo;
	public int istouch;
	public int isplaygame;
	public ArrayList<String> a = new ArrayList<String>();
	public int issuona;
	public int ismute;
	public int isbtn;
	public int btnid;
	public int logoid;
	public int btnsz;
	public int hidedtip;
	public int ishn;
	public int isblur;
}
