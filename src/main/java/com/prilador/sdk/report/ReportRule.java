/*
 * Builds one tracking report from click coordinates, a playback position, a send type and either a
 * single URL or a URL list, then sends it. The Builder collects the values, and the private
 * constructor normalises them once: zero coordinates become -999, and a non-empty list wins over
 * the single URL. sendReportTrack walks the chosen URLs. Each URL goes through the three macro
 * replacers in a fixed order (playback, click coordinates, timestamps) and is queued at the head
 * of the HTTP queue. The callbacks act only on results whose task id equals this rule's send type.
 */
package com.prilador.sdk.report;

import com.joomob.listener.RequestListener;
import com.prilador.sdk.ClickParser;
import com.prilador.sdk.macro.UrlMacroReplacer;
import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.net.TaskEntity;
import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.Utils;

import java.util.ArrayList;

public class ReportRule implements UrlMacroReplacer{

	/**
	 * Used as the {_PLAYMSEC_} value when each URL is sent.
	 */
	private final int position;

	/**
	 * An unset builder coordinate is 0 and is stored as -999, so a report built without ClickXY
	 * fills __DWXY__ with "-999.0x-999.0".
	 */
	private final float downX;

	private final float downY;
	private final float upX;
	private final float upY;

	private final String url;
	private final int sendTypeId;
	private final ArrayList<String> urlList;
	/**
	 * True only when the builder gave a non-null, non-empty list; sendReportTrack uses it to
	 * choose between urlList and url.
	 */
	private boolean hasUrlList;

	/**
	 * Stays null unless the builder supplied one, and only the success callback reads it.
	 */
	private RequestListener listener;

	private ReportRule(Builder builder) {
		// 同时存在arrayList和url字段时，优先处理arrayList

		if (builder.downX == 0) {
			downX = -999;
		} else {
			downX = builder.downX;
		}

		if (builder.downY == 0) {
			downY = -999;
		} else {
			downY = builder.downY;
		}

		if (builder.upX == 0) {
			upX = -999;
		} else {
			upX = builder.upX;
		}
		
		if (builder.upY == 0) {
			upY = -999;
		} else {
			upY = builder.upY;
		}
		
		if (builder.listener!=null) {
			listener = builder.listener;
		}
		
		// -1 is the Builder default, so this logs when sendTypeId was never set; the value is
		// still stored and used as the task id.
		if (builder.sendTypeId == -1) {
			SDKLog.d(this.getClass().getName()+ "sendTypeId is err, value -1 ");
		}
		this.sendTypeId = builder.sendTypeId;

		// An empty list counts as no list, so the single url is sent instead.
		if (builder.urlList != null && !builder.urlList.isEmpty()) {
			hasUrlList = true;
			this.urlList = builder.urlList;
		} else {
			this.urlList = new ArrayList<String>();
		}

		// With no list and a blank url, url becomes "". When a list is present, the builder url is
		// kept as given, even if null, because sendReportTrack never reads it in that case.
		if (!hasUrlList && Utils.stringIsEmpty(builder.url)) {
			SDKLog.d(this.getClass().getName() + "url == null");
			url = "";
		} else {
			url = builder.url;
		}
		this.position = builder.position;
	}

	

	/**
	 * Every setter is optional: coordinates and position default to 0, references to null, and
	 * sendTypeId to -1.
	 */
	public static final class Builder {
		private int sendTypeId=-1;
		private float downX;
		private float downY;
		private float upX;
		private float upY;
		private int position;
		private String url;
		private ArrayList<String> urlList;
		private RequestListener listener;
		
		public Builder setRequestListener(RequestListener listener){
			this.listener = listener;
			return this;
		}

		public Builder sendTypeId(int sendTypeId) {
			this.sendTypeId = sendTypeId;
			return this;
		}

		public Builder arrayList(ArrayList<String> urlList) {
			this.urlList = urlList;
			return this;
		}

