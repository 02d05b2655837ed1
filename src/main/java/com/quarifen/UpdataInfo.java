/*
 * Plain holder for one update record: a version name, a download URL, a description and an integer
 * flag, all filled through its setters.
 */
package com.quarifen;

public class UpdataInfo {
	
    private String versionName;  //版本号
    private String url;  //下载更新版本地址
    private String description ;  //更新日志
    private int flag ;
    
    public int getFlag() {
		return flag;
	}
	public void setFlag(int flag) {
		this.flag = flag;
	}
    
	public String getVersionName() {
		return versionName;
	}
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
 	
    public String getUrl() {
		return url;
	}
    
	public String getDescription() {
		return description;
	}
	
	
	/**
	 * Writes the same versionName field as setVersionName.
	 */
	public void setVersion(String nextText) {
		versionName = nextText;
	}
	public void setUrl(String nextText) {
		url = nextText;
	}
	public void setDescription(String nextText) {
		description = nextText;
	}

}
