/*
 * Serves performance chart data. Per-category maps of sample buckets, keyed by granularity in
 * milliseconds, come from the shared perfData map or are built per request for sessions and LSS.
 * For one object, points for a metric and time range are read from the buckets that best match the
 * requested interval, coarser buckets are stitched on where needed, and the result is averaged
 * down to the interval. A request with no object id instead merges many objects into one average
 * line that carries min, max and threshold outliers. Results are returned as DataResponseBean
 * objects or flattened into point maps keyed by line name, and per-object summary rows give mean
 * values and first and last timestamps.
 */
package com.ibm.svc.gui.logic;

import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.servlet.AbstractRequestHandler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds only static members; no instance state is used.
 */
public class D3_Performance_RPC extends BaseRPC {

	/**
	 * Bucket granularities in milliseconds: 60000 is one minute, 300000 five minutes, 3600000 one
	 * hour. ONE_MINUTE_INTERVAL is also the default for a zero interval and the map key for
	 * sessions and LSS buckets.
	 */
	public static long ONE_MINUTE_INTERVAL = 60000;
	public static long FIVE_MINUTE_INTERVAL = 300000;
	public static long ONE_HOUR_INTERVAL = 3600000;

	public static String oneMinFile = "1day_1min_Performance.csv";
	public static String fiveMinFile = "1week_5min_Performance.csv";
	public static String oneHourFile = "6months_1hour_Performance.csv";

	protected static Logger guiLog = LoggerFactory.getLogger(
			"GraphLogger", AbstractRequestHandler.class);

	/**
	 * Maps a category name to its buckets keyed by granularity and is shared across requests.
	 * Category lookups ignore case, and getBucketsForCategory hands out the inner map itself
	 * rather than a copy.
	 */
	public static Map<String, Map<Long, SampleBucket>> perfData = Collections
			.synchronizedMap(new HashMap<String, Map<Long, SampleBucket>>());
	
	/**
	 * getData stores the current time in the one-minute field whenever at least
	 * ONE_MINUTE_INTERVAL ms have passed since the stored value.
	 */
	public static long lastPopulateTime_ONE_MIN_BUCKET = 0;
	public static long lastPopulateTime_FIVE_MIN_BUCKET = 0;
	public static long lastPopulateTime_ONE_HOUR_BUCKET = 0;	

	// Maximum 6 objects get added to the min or max values array
	// for each data point on the graph.
	public static final int MAX_OBJECTS_IN_ALERTING_POINT = 6;

	/**
	 * Convenience overload that always averages finer data down to the requested interval.
	 */
	public static <T> DataResponseBean getData(Map<Long, SampleBucket> buckets,
			Date startTime, Date endTime, long interval, String objectID,
			Sample.Metric m) {

		return getData(buckets, startTime, endTime, interval, objectID, m, true);

	}

