package com.ibm.evo.servlets;

import com.ibm.evo.grid.GridSnapshotManager;
import com.ibm.evo.json.annotations.DetailedProperty;
import com.ibm.evo.json.helpers.BeanUtils;
import com.ibm.evo.rpc.dojo.QueryReadStore;
import com.ibm.evo.util.ServletUtils;
import com.ibm.evo.util.log.EvoLogger;
import com.ibm.evo.util.log.IEvoLogger;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Subclass implementing the doPost method in order to offer paging, sorting
 * and filtering helpers for grid data.
 * 
 * Paging uses the "start" and "count" request parameters. Responses are sent
 * as a JSON serialized QueryReadStore with content type application/json.
 * 
 * The actual request handling is left to subclass implementations.
 */
public abstract class BaseGridDataHandler extends HttpServlet {
	private static IEvoLogger logwriter = EvoLogger.getLogger();

	private static final long serialVersionUID = 1L;
	private static final String DEFAULT_PRIMARY_KEY = "id";
	
	private static final ThreadLocal<Locale> requestLocale = new ThreadLocal<Locale>();
	/**
	 * Non-final and static, so a change by any subclass applies to every handler in the class
	 * loader.
	 */
	protected static String DEFAULT_SORT_FIELD = "name";

	protected enum BooleanOperator {
		OR(0),
		AND(1);
		
		private int precedence;

		BooleanOperator(int p) {
			precedence = p;
		}
	}
	
	protected enum MatchType {
		GT,
		LT,
		GTE,
		LTE,
		NE,
		CONTAINS,
		EQUALS,
		NOT_EQUALS
	}

	public static enum SortDirection {
		ASCENDING,
		DESCENDING
	}
	
	protected static final String PARAM_START = "start";
	protected static final String PARAM_COUNT = "count";
	protected static final String PARAM_SORT = "sort";
	protected static final String PARAM_MODIFIED = "modified";
	protected static final String PARAM_FILTER = "filter";
	protected static final String PARAM_ADV_FILTER = "advFilter";
	
	protected static final String PARAM_FIELD_NAME = "fieldName";
	protected static final String PARAM_FILTER_FIELD = "filterField";
	
	protected static final String PARAM_PANEL_KEY = "panelKey";
	protected static final String PARAM_REFRESH = "refresh";

	protected Class<?> dataClass = null;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Unauthenticated requests get 401 with no body, and neither the locale nor handlePost is
		// touched.
		if (!isAuthenticated(req, resp)) {
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}

		/*
		 * Stores the locale of the current request
		 */
		requestLocale.set(req.getLocale());

