/*
 * Produces performance statistic rows as lists of string-keyed maps, each statistic name taking
 * its value from randomInt(100) (0 to 99). The current-stat methods return one row per name in
 * STATS_LIST, and the history methods return sixty rows per colon-separated name.
 */
package com.ibm.svc.gui.logic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PerformanceRPC extends BaseRPC
{
	/**
	 * 37 comma-separated names, so each current-stats call returns 37 rows.
	 */
	private static final String STATS_LIST = "compression_cpu_pc,cpu_pc,fc_mb,fc_io,sas_mb,sas_io,iscsi_mb,iscsi_io,write_cache_pc,total_cache_pc,vdisk_mb,vdisk_io,vdisk_ms,mdisk_mb,mdisk_io,mdisk_ms,drive_mb,drive_io,drive_ms,vdisk_r_mb,vdisk_r_io,vdisk_r_ms,vdisk_w_mb,vdisk_w_io,vdisk_w_ms,mdisk_r_mb,mdisk_r_io,mdisk_r_ms,mdisk_w_mb,mdisk_w_io,mdisk_w_ms,drive_r_mb,drive_r_io,drive_r_ms,drive_w_mb,drive_w_io,drive_w_ms";
	
	/**
	 * Each row carries the same node ID 1, node name, epoch and peak-time constants; only
	 * statCurrent and statPeak vary, and they are drawn independently.
	 */
	public static List<Map<String, Object>> getNodeStats(int node)
	{
		ArrayList<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
		for(String statName : STATS_LIST.split(","))
		{
			HashMap<String, Object> row = new HashMap<String, Object>();
			row.put("nodeId", 1);
			row.put("nodeName", "node1");
			row.put("statName", statName);
			row.put("sampleEpoch", 1316012641L);
			row.put("statCurrent", randomInt(100));
			row.put("statPeak", randomInt(100));
			row.put("statPeakTime", 110913175245L);
			row.put("statPeakEpoch", 1316012641L);
			ret.add(row);
		}
		return ret;
	}
	
	public static List<Map<String, Object>> getClusterStats()
	{
		ArrayList<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
		for(String statName : STATS_LIST.split(","))
		{
			HashMap<String, Object> row = new HashMap<String, Object>();
			row.put("statName", statName);
			row.put("sampleEpoch", 1316012641L);
			row.put("statCurrent", randomInt(100));
			row.put("statPeak", randomInt(100));
			row.put("statPeakTime", 110913175245L);
			row.put("statPeakEpoch", 1316012641L);
			ret.add(row);
		}
		return ret;
	}
	
	/**
	 * Builds 60 × (number of names) rows; for example, "cpu_pc:fc_mb" gives 120 rows, with
	 * sampleTime rising by 1 from the base for each step of i. An empty params string yields one
	 * empty name per step.
	 */
	public static List<Map<String, Object>> getNodeStatsHistory(int node, String params)
	{
		ArrayList<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
		for(int i = 0; i < 60; i++)
		{
			for(String statName : params.split(":"))
			{
				HashMap<String, Object> row = new HashMap<String, Object>();
				row.put("nodeId", 1);
				row.put("nodeName", "node1");
				row.put("sampleTime", 110913175245L + i);
				row.put("statName", statName);
				row.put("statValue", randomInt(100));
				ret.add(row);
			}
		}
		return ret;
	}
	
	/**
	 * Same shape as getNodeStatsHistory but without node fields: 60 rows per colon-separated name.
	 */
	public static List<Map<String, Object>> getClusterStatsHistory(String params)
	{
		ArrayList<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
		for(int i = 0; i < 60; i++)
		{
			for(String statName : params.split(":"))
			{
				HashMap<String, Object> row = new HashMap<String, Object>();
				row.put("sampleTime", 110913175245L + i);
				row.put("statName", statName);
				row.put("statValue", randomInt(100));
				ret.add(row);
			}
		}
		return ret;
	}
}