	// Get most granular data and return
	@SuppressWarnings("unchecked")
	public static <T> DataResponseBean getData(
			Map<Long, SampleBucket> buckets, Date startTime, Date endTime,
			long interval, String objectID, Sample.Metric m, boolean doAggregation) {
		// Builds one object's series. Buckets coarser than the interval are stacked and skipped,
		// each finer bucket's in-range points are collected, and coarser data is stitched on when
		// no processed bucket spans the range. Example with 1 h, 5 min and 1 min buckets and
		// interval 300000: the 1 h bucket is pushed, the 5 min bucket is read, the 1 min bucket is
		// read unless the 5 min one already spans the range, and 1 h data is stitched only if
		// neither does.
		List sampleList = Collections
				.synchronizedList(new ArrayList<Map<String, T>>());
		ArrayList<SampleBucket> lBuckets = new ArrayList<SampleBucket>(buckets
				.values());
		DataResponseBean response = new DataResponseBean<>();

		int numBuckets = lBuckets.size();
		int i = 0;
		boolean done = false;
		Deque<SampleBucket> previousBuckets = new ArrayDeque<SampleBucket>();
		Collection<Map<String, T>> tBucket = Collections
				.synchronizedList(new ArrayList<Map<String, T>>());

		// Swaps reversed bounds so startTime is never after endTime for the range queries below.
		if (startTime.after(endTime)) {
			Date newStartTime = new Date(endTime.getTime());
			endTime = startTime;
			startTime = newStartTime;
		}

		// A zero interval means one minute, so the granularity comparisons always have a positive
		// target.
		interval = interval == 0 ? D3_Performance_RPC.ONE_MINUTE_INTERVAL
				: interval;

		// For a TreeMap built by getBucketsForCategory the values come in ascending granularity,
		// so after reversal the coarsest bucket is visited first. lBuckets keeps this order when
		// passed to setOtherResponseValues.
		Collections.reverse(lBuckets);
		for (SampleBucket b : lBuckets) {
			i++;
			// Put the bucket on the stack
			previousBuckets.push(b);

			// If the interval granularity of any bucket is greater that the
			// requested granularity and it is not the last bucket,
			// skip to next bucket.Otherwise process the data
			if (b.granularity > interval && i != numBuckets) {
				continue;
			}

			// Read buckets are popped again, so the stack keeps only the skipped coarser buckets
			// for stitchData, with the finest of them on top.
			tBucket = getData(b, objectID, startTime, endTime, m);
			previousBuckets.pop();
			// If no data is found within the time range
			// then skip to the next bucket
			if (!tBucket.isEmpty()) {
				// The reported granularity comes from the first bucket that yields points; later,
				// finer buckets add points without changing it.
				if (sampleList.isEmpty()) {
					response.setGranularity(b.granularity);
				}
				sampleList.addAll(tBucket);
				guiLog.info("D3_Performance_RPC", "Using getData sampleList"
						+ sampleList.size());
			}

			// Check if this bucket covers the whole requested time range.
			if (b.startTime.before(startTime) && b.endTime.after(endTime)) {
				// A bucket that starts before and ends after the range covers it, so no coarser
				// data is stitched; both tests are strict.
				done = true;
				break;
			}

		}

		// If the granularity of the data is finer than the requested interval,
		// then aggregate the data to meet requested interval
		if ((response.getGranularity() < interval) && doAggregation) {
			long currentTime = System.currentTimeMillis();
			if (currentTime - lastPopulateTime_ONE_MIN_BUCKET >= ONE_MINUTE_INTERVAL) {
				for (Map<Long, SampleBucket> value : perfData.values()) {
					SampleBucket bucket = value.get(ONE_MINUTE_INTERVAL);
				}
				lastPopulateTime_ONE_MIN_BUCKET = currentTime;
			}
			guiLog.info("D3_Performance_RPC", "Do aggregation "
					+ tBucket.size());
			// Example: 1-minute points with interval 300000 are averaged into one point per
			// five-minute boundary, and the granularity is reported as 300000. The average line
			// passes doAggregation false so computeAverageValues can do its own bucketing.
			tBucket = aggregateData(sampleList, interval);
			guiLog.info("D3_Performance_RPC", "After Do aggregation "
					+ tBucket.size());
			response.setGranularity(interval);
			sampleList.clear();
			sampleList.addAll(tBucket);
		}

		// Reached when no processed bucket spanned the range. Stitched points are appended after
		// any aggregation, so they keep their own spacing.
		if (done == false) {
			if (!previousBuckets.isEmpty()) {
				tBucket = stitchData(previousBuckets, objectID, startTime,
						endTime, m);
				if (response.getGranularity() == 0) {
					// Without an earlier granularity, the spacing of the first two stitched points
					// is used; x values 0 and 3600000 give 3600000.
					response.setGranularity(calculateGranularity(tBucket));
				}
				sampleList.addAll(tBucket);
			}
		}

		// Orders point maps by a Long key; a map that lacks the key or holds a non-Long value
		// throws.
		class MapComparator implements Comparator<Map<String, Object>> {
			private final String key;

			public MapComparator(String key) {
				this.key = key;
			}

			@SuppressWarnings("unchecked")
			public int compare(final Map<String, Object> first,
					final Map<String, Object> second) {
				// TODO: Null checking, both for maps and values
				Long firstValue = (Long) first.get(this.key);
				Long secondValue = (Long) second.get(this.key);
				return firstValue.compareTo(secondValue);
			}

		}

		// Sorting by "x" before checkResultSetForDuplicates puts points from different buckets
		// into time order.
		Collections.sort(sampleList, new MapComparator("x"));

		sampleList = Util.checkResultSetForDuplicates(sampleList);
		response.data = sampleList;
		// setOtherResponseValues receives lBuckets in coarsest-first order and reverses it in
		// place.
		setOtherResponseValues(response, lBuckets, objectID);
		return response;
	}

	@SuppressWarnings("unchecked")
	public static <T> long calculateGranularity(Collection<Map<String, T>> dataIn) {
		// Returns 0 when there are fewer than two points. The cast needs an ArrayList, and the
		// first two points are taken to be in time order.
		long interval = 0;
		ArrayList<Map> data = (ArrayList) dataIn;
		if (!data.isEmpty() && data.size() >= 2) {
			long secondDataPoint = (Long) data.get(1).get("x");
			long firstDataPoint = (Long) data.get(0).get("x");
			interval = secondDataPoint - firstDataPoint;
		}
		return interval;
	}

	public static <T> void setOtherResponseValues(DataResponseBean response,
			ArrayList<SampleBucket> lBuckets, String name) {
		// Only buckets holding the object count. The first one in the given order supplies firstX
		// (its start) and firstXDataPoint (its first sample time). After the reversal, the first
		// one supplies finestGranularity and lastX (its end). If no bucket holds the object,
		// nothing is set.
		Date initialTime;
		GenericObject obj = null;

		for (SampleBucket b : lBuckets) {
			obj = Util.getObjectFromBucket(name, b.data);
			if (obj == null) {
				continue;
			}

			if (obj.samples.size() > 0) {
				initialTime = obj.samples.get(0).getSampleTime();
				response.setFirstXDataPoint(initialTime.getTime());
			}
			response.setFirstX(b.startTime.getTime());
			break;
		}

		// Reverses the caller's list in place; from getData this restores ascending granularity,
		// so the finest bucket holding the object is found first.
		Collections.reverse(lBuckets);

		for (SampleBucket b : lBuckets) {
			obj = Util.getObjectFromBucket(name, b.data);
			if (obj == null) {
				continue;
			} else {
				response.setFinestGranularity(b.granularity);
				response.setLastX(b.endTime.getTime());
				break;
			}
		}
	}

	private static Sample.Metric getMetric(String metric) {
		// Matches the name against each Metric's text, ignoring case. An unknown name falls back
		// to RESPONSE_TIME_OVERALL, and a null name throws NullPointerException.
		Sample.Metric metricID = null;
		for (Sample.Metric m : Sample.Metric.values()) {
			if (metric.equalsIgnoreCase(m.getText())) {
				metricID = m;
				break;
			}
		}

		if (metricID == null) {
			metricID = Sample.Metric.RESPONSE_TIME_OVERALL;
		}

		return metricID;
	}

