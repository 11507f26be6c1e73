/*
 * Configuration of the service client: a sender id, the metadata query URL, the sfzh value, and
 * two maps keyed by service id, one to each service's InterfaceInfo and one to its name.
 */
package com.talromex.pci.gzbidata.service.bean;

import java.util.Map;

public final class ServiceInfo{
	//发送方ID
	private String senderId;
	//元数据查询地址
	private String datasourceUrl;
	//身份证号
	private String sfzh;
	//服务ID -> 服务
	private Map<Integer, InterfaceInfo> services;
	//服务ID -> 服务名称
	private Map<Integer, String> idNameMapping;


	public String getSenderId() {
		return senderId;
	}


	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}


	public String getDatasourceUrl() {
		return datasourceUrl;
	}


	public void setDatasourceUrl(String datasourceUrl) {
		this.datasourceUrl = datasourceUrl;
	}


	public String getSfzh() {
		return sfzh;
	}


	public void setSfzh(String sfzh) {
		this.sfzh = sfzh;
	}


	/**
	 * The map is returned by reference, not copied, so changes made to an InterfaceInfo in it (as
	 * DataServiceTest does with a request URL) are seen by every later user of this ServiceInfo.
	 */
	public Map<Integer, InterfaceInfo> getServices() {
		return services;
	}


	public void setServices(Map<Integer, InterfaceInfo> services) {
		this.services = services;
	}


	public Map<Integer, String> getIdNameMapping() {
		return idNameMapping;
	}


	public void setIdNameMapping(Map<Integer, String> idNameMapping) {
		this.idNameMapping = idNameMapping;
	}
}
