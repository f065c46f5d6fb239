package com.prilador.sdk;

/**
 * 视频广告回调接口
 */
public interface VideoAdListener {

	/**
	 * 广告加载完成
	 */
	public void onVideoAdReady();

	/**
	 * 广告数据请求失败
	 */
	public void onVideoAdFailed(String error);

	/**
	 * 广告开始播放
	 */
	public void onVideoAdStart();

	/**
	 * 视频播放进度
	 * 
	 * @param progress 当前播放位置
	 * @param time 视频时长
	 */
	public void onVideoAdProgress(int progress, int time);

	/**
	 * 广告播放完成
	 */
	public void onVideoAdComplete();

	/**
	 * 广告被关闭
	 */
	public void onVideoAdClose();
}