	// Get the requested data and convert it to a format that can be passed
	// to GUI
	@SuppressWarnings("unchecked")
	public static HashMap<String, HashMap<String, Object>> getData(
			DataRequestBean[] dataIn, boolean excludeStartTime) {
		// Handles requests the same way as getData(DataRequestBean[]), but flattens each response
		// into a map of "data" points and "lastX", keyed by line name. A later request with the
		// same lineName replaces an earlier one.
		HashMap<String, HashMap<String, Object>> result = new HashMap<String, HashMap<String, Object>>();
		ArrayList<DataResponseBean> dataOut = new ArrayList<DataResponseBean>();
		// startTimes and dataOut are filled in the same request order, so lineIndex pairs each
		// response with its own start.
		ArrayList<Date> startTimes = new ArrayList<Date>();

		for (DataRequestBean d : dataIn) {
			DataResponseBean response;
			if (d.getObjectType() == null) {
				// A request without an object type is treated as "sessions", and the request
				// object itself is changed.
				d.setObjectType("sessions");
			}

			Map<Long, SampleBucket> buckets = getBucketsForCategory(
					d.getObjectType(), d.objectId, d.session, d.sequence);
			Sample.Metric metricID = getMetric(d.metricId);
			// domain[0] is the start, and a second element gives the end; otherwise the end is
			// now. An empty domain throws ArrayIndexOutOfBoundsException.
			Date sTime = new Date(d.domain[0]);
			startTimes.add(sTime);
			Date eTime = d.domain.length == 2 ? new Date(d.domain[1])
					: new Date();

			response = new DataResponseBean<>();
			// A null object id asks for the average line over several objects instead of a single
			// object's series.
			if (d.getObjectId() == null) {
				response = getDataForAverageLine(d, buckets, sTime, eTime,
						metricID);
			} else {
				response = getData(buckets, sTime, eTime, d.granularity,
						d.objectId, metricID);
			}

			response.setLineName(d.lineName);
			dataOut.add(response);
		}

		int lineIndex = 0;
		for (DataResponseBean b : dataOut) {
			Date lineStart = startTimes.get(lineIndex++);
			HashMap<String, Object> respObj = new HashMap<String, Object>();
			List<HashMap<String, Object>> points = new ArrayList<HashMap<String, Object>>();
			ArrayList<Map> list = (ArrayList) b.getData();

			for (Map m : list) {
				HashMap<String, Object> point = new HashMap<String, Object>();

				Long time = (Long) m.get("x");

				// Each line is compared with the start of its own request. Unboxing throws
				// when "x" is missing.
				if(excludeStartTime && time==lineStart.getTime()){
					continue;
				}

				// Keys absent from a point come out as null; points built by aggregateData, for
				// example, have no min or max.
				point.put("x", m.get("x"));
				point.put("y", m.get("y"));
				point.put("min", m.get("min"));
				point.put("max", m.get("max"));
				point.put("minData", m.get("minData"));
				point.put("maxData", m.get("maxData"));

				points.add(point);
			}
			respObj.put("data", points);
			respObj.put("lastX", b.getLastX());

			result.put(b.getLineName(), respObj);
		}

		return result;
	}