		handlePost(req, resp);
	}

	/**
	 * Determines whether the request may be handled.
	 * 
	 * @param req
	 * @param resp
	 * @return true if the user is authenticated
	 * @throws ServletException
	 * @throws IOException
	 */
	abstract protected boolean isAuthenticated(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;

	/**
	 * After determining if the user is authenticated the servlet implementation
	 * will handle the request. Any filtering and sorting should be done in the
	 * subclass
	 * 
	 * @param req
	 * @param resp
	 * @throws ServletException
	 * @throws IOException
	 */
	abstract protected void handlePost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException;
	
	/**
	 * Returns the Comparator responsible for comparing String objects
	 * @return the String comparator
	 */
	protected Comparator getLocaleComparator() {
		// Collections.sort treats a null comparator as natural ordering.
		Locale currentLocale = requestLocale.get();
		if (currentLocale == null) {
			// No request has set a locale yet
			return null;
		}
		
		return Collator.getInstance(currentLocale);
	}

	protected interface SnapshotKeyPrefix {
		public String name();
	}
	
	/**
	 * Returns the snapshot associated with the supplied panelKey. If refresh is
	 * specified in the request the cached object is discarded and null is
	 * returned, otherwise the previously stored object will be returned.
	 * 
	 * @param request
	 * @return either null or the cached data
	 */
	protected Object getSnapshot(HttpServletRequest request, SnapshotKeyPrefix snapshotKeyPrefix) {
		String compositeKey = getCompositeKey(request, snapshotKeyPrefix);
		if (compositeKey == null) {
			return null;
		}

		// The key is the prefix name followed by panelKey, e.g. prefix USERS and panelKey p1 give
		// "USERSp1". Without panelKey nothing is read or stored.
		Object items = GridSnapshotManager.get(compositeKey);

		// refresh only discards an existing entry. The caller then sees null and must rebuild and
		// store the data.
		if (items != null && "true".equals(getRequestValue(request, PARAM_REFRESH))) {

			// Remove it from the cache
			GridSnapshotManager.remove(compositeKey);

			items = null;
		}

		return items;
	}

	/**
	 * Store the supplied data in the GridSnapshotManager under the key built
	 * from the prefix and the panelKey request parameter
	 * 
	 * @param request
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void setSnapshot(HttpServletRequest request, SnapshotKeyPrefix snapshotKeyPrefix, Object items) throws ServletException, IOException {

		String compositeKey = getCompositeKey(request, snapshotKeyPrefix);
		if (compositeKey == null) {
			return;
		}

		GridSnapshotManager.add(compositeKey, items);
	}
	
	private String getCompositeKey(HttpServletRequest request, SnapshotKeyPrefix snapshotKeyPrefix) {
		String panelKey = null;

		if (null == (panelKey = getRequestValue(request, PARAM_PANEL_KEY))) {
			logwriter.logDebug("Could not find panelKey request parameter");
			return null;
		}

		return snapshotKeyPrefix.name() + panelKey;
	}

    /**
	 * Could be used by subclasses to retrieve POJO objects.  dataClass must be set.
	 * @param name
	 * @return
	 */
	protected Method getCustomFieldGetter(String name) {
		if (name == null || name.length() == 0)
			return null;
		
		return BeanUtils.getPropertyGetter(dataClass, name);
    }

    protected Method getCustomFieldGetter(Class<?> clazz, String name) {
		if (name == null || name.length() == 0)
			return null;
		
		return BeanUtils.getPropertyGetter(clazz, name);
    }
	
	/**
	 * Returns a case insensitive Pattern regex object to filter data on.
	 * 
	 * @param filter
	 * @return
	 */
	protected Pattern getPattern(JSONObject filter) {
		String query = (String) filter.get("query");
		
		// default to exactMatch off
		Boolean exactMatch = (Boolean) filter.get("exactMatch");
		
		Pattern p = null;
		if (query != null && query.length() > 0) {
			// Wildcards are added unless exactMatch is true, because matches() must cover the
			// whole value. Quoting keeps the query literal, so "a.b" matches only a literal dot.
			String wildcard = (exactMatch == null || exactMatch.equals(Boolean.valueOf(false)) ? ".*" : "");
			p = Pattern.compile(wildcard + Pattern.quote(query) + wildcard, Pattern.CASE_INSENSITIVE
					| Pattern.DOTALL
					| Pattern.MULTILINE);
		}
		return p;
	}	
	
	protected boolean evalMatchingExpr(JSONObject expr, Object object) {
		boolean resp = false;
		try {
			Object result = null;
			String propertyName = (String) expr.get(PARAM_FIELD_NAME);

			// The value is looked up through IMatchable first, then as a Map key, then through an
			// annotated getter.
			if (object instanceof IMatchable) {
				result = ((IMatchable)object).getPropertyValue(propertyName);
			} else if (object instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> o = (Map<String, Object>) object;
				result = o.get(propertyName);
			} else {
				// otherwise try to find a getter
				Method method = getCustomFieldGetter(object.getClass(), propertyName);
				if (method != null)
					result = method.invoke(object);
			}

			// A missing value fails every match type, NOT_EQUALS included.
			if (result == null) {
			    return false;
			}

			Object query = expr.get("query");

			// Doubles are rounded to Long so they can take part in the Long comparisons, e.g. 2.5
			// becomes 3 and 2.4 becomes 2.
			if (result instanceof Double) {
				result = (Double)result;
				result = Long.valueOf(Math.round((Double)result));
			}
			
			// An unknown or missing matchType throws inside the try and yields false. GT, LT, GTE,
			// LTE and NE cast both sides to Long, so any other type ends the same way.
			switch (MatchType.valueOf((String) expr.get("matchType"))) {
			case GT:
				resp = (Long) result > (Long) query;
				break;
			case LT:
				resp = (Long) result < (Long) query;
				break;
			case GTE:
				resp = (Long) result >= (Long) query;
				break;
			case LTE:
				resp = (Long) result <= (Long) query;
				break;
			case NE:
				resp = !((Long) result).equals((Long) query);
				break;
            case EQUALS:
            	// String forms are compared, so Long 5 equals the query "5".
            	resp = result.toString().equals(query.toString());
            	break;
            case NOT_EQUALS:
            	resp = !result.toString().equals(query.toString());
            	break;
            case CONTAINS:
            	Pattern p = Pattern.compile(".*" + Pattern.quote(String.valueOf((String)query)) + ".*", Pattern.CASE_INSENSITIVE
						| Pattern.DOTALL
						| Pattern.MULTILINE);
        		String resultString = result.toString();
        		if (resultString != null) {
                	resp = p.matcher(resultString).matches();
        		}
            	break;
			}
		} catch (Exception e) {
			logwriter.logException(e, "Expression is malformed");
		}

		return resp;
	}
	
	@SuppressWarnings("unchecked")
	protected boolean evalAdvExpr(ArrayList<JSONObject> complexExpr, Object object) {
		return evalAdvExprHelper(complexExpr, object, Integer.valueOf(0), null, 0);
	}

	@SuppressWarnings("unchecked")
	private boolean evalAdvExprHelper(ArrayList<JSONObject> complexExpr, Object object, Integer index, Boolean lhs, int minPrecedence) {
		if (lhs == null) {
			lhs = evalMatchingExpr(complexExpr.get(index++), object);
		}
		
		BooleanOperator op = null;
		for (; index < complexExpr.size()-1; index++) {
			try {
				op = BooleanOperator.valueOf((String)complexExpr.get(index).get("op"));
			}
			catch (Exception e) {
				logwriter.logException(e, "JSONObject could not be parsed into a BooleanOperator");
			}

			// short circuit the OR is true condition
			if(op == BooleanOperator.OR && lhs) {
				return true;
			}

			if(op.precedence < minPrecedence) {
				// undo this increment, so that the main loop can properly advance
				index--;
				break;
			}
			// get the next predicate
			Boolean rhs = evalMatchingExpr(complexExpr.get(++index), object);
			
			// get the next operator
			BooleanOperator nextOp = null;
			if (index < complexExpr.size() - 1) {
				try {
					nextOp = BooleanOperator.valueOf((String)complexExpr.get(index + 1).get("op"));
				}
				catch (Exception e) {
					logwriter.logException(e, "JSONObject could not be parsed into a BooleanOperator");
				}
			}

			// A tighter operator follows, so the right side is first combined with the predicates
			// it binds.
			if (nextOp != null && nextOp.precedence > op.precedence) {
				rhs = evalAdvExprHelper(complexExpr, object, index + 1, rhs, nextOp.precedence);
				index = skipBoundTerms(complexExpr, index, nextOp.precedence);
			}
			
			if (op == BooleanOperator.OR ) {
				lhs = lhs || rhs;
			} else {
				// if the short circuit check fails, we can only have an AND, since an
				// OR that was true would have returned already in the OR check above
				lhs = lhs && rhs;
			}
		}
		return lhs;
	}

	private int skipBoundTerms(ArrayList<JSONObject> complexExpr, int index, int minPrecedence) {
		while (index < complexExpr.size() - 1) {
			BooleanOperator next;
			try {
				next = BooleanOperator.valueOf((String) complexExpr.get(index + 1).get("op"));
			} catch (Exception e) {
				break;
			}
			if (next.precedence < minPrecedence) {
				break;
			}
			index += 2;
		}
		return index;
	}

	/**
	 * Match a single property for the given record
	 * 
	 * @param method
	 * @param object
	 * @param p
	 * @return
	 */
	protected boolean isMatching(Method method, Object object, Pattern p) {
		// A null getter means the property is not filtered, so every record matches.
		if (method == null)
			return true;

		boolean found = false;
		try {
       		Object result = method.invoke(object);
           	if (result != null) {
           		String resultString = result.toString();
           		if (resultString != null) {
                   	found = p.matcher(resultString).matches();
           		}
           	}
		}
    	catch (Exception e) {
			// A reflection failure counts as no match.
			logwriter.logException(e, "Reflection error");
    	}

		return found;
	}
	
	public interface SortCriteria {
		public SortDirection getSortDirection();
		
		public String getSortPropertyName();
	}
	
	/**
	 * Sort criteria parsed from a property name, optionally prefixed with "-"
	 * for descending order, e.g. "-name".
	 */
	public class BaseSortCriteria implements SortCriteria {
		
		private final String criteriaString;
		
		public BaseSortCriteria(String criteriaString) {
			this.criteriaString = criteriaString;
		}
		
		public String getCriteriaString() {
			return criteriaString;
		}
		
		@Override
		public SortDirection getSortDirection() {
			// "-name" gives DESCENDING and property "name". Anything else is ascending.
			if (getCriteriaString().startsWith("-")) {
				return SortDirection.DESCENDING;
			} else {
				return SortDirection.ASCENDING;
			}
		}
		
		@Override
		public String getSortPropertyName() {
			if (getCriteriaString().startsWith("-")) {
				return getCriteriaString().substring(1);
			} else {
				return getCriteriaString();
			}
		}
	}
	
	/**
	 * The basic Comparator implementation for simple sorting. Handles nulls,
	 * numbers and enums. Subclasses can provide better comparative logic.
	 */
	protected static class BaseComparator implements Comparator<Object> {
		
		private final PropertyValueGetter getter;
		private final SortCriteria criteria;
		private final PropertyValueGetter tieBreakGetter;
		
		public BaseComparator(PropertyValueGetter getter, SortCriteria criteria) {
			this(getter, criteria, null);
		}
		
		public BaseComparator(PropertyValueGetter getter, SortCriteria criteria, PropertyValueGetter tieBreakGetter) {
			this.getter = getter;
			this.criteria = criteria;
			this.tieBreakGetter = tieBreakGetter;
		}
		
		public SortCriteria getSortCriteria() {
			return criteria;
		}

		/**
		 * Basic compare() implementation that returns 0 for null matches (if
		 * that is the case), -1 or 1 if either or the arguments are null,
		 * otherwise compares numbers, enum names or lower case string values.
		 * 
		 * @param sortProperty1 left side
		 * @param sortProperty2 right side
		 * @return a negative value, 0, or a positive value
		 */
		public static int defaultCompareBehavior(Object sortProperty1, Object sortProperty2) {
			
			try {
				if (sortProperty1 != null) {
					if (sortProperty2 != null) {
						// Compare numbers differently than strings
						if (sortProperty1 instanceof Number) {
							// Numbers are compared through their string forms parsed as double, so
							// Integer 2 and Long 10 compare by value. A non-numeric right side
							// throws and compares as 0.
							return Double.compare(Double.parseDouble(sortProperty1.toString()), Double.parseDouble(sortProperty2.toString()));
						} 
						else if (sortProperty1 instanceof Enum) {
							// If the right side is not an Enum the cast throws and the pair
							// compares as 0.
							return ((Enum)sortProperty1).name().compareTo(((Enum)sortProperty2).name());
						}
						else {
							return sortProperty1.toString().toLowerCase().compareTo(sortProperty2.toString().toLowerCase());
						}
					} else {
						// Nulls sort first
						return 1;
					}
				} else {
					// Nulls sort first
					if (sortProperty2 != null) {
						return -1;
					} else {
						return 0;
					}
				}
			} catch (Exception e) {
				logwriter.logException(e);
				return 0;
			}
		}
		
		/**
		 * Returns the actual object that will undergo the comparison. Can be
		 * reimplemented if a more complicated algorithm is needed (such as
		 * string slicing).
		 * 
		 * By default the returned value is pulled by the supplied
		 * PropertyValueGetter.
		 * 
		 * @param sortObject
		 * @return property object used for comparison
		 */
		public Object getSortProperty(Object sortObject) {
			return getter.getPropertyValue(sortObject);
		}
		
		/**
		 * Simple wrapper around the _compare() method
		 * 
		 * @see _compare()
		 */
		@Override
		public int compare(Object object1, Object object2) {
			// The logic for all subclass comparisons is in the
			// _compare method
			return _compare(object1, object2);
		}

		/**
		 * Compares the sort properties of both objects using
		 * defaultCompareBehavior. If they are equal and a tie break getter is
		 * set, the tie break properties are compared instead. Returns 0 if the
		 * sort properties cannot be retrieved.
		 * 
		 * @param object1
		 *            left side
		 * @param object2
		 *            right side
		 * @return a negative value, 0, or a positive value
		 */
		public int _compare(Object object1, Object object2) {
			Object sortProperty1 = null;
			Object sortProperty2 = null;

			try {
				sortProperty1 = getSortProperty(object1);
				sortProperty2 = getSortProperty(object2);
			} catch (Exception e) {
				logwriter.logException(e);
				return 0;
			}
			int res = defaultCompareBehavior(sortProperty1, sortProperty2);
			
			// On a tie, the values read by tieBreakGetter decide the order.
			if (res == 0 && tieBreakGetter != null) {
				sortProperty1 = tieBreakGetter.getPropertyValue(object1);
				sortProperty2 = tieBreakGetter.getPropertyValue(object2);
				res = defaultCompareBehavior(sortProperty1, sortProperty2);
			}
			
			return res;
		}
	}
	
	/**
	 * Sorts the list by the property named in the sort string, using dataClass
	 * to look up the getter. A leading "-" sorts descending.
	 * 
	 * @see BaseComparator
	 */
	protected void sortList(List beanList, String sortString) {
		// Extension point only caters for simple sorting
		sortList(dataClass, beanList, sortString);
	}
	
	protected void sortList(Class<?> classReference, List list, String sortString, Comparator comparator) {
		sortList(classReference, list, new BaseSortCriteria(sortString), comparator);
	}

	/**
	 * Simple sorting function that is using Collections.sort on the collection. Sorts using the
	 * supplied comparator, reversed if the criteria are descending. Extending classes can
	 * override this for more complex comparison logic.
	 * 
	 * @param list
	 *            the List used for sorting
	 * @param criteria
	 * @param comparator
	 */
	protected void sortList(Class<?> classReference, List list, SortCriteria criteria, Comparator comparator) {
		// Reversing the whole comparator also reverses the tie-break and null order, so nulls come
		// last when descending.
		Collections.sort(list, criteria.getSortDirection() == SortDirection.ASCENDING ? comparator : Collections.reverseOrder(comparator));
	}

    protected void sortList(Class<?> classReference, List beanList, String sortString) {
    	SortCriteria criteria = new BaseSortCriteria(sortString);
    	
		final String sortPropertyName = criteria.getSortPropertyName();
		final Method getSortPropertyMethod = BeanUtils.getPropertyGetter(classReference, sortPropertyName);
		
		PropertyValueGetter propertyGetter = null;
		
		propertyGetter = new PropertyValueGetter() {
				
			@Override
			public Object getPropertyValue(Object propertyContainer) {
				try {
					Object value = getSortPropertyMethod.invoke(propertyContainer, (Object[]) null);
					return value;
				} catch (IllegalArgumentException e) {
					// If the method cannot be accessed by reflection return a null object
					return null;
				} catch (IllegalAccessException e) {
					return null;
				} catch (InvocationTargetException e) {
					return null;
				}
			}
		};
		
		PropertyValueGetter defaultSortPropertyGetter = null;
		
		// If the sort property name is not the default sort field get the value for additional comparisons
		if (sortPropertyName != DEFAULT_SORT_FIELD || getSortPropertyMethod == null) {
			final Method getDefaultSortPropertyMethod = BeanUtils.getPropertyGetter(classReference, DEFAULT_SORT_FIELD);
			defaultSortPropertyGetter = new PropertyValueGetter() {
				
				@Override
				public Object getPropertyValue(Object propertyContainer) {
					try {
						Object value = getDefaultSortPropertyMethod.invoke(propertyContainer, (Object[]) null);
						return value;
					} catch (IllegalArgumentException e) {
						// If the method cannot be accessed by reflection return a null object
						return null;
					} catch (IllegalAccessException e) {
						return null;
					} catch (InvocationTargetException e) {
						return null;
					}
				}
			};
			
			// If the property getter is null use the default getter instead
			if (getSortPropertyMethod == null) {
				propertyGetter = defaultSortPropertyGetter;
				defaultSortPropertyGetter = null;
			}
		}
		
		BaseComparator comparator = new BaseComparator(propertyGetter, criteria, defaultSortPropertyGetter);
		
		sortList(classReference, beanList, criteria, comparator);
	}
	
	/**
	 * Create an instance of QueryReadStore
	 * 
	 * @param items
	 * @param totalSize
	 * @param ids
	 * @return
	 */
	protected QueryReadStore createReadStore(List items, int totalSize, Object[] ids) {
		return new QueryReadStore(items, totalSize, ids);
	}
	
	/**
	 * Returns an array of object IDs using the id field as reference
	 * 
	 * @param filteredList
	 * @return object array of all data IDs
	 */
	protected Object[] getFilteredIDs(List filteredList) {
	    return getFilteredIDs(filteredList, DEFAULT_PRIMARY_KEY);
	}

    protected Object[] getFilteredIDs(List filteredList, String idField) {
		Object[] ids = new Object[filteredList.size()];
	    // Looks the getter up on dataClass, so it must be set and carry an annotated idField.
	    final Method getIDMethod = BeanUtils.getPropertyGetter(dataClass, idField);
		
		try {
			// If an invocation fails, the loop stops, the remaining entries stay null and the
			// array is still returned.
			for (int i=0; i < ids.length; i++) {
				ids[i] = getIDMethod.invoke(filteredList.get(i));
			}
		}
		catch (IllegalArgumentException e) {
			logwriter.logException(e);
		} catch (IllegalAccessException e) {
			logwriter.logException(e);
		} catch (InvocationTargetException e) {
			logwriter.logException(e);
		}
		
		return ids;
	}
	
    /**
     * Returns a sublist based on the start and count query parameters. Needed to handle the paging model
     * that the Dojo DataGrid object uses.
     * 
     * @param list
     *            The list of objects post-filtering to be snipped
     * @param request
     *            The request containing the start and count parameters
     */
    protected List snipResults(HttpServletRequest request, List list)
        throws ServletException, IOException {

        Map params = request.getParameterMap();

        int start = 0;
        // Without count, everything from start on is returned. For example, with 25 items, start
        // 20 and count 10, end is min(25, 30) and 5 items come back.
        int count = list.size();

        if (params.containsKey(PARAM_START)) {
            // Capping start at the size turns a start past the end into an empty sublist.
            start = Math.min(list.size(), Integer.parseInt(request.getParameter(PARAM_START)));
        }
        
        if (params.containsKey(PARAM_COUNT)) {
            count = Integer.parseInt(request.getParameter(PARAM_COUNT));
        }

        // Sanity check on the end range
        int end = Math.min(list.size(), (start + count));

        // subList is a view backed by list, so changes to list show through it.
        return list.subList(start, end);
    }

	/**
	 * Default method that calls into the overloaded sendResults without a
	 * custom identifier.
	 * 
	 * @param req
	 * @param resp
	 * @param size
	 * @param list
	 * @param ids
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void sendResults(HttpServletRequest req, HttpServletResponse resp, int size, List list, Object[] ids) 
		throws ServletException, IOException {
		sendResults(req, resp, size, list, ids, null);
	}

	/**
	 * Send back the sub list of items, along with the total size and the ids.
	 * 
	 * @param req
	 * @param resp
	 * @param size
	 *            the total size of the looked up data (after filter applied,
	 *            before snip).
	 * @param list
	 *            the snipped sub list
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void sendResults(HttpServletRequest req, HttpServletResponse resp, int size, List list, Object[] ids, String identifier) 
		throws ServletException, IOException {
		
		// Create the QueryReadStore
		QueryReadStore qrs = createReadStore(list, size, ids);
		if (identifier != null) {
			qrs.setIdentifier(identifier);
		}

		// Pass the QueryReadStore serialized object as a JSON object
		resp.setContentType("application/json");
		PrintWriter out = ServletUtils.getGZIPPrintWriter(req, resp);
		out.print(qrs.toJSON(DetailedProperty.class));
		out.flush();
		// The writer is closed, so nothing more can be written after the JSON.
		out.close();
	}

	public interface PropertyValueGetter {
		public Object getPropertyValue(Object propertyContainer);
	}
	
	public interface IMatchable {

		public Object getPropertyValue(String propertyName) throws BeanUtils.BeanException;

	}
	
	/**
	 * Returns the value of the parameter as passed in the request. Otherwise if
	 * not found return null.
	 * 
	 * @param request
	 * @param parameterName
	 * @return value of the request parameter
	 */
	protected String getRequestValue(HttpServletRequest request, String parameterName) {
		String value = null;
		Map params = request.getParameterMap();
		
		// A parameter sent with an empty value returns "" rather than null.
		if (params.containsKey(parameterName)) {
			value = request.getParameter(parameterName);
		}

		return value;
	}
}