		public Builder currentPosition(int position) {
			this.position = position;
			return this;
		}

		/**
		 * The four values are set together, and any that are passed as 0 are treated as unset by
		 * the constructor and become -999.
		 */
		public Builder ClickXY(float downX, float downY,float upX,float upY) {
			this.downX = downX;
			this.downY = downY;
			this.upX= upX;
			this.upY = upY;
			return this;
		}

		public Builder url(String url) {
			this.url = url;
			return this;
		}

		public ReportRule build() {
			return new ReportRule(this);
		}

	}
	
	/**
	 * 替换视频播放进度的宏    {_PLAYMSEC_}
	 */
	@Override
	public  String replacePlayMsec(String url,String playMsec){
		try {
			// Replaces every occurrence of the marker; e.g. "v?t={_PLAYMSEC_}" with "1500" gives
			// "v?t=1500". An empty playMsec leaves the marker in place, and a null url throws
			// inside the try, so null is returned.
			if (!Utils.stringIsEmpty(playMsec)&&url.contains("{_PLAYMSEC_}")) {
				url = url.replace("{_PLAYMSEC_}", playMsec);
				SDKLog.d("replace {_PLAYMSEC_} success"+"  -->url:"+ url);
			}else{
				SDKLog.i("no {_PLAYMSEC_}");
			}
		} catch (Throwable e) {
			SDKLog.e("replacePlayMsec err");
		}
		return url;
	}
	
	
	/**
	 * 替换点击坐标的宏  __DWXY__ __UPXY__ 及 IT_CLK_PNT_***
	 */
	@Override
	public String replaceClickXY(String url,float downX,float downY,float upX,float upY) {
		
		try {
			// Both markers must be present, otherwise neither is replaced. Float concatenation
			// gives text such as "12.5x40.0" for downX 12.5 and downY 40.
			if (url.contains("__DWXY__") && url.contains("__UPXY__")) {
				url = url.replaceAll("__DWXY__", downX+"x"+downY);
				url = url.replaceAll("__UPXY__", upX+"x"+upY);
				SDKLog.d("replace __DWXY__ success"+"  -->url:"+ url);
			}else{
				SDKLog.i("no __DWXY__ ");
			}
		} catch (Throwable e) {
			SDKLog.d("replace __DWXY__ err");
		}
		
		// Runs even when the first block failed, because each block catches its own errors.
		try {
			// All four markers must be present, otherwise none is replaced; unset coordinates
			// appear as "-999.0".
			if (url.contains("IT_CLK_PNT_DOWN_X") && url.contains("IT_CLK_PNT_DOWN_Y") && url.contains("IT_CLK_PNT_UP_X") && url.contains("IT_CLK_PNT_UP_Y")) {
				url = url.replaceAll("IT_CLK_PNT_DOWN_X", downX+"");
				url = url.replaceAll("IT_CLK_PNT_DOWN_Y", downY+"");
				url = url.replaceAll("IT_CLK_PNT_UP_X", upX+"");
				url = url.replaceAll("IT_CLK_PNT_UP_Y", upY+"");
				SDKLog.d("replace IT_CLK_PNT_*** success"+"  -->url:"+ url);
			}else{
				SDKLog.i("no "+"IT_CLK_PNT_***:");
			}
		} catch (Throwable e) {
			SDKLog.e("replace IT_CLK_PNT_*** err");
		}
		
		return url;
	}
	
	
	/*
	 * __TMS__  当前毫秒级时间戳
	 * __TMMS__ 当前秒级时间戳
	 */
	@Override
	public String replaceTMS(String url){
		try {
			// One clock reading serves both markers, so they describe the same instant. Integer
			// division truncates, e.g. 123456 ms gives 123 s.
			long millis = System.currentTimeMillis();
			if (url.contains("__TMS__")) {
				url = url.replace("__TMS__", millis+ "");
				
			}else{
				SDKLog.i("no __TMS__"+ "  -->url:"+ url);
			}
			
			if (url.contains("__TMMS__")) {
				url = url.replace("__TMMS__", millis/1000 + "");
			}else{
				SDKLog.i("no __TMMS__");
			}
		} catch (Throwable e) {
			SDKLog.e("replace __TMS__ err"+"  -->url:"+ url);
		}
		return url;
	}
	