	public static String[] getAllObjectsInCategory(
			Map<Long, SampleBucket> buckets, String category, Date sTime,
			Date eTime) {
		List<GenericObject> objList;
		// Only the start time decides which bucket is chosen. An empty bucket map gives a null
		// bucket, and reading its data then throws.
		SampleBucket bucket = getBucketForDomain(buckets, new long[] {
				sTime.getTime(), eTime.getTime() });

		String[] list;

		objList = bucket.data;
		// Returns the id of each object in the chosen bucket, in bucket order.
		list = new String[objList.size()];

		for (int i = 0; i < objList.size(); i++) {
			GenericObject o = objList.get(i);
			list[i] = o.objectID;
		}
		return list;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static DataResponseBean getDataForAverageLine(DataRequestBean d,
			Map<Long, SampleBucket> buckets, Date sTime, Date eTime,
			Sample.Metric metricID) {
		// Each object's series is read with aggregation off so computeAverageValues can bucket the
		// raw points itself, and setResponseValues merges the per-object bounds.
		DataResponseBean response = new DataResponseBean<>();
		String[] ids = d.getObjectIds();
		// With no explicit ids, every object in the bucket chosen for the start time is included.
		if (ids == null || ids.length == 0) {
			ids = getAllObjectsInCategory(buckets, d.getObjectType(), sTime,
					eTime);
		}

		DataResponseBean bean = new DataResponseBean<>();
		ArrayList<DataResponseBean> objResponses = new ArrayList<DataResponseBean>();
		ArrayList<HashMap<String, Object>> objData = new ArrayList<HashMap<String, Object>>();
		for (String id : ids) {
			bean = getData(buckets, sTime, eTime, d.getGranularity(), id,
					metricID, false);
			HashMap m = new HashMap();
			m.put("id", id);
			m.put("data", bean.getData());
			objData.add(m);
			objResponses.add(bean);
		}
		// setResponseValues returns a new bean, which replaces the response created above.
		response = setResponseValues(objResponses, response);
		List averageData = new ArrayList(computeAverageValues(objData,
				d.getGranularity(), d.getThresholds()));
		response.setData(averageData);
		// The requested granularity is reported as given, even when it is zero, while
		// computeAverageValues buckets a zero interval by one minute.
		response.setGranularity(d.getGranularity());
		return response;
	}

	/**
	 * Get data for multiple objects.
	 * 
	 * @param dataIn
	 *            list of objects requiring data
	 * @return Object[] : Array of data objects
	 */
	public static Object[] getData(DataRequestBean[] dataIn) {
		// Produces one DataResponseBean per request in request order, each carrying that request's
		// lineName.
		ArrayList<DataResponseBean> dataOut = new ArrayList<DataResponseBean>();
		DataResponseBean response = new DataResponseBean<>();
		for (DataRequestBean d : dataIn) {
			if (d.getObjectType() == null) {
				d.setObjectType("sessions");
			}
			Map<Long, SampleBucket> buckets = getBucketsForCategory(
					d.getObjectType(), d.objectId, d.session, d.sequence);
			Sample.Metric metricID = getMetric(d.metricId);
			Date sTime = new Date(d.domain[0]);
			Date eTime = d.domain.length == 2 ? new Date(d.domain[1])
					: new Date();

			if (d.getObjectId() == null) {
				response = getDataForAverageLine(d, buckets, sTime, eTime,
						metricID);
			} else {
				response = getData(buckets, sTime, eTime, d.granularity,
						d.objectId, metricID);

			}
			response.setLineName(d.lineName);
			dataOut.add(response);
		}

		return dataOut.toArray();
	}

	// Returns a map consisting of one or more buckets of data. The key
	// of the hashmap is the bucket granularity.
	public static Map<Long, SampleBucket> getBucketsForCategory(
			String category, String objectId, String session, String sequence) {
		// "sessions" and "lss" are matched case-sensitively and get a fresh single bucket under
		// the one-minute key, built by Util from the object id and sequence, or from the session
		// and object id. Any other category returns the perfData map whose key equals it ignoring
		// case, or an empty TreeMap; if several keys match, the last one iterated wins.
		Map<Long, SampleBucket> map = new TreeMap<Long, SampleBucket>();

		if (category.equals("sessions")) {
			SampleBucket sessionsBucket = Util.createSessionsBucket(objectId,
					sequence);
			map.put(ONE_MINUTE_INTERVAL, sessionsBucket);
			return map;
		} else if (category.equals("lss")) {
			SampleBucket lssBucket = Util.createLSSBucket(session, objectId);
			map.put(ONE_MINUTE_INTERVAL, lssBucket);
			return map;
		} else {
			for (Map.Entry<String, Map<Long, SampleBucket>> entry : perfData
					.entrySet()) {
				if (entry.getKey().equalsIgnoreCase(category)) {
					map = entry.getValue();
				}
			}
		}

		return map;
	}

	public static Map<Long, SampleBucket> getBucketsForCategory(
			String category, String session) {
		// Always looks the category up in perfData ignoring case, "sessions" included, and returns
		// an empty TreeMap when nothing matches. A null category throws.
		Map<Long, SampleBucket> map = new TreeMap<Long, SampleBucket>();

		if (category.equals("sessions")) {
		}
		for (Map.Entry<String, Map<Long, SampleBucket>> entry : perfData
				.entrySet()) {
			if (entry.getKey().equalsIgnoreCase(category)) {
				map = entry.getValue();
			}
		}

		return map;
	}

	// Return ids and name of the objects
	public static Collection<HashMap<String, String>> getObjectNames(
			String[] objectIds, String objectCategory) {
		// Builds one map per id in input order, with the id used as both "id" and "name".
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < objectIds.length; i++) {
			HashMap<String, String> m = new HashMap<String, String>();
			m.put("id", objectIds[i]);
			m.put("name", objectIds[i]);
			list.add(m);
		}
		return list;
	}

	// Simple data retrieval method.
	public static <T> Collection<Map<String, T>> getData(SampleBucket b,
			String name, Date sTime, Date eTime, Sample.Metric m) {
		// Returns an empty list when the bucket lacks the object; otherwise it returns the
		// object's points for the metric within the range.
		Collection tBucket = new ArrayList<Map<String, T>>();
		GenericObject o = Util.getObjectFromBucket(name, b.data);
		if (o != null) {
			tBucket = o.getData(sTime, eTime, m);
		}
		return tBucket;
	}

	// Simple data retrieval method.
	public static Collection getMetricValues(SampleBucket b, String name,
			Date sTime, Date eTime, Sample.Metric m) {
		// Like getData on a bucket, but returns the raw metric values, and an empty list when the
		// object is missing.
		Collection<Double> tBucket = new ArrayList<Double>();
		GenericObject o = Util.getObjectFromBucket(name, b.data);
		if (o != null) {
			tBucket = o.getMetricValues(sTime, eTime, m);
		}
		return tBucket;
	}

	// Pops buckets off the stack and collects their data as long as the
	// bucket starts after the requested start time.
	public static <T> Collection<Map<String, T>> stitchData(
			Deque<SampleBucket> stack, String name, Date sTime, Date eTime,
			Sample.Metric m) {
		// Always reads the top bucket, then keeps popping while each bucket read starts after
		// sTime. Coarser buckets are added until one reaches back to the start or the stack runs
		// out. The stack must not be empty on entry, or pop throws.
		Collection<Map<String, T>> sampleList = new ArrayList<Map<String, T>>();
		boolean stitch = false;
		do {
			// Pop the bucket and process the data until the time frame
			SampleBucket b = stack.pop();
			Collection<Map<String, T>> tBucket = getData(b, name, sTime, eTime,
					m);

			sampleList.addAll(tBucket);

			if (b.startTime.after(sTime)) {
				stitch = true;
			} else
				stitch = false;
		} while (stitch && !stack.isEmpty());
		return sampleList;
	}

