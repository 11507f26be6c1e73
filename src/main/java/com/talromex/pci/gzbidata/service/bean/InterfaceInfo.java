/*
 * Mutable configuration record for one query interface, read by DataQuery to build a request. It
 * holds the endpoint URL, request name, condition, ordering, requested columns and query type. It
 * also holds an optional related service and join columns, which are used to enrich the results.
 */
package com.talromex.pci.gzbidata.service.bean;

import java.util.List;

public final class InterfaceInfo{
	//私有属性
	private String dataRequestUrl;
	private String name;	
	private String dataSourceId;
	/**
	 * When queryType is "like", DataQuery treats this as a template and fills each "?" in turn;
	 * otherwise it is the column name placed before an IN list.
	 */
	private String conditionCol;
	private String orderCol;
	private List<String> queryCol;	
	// 关联服务
	private String relyService = null;
	// 关联字段
	private String rely_col;
	//查询条件（操作符）
	private  String queryType;


	public String getDataRequestUrl() {
		return dataRequestUrl;
	}


	public void setDataRequestUrl(String dataRequestUrl) {
		this.dataRequestUrl = dataRequestUrl;
	}


	public String getName() {
		return name;
	}


	public void setName(String name) {
		this.name = name;
	}


	public String getDataSourceId() {
		return dataSourceId;
	}


	public void setDataSourceId(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}


	public String getConditionCol() {
		return conditionCol;
	}


	public void setConditionCol(String conditionCol) {
		this.conditionCol = conditionCol;
	}


	public String getOrderCol() {
		return orderCol;
	}


	public void setOrderCol(String orderCol) {
		this.orderCol = orderCol;
	}


	public List<String> getQueryCol() {
		return queryCol;
	}


	public void setQueryCol(List<String> queryCol) {
		this.queryCol = queryCol;
	}


	public String getRelyService() {
		return relyService;
	}


	public void setRelyService(String relyService) {
		this.relyService = relyService;
	}


	/**
	 * Expected as "mainColumn=relatedColumn"; DataQuery splits on "=" and uses both parts, so a
	 * value without "=" fails there.
	 */
	public String getRely_col() {
		return rely_col;
	}


	public void setRely_col(String rely_col) {
		this.rely_col = rely_col;
	}


	public String getQueryType() {
		return queryType;
	}


	public void setQueryType(String queryType) {
		this.queryType = queryType;
	}
}