	/**
	 * Each URL is sent separately in list order, with no check for duplicates.
	 */
	public void sendReportTrack() {
		if (hasUrlList) {
			for (String url : urlList) {
				sendTrackUrl(url);
			}
		} else {
			sendTrackUrl(url);
		}
	}

	private void sendTrackUrl(final String trackUrl) {
		try {
			SDKLog.d("sendType:"+this.getSendTyepString(this.sendTypeId)+ "  url:" +trackUrl);
			// Macros are replaced in a fixed order, with the playback value taken from position.
			String replaceMacro = replacePlayMsec(trackUrl,position+"");
			replaceMacro = replaceClickXY(replaceMacro,downX,downY,upX,upY);
			replaceMacro = replaceTMS(replaceMacro);
			
			// The task id passed here is sendTypeId, which the callbacks compare against to ignore
			// results for other send types.
			HttpUtil.AddTaskToQueueHead(replaceMacro, this.sendTypeId, new ClickParser(), new TaskEntity.ResultCallback() {

				@Override
				public void onResult(Object obj) {
					try {
						TaskEntity taskResult = (TaskEntity)obj;
						if (taskResult.taskId != sendTypeId) {
							return;
						}
						SDKLog.d("Send Track Success "+getSendTyepString(sendTypeId)+":"+ taskResult.baseUrl);
						if(listener != null){
							// The listener receives the URL before macro replacement, not the one
							// that was requested.
							listener.onSuccess(trackUrl);
						}
					} catch (Throwable e) {
						SDKLog.d("Send Track Success But onResult Parser Err :"+e.getMessage());
					}
					
				}

				@Override
				public void onError(Object obj) {
					try {
						TaskEntity taskResult = (TaskEntity)obj;
						if (taskResult.taskId != sendTypeId) {
							return;
						}
						SDKLog.d("Send Track onError :"+ getSendTyepString(sendTypeId) +" erromsg--> "+taskResult.errorMsg);
					} catch (Throwable e) {
						SDKLog.d("Send Track onError But onError Parser Err :"+e.getMessage());
					}
		
				}
			});
		} catch (Throwable e) {
			// Any failure while replacing or queuing is logged and not rethrown, so the remaining
			// URLs in a list are still sent.
			SDKLog.d("Send Track Err :"+e.getMessage());
		}
	}
	
	
	
	/**
	 * Maps 523–528 and 530–533 to labels used only in log text; any other value, including -1 and
	 * 529, gives "send type err".
	 */
	public String getSendTyepString(int sendTypeId){
		String sendTyepString = "send type err";
		
		if(sendTypeId == 523){
			sendTyepString = "SEND_TYPE_IMP";
		}else if(sendTypeId == 524){
			sendTyepString = "SEND_TYPE_CLICK";
		}else if(sendTypeId == 525){
			sendTyepString = "SEND_TYPE_VS";
		}else if(sendTypeId == 526){
			sendTyepString = "SEND_TYPE_VI";
		}else if(sendTypeId == 527){
			sendTyepString = "SEND_TYPE_VC";
		}else if(sendTypeId == 528){
			sendTyepString = "SEND_TYPE_ENDCARD_VC";
		}else if(sendTypeId == 530){
			sendTyepString = "SEND_TYPE_DF";
		}else if(sendTypeId == 531){
			sendTyepString = "SEND_TYPE_DA";
		}else if(sendTypeId == 532){
			sendTyepString = "SEND_TYPE_DI";
		}else if(sendTypeId == 533){
			sendTyepString = "SEND_TYPE_UNKNOWN";
		}
		
		return sendTyepString;
	} 
}