	// Aggregate the input data to the requested interval
	@SuppressWarnings("unchecked")
	public static <T> Collection<Map<String, T>> aggregateData(
			Collection<Map<String, T>> dataIn, long reqInterval) {
		// Averages points in groups of width reqInterval. Each group is emitted at its boundary
		// with the mean y, and the last group at the last x. reqInterval must be non-zero; getData
		// replaces zero with one minute first.
		long lastDataPoint, firstDataPoint, boundary;

		// Empty input is returned as the same collection.
		if (dataIn.isEmpty()) {
			return dataIn;
		}

		List<Map<String, T>> data = new ArrayList<Map<String, T>>(dataIn);
		Collections.sort(data, new Comparator<Map<String, T>>() {
			@SuppressWarnings("unchecked")
			public int compare(final Map<String, T> first,
					final Map<String, T> second) {
				// TODO: Null checking, both for maps and values
				Long firstValue = (Long) first.get("x");
				Long secondValue = (Long) second.get("x");
				return firstValue.compareTo(secondValue);
			}

		});

		// Works on a copy sorted by "x" and deduplicated, so the first and last elements hold the
		// extreme times.
		data = Util.checkResultSetForDuplicates(data);

		int dataLen = data.size();

		lastDataPoint = (Long) data.get(dataLen - 1).get("x");

		firstDataPoint = (Long) data.get(0).get("x");

		guiLog.info("D3_Performance_RPC.aggregateData", "lastDataPoint "
				+ lastDataPoint);
		guiLog.info("D3_Performance_RPC.aggregateData", "firstDataPoint "
				+ firstDataPoint);

		Collection<Map<String, T>> newData = new ArrayList<Map<String, T>>();
		double yValue = 0;
		long xValue = 0;
		int numSamples = 0;

		int numPoints = (int) Math.ceil((lastDataPoint - firstDataPoint)
				/ reqInterval);
		guiLog.info("D3_Performance_RPC.aggregateData", "numPoints "
				+ numPoints);

		// The first boundary is the next multiple of reqInterval above the first point: 1,000,000
		// with 300,000 gives 900,000 + 300,000 = 1,200,000. A first point already on a multiple,
		// such as 900,000, also gives 1,200,000.
		boundary = firstDataPoint - (firstDataPoint % reqInterval)
				+ reqInterval;

		guiLog.info("D3_Performance_RPC.aggregateData", "boundary " + boundary
				+ " reqInterval " + reqInterval);

		int remainingSamples = 0;
		// Group samples and average them
		for (int i = 0; i < dataLen; i++) {

			Map<String, T> dataPoint = data.get(i);

			long x = (Long) dataPoint.get("x");

			// Points on or before the boundary join the current group; "y" must be a Double.
			if (x <= boundary) {
				xValue += x;
				yValue += (Double) dataPoint.get("y");
				numSamples++;
				remainingSamples = numSamples;
				// Keep adding
			} else {

				// We have just crossed the boundary: create a sample with the
				// average of the samples collected so far

				if (numSamples > 0) {
					// The group is labelled with its boundary, not its mean x: points at 1,000,000
					// and 1,100,000 with boundary 1,200,000 become one point at x 1,200,000.
					long newX = boundary;
					double newY = yValue / numSamples;

					HashMap newSample = new HashMap();

					newSample.put("x", newX);
					newSample.put("y", newY);
					newData.add(newSample);
				}

				if (i < dataLen) {
					// After sending out new bunched up samples, note this value
					// as a sample value

					x = (Long) dataPoint.get("x");
					xValue = x;
					yValue = (Double) dataPoint.get("y");
					numSamples = 1;
					remainingSamples = numSamples;
					// Loop around till the boundary reaches the x value by
					// adding granularity
					while (x > boundary) {
						// Advances by whole intervals until the boundary is at or after the point,
						// and no points are emitted for the empty intervals skipped. For x
						// 1,900,000 from boundary 1,200,000 the new boundary is 2,100,000.
						boundary = boundary + reqInterval;
					}

					if (x > boundary) {
						guiLog.info("D3_Performance_RPC.aggregateData",
								"Invalid boundary :" + boundary + " x:" + x);
					}

				}

			}

		}

		// gather the remaining data
		if (numSamples > 0) {
			// The group still open after the loop is labelled with the last point's x rather than
			// a boundary.
			long newX = lastDataPoint;
			double newY = yValue / remainingSamples;

			HashMap newSample = new HashMap();

			newSample.put("x", newX);
			newSample.put("y", newY);
			newData.add(newSample);
			guiLog.info("D3_Performance_RPC.aggregateData", "LastDataPoint: "
					+ newX + " , " + newY);

			data = (List) newData;
			dataLen = data.size();
			lastDataPoint = (Long) data.get(dataLen - 1).get("x");
			firstDataPoint = (Long) data.get(0).get("x");
		}

		return newData;
	}

