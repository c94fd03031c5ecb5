package com.quarevia.mobiletoken.bean;

/**
 * 远程安全套件
 */
public interface ActivateRemoteCallBack {
	/**
	 * 开始调用安全套件
	 */
	@Deprecated
	public void onRemoteStart();

	/**
	 * 结束调用安全套件
	 */
	@Deprecated
	public void onRemoteFinish();
	/**
	 * 激活成功
	 */
	public void onActivateSuccess();

	/**
	 * 远程调用异常
	 */
	public void onRemoteException(String errMsg);
}