	/**
	 * Merges several objects' series into one line. For each interval it averages every object's
	 * points up to the boundary. When thresholds are given, it lists up to
	 * MAX_OBJECTS_IN_ALERTING_POINT objects beyond them in minData and maxData. Each object's list
	 * is sorted in place; an object with no points is left out.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Collection<Map<String, T>> computeAverageValues(
			ArrayList<HashMap<String, Object>> allData, long reqInterval,
			Thresholds thresholds) {
		long lastDataPoint = 0, firstDataPoint = 0, boundary;

		Collection<Map<String, T>> newData = new ArrayList<Map<String, T>>();
		int largestDataArraySize = 0;
		int numObjects = allData.size();
		boolean checkThresholds = false;
		Map<String, Object> allObjects = new HashMap<String, Object>();
		// First pass: sorts and deduplicates each object's list, drops empty ones, and tracks the
		// earliest first x and latest last x across the objects kept. The first object kept seeds
		// both values.
		for (int i = 0; i < numObjects; i++) {
			List<Map<String, T>> data = new ArrayList<Map<String, T>>();
			data = (List<Map<String, T>>) allData.get(i).get("data");
			Collections.sort(data, new Comparator<Map<String, T>>() {
				@SuppressWarnings("unchecked")
				public int compare(final Map<String, T> first,
						final Map<String, T> second) {
					// TODO: Null checking, both for maps and values
					Long firstValue = (Long) first.get("x");
					Long secondValue = (Long) second.get("x");
					return firstValue.compareTo(secondValue);
				}

			});
			data = Util.checkResultSetForDuplicates(data);
			if (data.isEmpty()) {
				continue;
			}
			String id = (String) allData.get(i).get("id");

			// An empty allObjects means no object has been kept yet.
			if (allObjects.isEmpty()) {
				firstDataPoint = (Long) data.get(0).get("x");
				lastDataPoint = (Long) data.get(data.size() - 1).get("x");
				largestDataArraySize = data.size();
			} else {
				firstDataPoint = (firstDataPoint < (Long) data.get(0).get("x")) ? firstDataPoint
						: (Long) data.get(0).get("x");
				lastDataPoint = (lastDataPoint > (Long) data.get(data.size() - 1)
						.get("x")) ? lastDataPoint
						: (Long) data.get(data.size() - 1).get("x");

				largestDataArraySize = (largestDataArraySize > data.size()) ? largestDataArraySize
						: data.size();
			}
			allObjects.put(id, data);
		}
		int upperCritical = 0;
		int upperWarning = 0;
		int lowerCritical = 0;
		int lowerWarning = 0;
		// Without thresholds, minData and maxData stay empty for every point.
		if (thresholds != null) {
			checkThresholds = true;
			upperCritical = thresholds.upperCritical;
			upperWarning = thresholds.upperWarning;
			lowerCritical = thresholds.lowerCritical;
			lowerWarning = thresholds.lowerWarning;
		}
		double yValue = 0;
		long xValue = 0;
		int numSamples = 0;

		// Zero defaults to one minute, and the first boundary is the next multiple above the
		// earliest point, as in aggregateData.
		reqInterval = reqInterval == 0 ? ONE_MINUTE_INTERVAL : reqInterval;
		boundary = firstDataPoint - (firstDataPoint % reqInterval)
				+ reqInterval;
		Map<String, Object> delList = new HashMap<String, Object>();
		// Produces at most one point per boundary below the latest x. With first 1,000,000, last
		// 1,250,000 and interval 300,000, only boundary 1,200,000 is processed.
		while (boundary < lastDataPoint) {

			ArrayList<Map<String, Object>> minData = new ArrayList<Map<String, Object>>();
			ArrayList<Map<String, Object>> maxData = new ArrayList<Map<String, Object>>();
			double maxValue = 0;
			double minValue = 0;

			// yValue, numSamples, minValue and maxValue are pooled across all objects for this
			// interval. The point is therefore the mean of every sample, not the mean of
			// per-object means.
			for (Map.Entry<String, Object> e : allObjects.entrySet()) {

				String id = e.getKey();
				List<Map<String, T>> object = (List<Map<String, T>>) e
						.getValue();

				ArrayList<Object> indices = new ArrayList<Object>();
				for (Map<String, T> dataPoint : object) {

					long x = (Long) dataPoint.get("x");

					double y = (Double) dataPoint.get("y");

					// Each list is sorted, so the scan stops at the first point past the boundary;
					// points from earlier intervals were already removed.
					if (x <= boundary) {

						xValue += x;

						yValue += y;

						numSamples++;
						// After deduplication, indexOf finds this point; its index is saved for
						// removal once the output point is built.
						int index = object.indexOf(dataPoint);
						if (index != -1) {
							indices.add(new Integer(index));
						}

						if (numSamples == 1) {
							// min and max value will be equal if this is the
							// first sample being considered
							minValue = y;
							maxValue = y;
						} else {

							// check for max and min
							minValue = (y < minValue) ? y : minValue;
							maxValue = (y > maxValue) ? y : maxValue;
						}
						if (checkThresholds == true) {
							// Testing both lower thresholds lists any value below the higher of
							// the two: with lowerWarning 20 and lowerCritical 10, y 15 is listed.
							// Likewise, any value above the lower of the two upper thresholds is
							// listed.
							if (y < lowerCritical || y < lowerWarning) {

								HashMap<String, Object> newMin = new HashMap<String, Object>();
								newMin.put("name", id);
								newMin.put("id", id);
								newMin.put("value", new Double(y));
								minData = updateMinDataArray(minData, newMin);

							}

							if (y > upperCritical || y > upperWarning) {
								HashMap<String, Object> newMax = new HashMap<String, Object>();
								newMax.put("name", id);
								newMax.put("id", id);
								newMax.put("value", new Double(y));
								maxData = updateMaxDataArray(maxData, newMax);

							}
						}
					} else {
						// Stores the indices before the break; objects scanned to the end get
						// theirs stored after the loop.
						delList.put(id, indices);
						break; // dont check this object anymore, we have
								// already summed up the samples within this
								// interval
					}

				}
				delList.put(id, indices);

			}

			// An interval with no samples from any object yields no point.
			if (numSamples > 0) {
				long newX = boundary;
				double newY = yValue / numSamples;
				HashMap newSample = new HashMap();
				newSample.put("x", newX);
				newSample.put("y", newY);
				newSample.put("min", minValue);
				newSample.put("max", maxValue);
				newSample.put("minData", minData);
				newSample.put("maxData", maxData);
				newData.add(newSample);
			}
			// delete the processed data

			for (String id : allObjects.keySet()) {
				List<Map<String, T>> data = (List<Map<String, T>>) allObjects
						.get(id);
				List<Integer> indices = new ArrayList<Integer>();
				if (delList.containsKey(id)) {
					indices = (List<Integer>) delList.get(id);
				}

				if (indices != null && indices.size() > 0) {
					// Remove from the highest index down so that the
					// remaining indices stay valid
					for (int k = indices.size() - 1; k >= 0; k--) {
						Integer index = indices.get(k);

						if (index >= 0 && index < data.size()) {
							data.remove((int) index);
						}
					}
				}
			}
			// Sums reset for each boundary; min and max are reseeded by the first sample of the
			// next interval.
			xValue = 0;
			yValue = 0;
			numSamples = 0;

			boundary += reqInterval;

		}

		return newData;
	}

	public static ArrayList updateMinDataArray(
			ArrayList<Map<String, Object>> minArray, Map<String, Object> newMin) {
		Map<String, Object> m;
		double currValue;
		double min = (Double) newMin.get("value");
		String id = (String) newMin.get("id");
		String tempId;
		boolean replace = false;
		int maxIndex = 0;

		for (int i = 0; i < minArray.size(); i++) {
			m = minArray.get(i);
			tempId = (String) m.get("id");
			if (id.equalsIgnoreCase(tempId)) {

				currValue = (Double) m.get("value");
				if (min < currValue) {
					maxIndex = i;
					replace = true;
				} else {
					// An id already listed with an equal or lower value keeps its entry unchanged.
					return minArray;
				}
				break;
			}
		}

		if (replace == true) {
			minArray.remove(maxIndex);
			minArray.add(newMin);
		} else {

			if (minArray.size() < MAX_OBJECTS_IN_ALERTING_POINT) {
				minArray.add(newMin);
			} else {

				double maxValue = 0;
				for (int i = 0; i < minArray.size(); i++) {

					m = minArray.get(i);
					currValue = (Double) m.get("value");

					if (i == 0) {
						maxIndex = i;
						maxValue = currValue;
					} else {
						if (currValue > maxValue) {
							maxIndex = i;
							maxValue = currValue;
						}
					}
				}

				if (maxValue > min) {
					minArray.remove(maxIndex);
					minArray.add(newMin);
				}
			}
		}
		return minArray;

	}

	public static ArrayList updateMaxDataArray(
			ArrayList<Map<String, Object>> maxArray, Map<String, Object> newMax) {
		Map<String, Object> m;
		double currValue;
		double max = (Double) newMax.get("value");
		String id = (String) newMax.get("id");
		String tempId;
		boolean replace = false;
		int minIndex = 0;

		for (int i = 0; i < maxArray.size(); i++) {
			m = maxArray.get(i);
			tempId = (String) m.get("id");
			if (id.equalsIgnoreCase(tempId)) {

				currValue = (Double) m.get("value");
				if (max > currValue) {
					minIndex = i;
					replace = true;
				} else {
					return maxArray;
				}
				break;
			}
		}

		if (replace == true) {
			maxArray.remove(minIndex);
			maxArray.add(newMax);
		} else {

			if (maxArray.size() < MAX_OBJECTS_IN_ALERTING_POINT) {
				maxArray.add(newMax);
			} else {

				double minValue = 0;

				for (int i = 0; i < maxArray.size(); i++) {

					m = maxArray.get(i);
					currValue = (Double) m.get("value");

					if (i == 0) {
						minIndex = i;
						minValue = currValue;
					} else {
						if (currValue < minValue) {
							minIndex = i;
							minValue = currValue;
						}
					}
				}

				if (minValue < max) {
					maxArray.remove(minIndex);
					maxArray.add(newMax);
				}
			}
		}
		return maxArray;

	}

	public static DataResponseBean setResponseValues(
			List<DataResponseBean> allResponses, DataResponseBean response) {
		// Takes line name, granularity and firstXDataPoint from the first response. Across all
		// responses it keeps the largest finest granularity, the latest firstX and the earliest
		// lastX, which is the span every object shares: firstX 100 and 200 with lastX 900 and 800
		// give 200 and 800. An empty list gives zero for these values.
		DataResponseBean result = new DataResponseBean<>();
		long finestGranularity = 0, firstX = 0, lastX = 0, firstXDataPoint = 0;

		for (int i = 0; i < allResponses.size(); i++) {
			DataResponseBean b = allResponses.get(i);
			if (i == 0) {
				result.setLineName(b.getLineName());
				result.setGranularity(b.getGranularity());
				finestGranularity = b.getFinestGranularity();
				firstX = b.getFirstX();
				lastX = b.getLastX();
				firstXDataPoint = b.getFirstXDataPoint();

			} else {
				finestGranularity = (finestGranularity < b
						.getFinestGranularity()) ? b.getFinestGranularity()
						: finestGranularity;
				firstX = (firstX < b.getFirstX()) ? b.getFirstX() : firstX;
				lastX = (lastX > b.getLastX()) ? b.getLastX() : lastX;
			}
		}

		result.setFinestGranularity(finestGranularity);
		result.setFirstX(firstX);
		result.setLastX(lastX);
		result.setFirstXDataPoint(firstXDataPoint);
		return result;

	}

	public static double getMetricValueForObject(SampleBucket bucket,
			String category, String object, String metric, long[] domain) {
		// Averages the metric from the domain start, or the bucket start, up to now and rounds to
		// two decimals: 1.234 and 2.0 give 1.617, then round(161.7) = 162, so 1.62. With no
		// values, 0/0 is NaN and Math.round(NaN) is 0, so 0.0 is returned.
		double value = 0.0;
		long endTime = new Date().getTime();
		long startTime = getStartTime(domain, bucket);
		Collection<Double> data = new ArrayList<Double>();

		data = getMetricValues(bucket, object, new Date(startTime), new Date(
				endTime), getMetric(metric));

		for (Double d : data) {
			value += d;
		}

		value /= data.size();
		value = (double) (Math.round(value * 100)) / 100;

		return value;
	}

	public static long getFirstXValueForObject(
			Collection<SampleBucket> buckets, String object, String metric) {
		// Finds the earliest first-sample time of the object over all buckets, treating each
		// object's first sample as its earliest. If no bucket holds a sample for it, firstX stays
		// null and the return throws NullPointerException.
		Date firstX = null;
		for (SampleBucket bucket : buckets) {
			GenericObject o = Util.getObjectFromBucket(object, bucket.data);
			if (o == null) {
				continue;
			}
			// The samples list could potentially be empty
			if (!(o.samples.isEmpty())) {
				if (firstX == null) {
					// This is the 1st set of values, so just use it as is
					firstX = o.samples.get(0).getSampleTime();
				} else {
					// Check if any of the new values are less than value set
					// earlier
					firstX = new Date(Math.min(o.samples.get(0).getSampleTime()
							.getTime(), firstX.getTime()));
				}
			}
		}
		return firstX.getTime();
	}

	public static long getLastXValueForObject(Collection<SampleBucket> buckets,
			String object, String metric) {
		// Finds the latest last-sample time across buckets from each object's last sample; it
		// throws in the same way when no bucket has a sample.
		Date lastX = null;
		for (SampleBucket bucket : buckets) {
			GenericObject o = Util.getObjectFromBucket(object, bucket.data);
			if (o == null) {
				continue;
			}
			// The samples list could potentially be empty
			if (!(o.samples.isEmpty())) {
				if (lastX == null) {
					// This is the 1st set of values, so just use it as is
					lastX = o.samples.get(o.samples.size() - 1)
							.getSampleTime();
				} else {
					// Check if any of the new values are more than value set
					// earlier
					lastX = new Date(Math.max(o.samples.get(o.samples.size() - 1)
							.getSampleTime().getTime(), lastX.getTime()));
				}
			}
		}
		return lastX.getTime();
	}

	/**
	 * A null or empty domain means the bucket's own start.
	 */
	private static long getStartTime(long[] domain, SampleBucket b) {
		if (domain == null || domain.length == 0) {
			return b.startTime.getTime();
		} else {
			return domain[0];
		}
	}

	private static SampleBucket getBucketForDomain(
			Map<Long, SampleBucket> buckets, long[] domain) {
		assert domain != null;

		// Picks the first bucket in map order whose start is strictly before domain[0], or else
		// the last bucket. In an ascending TreeMap that is the finest bucket reaching back before
		// the start. An empty map gives null.
		SampleBucket result = null;
		int i = 0;
		long endTime = new Date().getTime();
		Date startTime = new Date(domain[0]);

		for (SampleBucket b : buckets.values()) {
			i++;
			if (b.startTime.before(startTime) || i == buckets.size()) {
				result = b;
				break;
			}
		}

		return result;
	}

	public static List<Map<String, Object>> getPerfObjectsForCategory(
			String category, Object[] metrics, long[] domain, String session) {

		List<Map<String, Object>> perfObjects = new ArrayList<Map<String, Object>>();

		// Any non-null category other than "sessions" (case-sensitive) is answered by
		// Util.createLSSTable for the session. A null category goes on to the perfData lookup,
		// which throws.
		if (category != null && !category.equals("sessions")) {
			List<Map<String, Object>> perf = Util.createLSSTable(session);
			return perf;
		}
		Map<Long, SampleBucket> buckets = getBucketsForCategory(category,
				session);
		SampleBucket bucket = null;
		// Without a domain the one-hour bucket is used; if it is absent, the result is an empty
		// list.
		if (domain == null || domain.length == 0) {
			bucket = buckets.get(ONE_HOUR_INTERVAL);
		} else {
			bucket = getBucketForDomain(buckets, domain);
		}

		if (bucket != null) {
			Collection<GenericObject> objects = bucket.data;
			for (GenericObject obj : objects) {
				Map<String, Object> bean = new HashMap<String, Object>();
				bean.put("id", obj.objectID);
				bean.put("name", obj.objectID);
				// Each metric becomes a key holding its rounded mean. firstX and lastX are
				// recomputed for each metric, but their computation does not depend on it.
				for (Object m : metrics) {
					String metric = m.toString();
					double value = getMetricValueForObject(bucket, category,
							obj.objectID, metric, domain);
					bean.put(metric, value);
					bean.put("firstX", getFirstXValueForObject(buckets.values(),
							obj.objectID, metric));
					bean.put("lastX", getLastXValueForObject(buckets.values(),
							obj.objectID, metric));
				}
				perfObjects.add(bean);
			}
		}
		return perfObjects;
	}
}
