package com.ibm.evo.servlets;

import com.ibm.evo.json.helpers.BeanUtils;
import com.ibm.evo.tree.INode;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lazy tree grid over a tree of INode. A request with the parameter parentId (a node id) gets that
 * node's children, one without it the root's children; they are filtered (filter or advFilter),
 * sorted (sort, default by name; compare can be overridden) and paged (start, count). The nodes
 * served are remembered in the grid snapshot of the panel (panelKey) under getSnapshotPrefix, so
 * that the next request finds its parent without walking the tree.
 */
public abstract class NewAbstractLazyTreeGridDataHandler extends BaseGridDataHandler {

  private static final long serialVersionUID = 1L;

  protected static final String PARAM_PARENT_ID = "parentId";

  protected abstract INode getRootNode();

  protected abstract SnapshotKeyPrefix getSnapshotPrefix();

  /**
   * Compares two nodes for an ascending sort (the order is reversed afterwards for a descending one).
   */
  protected int compare(Object sortObject1, Object sortObject2, BaseComparator baseComparator) {
    return baseComparator._compare(sortObject1, sortObject2);
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void handlePost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
    IOException {
    Map<String, INode> served = (Map<String, INode>) getSnapshot(request, getSnapshotPrefix());
    if (served == null) {
      served = new HashMap<String, INode>();
      setSnapshot(request, getSnapshotPrefix(), served);
    }
    String parentId = getRequestValue(request, PARAM_PARENT_ID);
    INode parent = parentId == null ? getRootNode() : served.get(parentId);
    if (parent == null) {
      parent = find(getRootNode(), parentId);
    }
    List<INode> nodes = new ArrayList<INode>();
    if (parent != null && parent.getChildren() != null) {
      nodes.addAll(parent.getChildren());
    }

    nodes = filter(request, nodes);

    String sort = getRequestValue(request, PARAM_SORT);
    final BaseSortCriteria criteria = new BaseSortCriteria(sort != null ? sort : DEFAULT_SORT_FIELD);
    final BaseComparator baseComparator = new BaseComparator(new PropertyValueGetter() {
      @Override
      public Object getPropertyValue(Object propertyContainer) {
        try {
          return ((INode) propertyContainer).getPropertyValue(criteria.getSortPropertyName());
        } catch (BeanUtils.BeanException e) {
          return null;
        }
      }
    }, criteria);
    sortList(INode.class, nodes, criteria, new Comparator<Object>() {
      @Override
      public int compare(Object o1, Object o2) {
        return NewAbstractLazyTreeGridDataHandler.this.compare(o1, o2, baseComparator);
      }
    });

    Object[] ids = new Object[nodes.size()];
    synchronized (served) {
      for (int i = 0; i < ids.length; i++) {
        ids[i] = nodes.get(i).getId();
        served.put((String) ids[i], nodes.get(i));
      }
    }
    List<Object> items = new ArrayList<Object>();
    try {
      for (Object node : snipResults(request, nodes)) {
        items.add(((INode) node).getBeanBag());
      }
    } catch (BeanUtils.BeanException e) {
      throw new ServletException(e);
    }
    sendResults(request, response, nodes.size(), items, ids);
  }

  private List<INode> filter(HttpServletRequest request, List<INode> nodes) throws IOException {
    String filterJson = getRequestValue(request, PARAM_FILTER);
    String advFilterJson = getRequestValue(request, PARAM_ADV_FILTER);
    if (filterJson == null && advFilterJson == null) {
      return nodes;
    }
    List<INode> filtered = new ArrayList<INode>();
    if (filterJson != null) {
      JSONObject filter = JSONObject.parse(filterJson);
      Pattern p = getPattern(filter);
      String field = (String) filter.get(PARAM_FIELD_NAME);
      for (INode node : nodes) {
        try {
          Object value = node.getPropertyValue(field != null ? field : DEFAULT_SORT_FIELD);
          if (p == null || (value != null && p.matcher(value.toString()).matches())) {
            filtered.add(node);
          }
        } catch (BeanUtils.BeanException e) {
          // a node whose property cannot be read does not match
        }
      }
    } else {
      @SuppressWarnings("unchecked")
      ArrayList<JSONObject> complexExpr = JSONArray.parse(advFilterJson);
      for (INode node : nodes) {
        if (evalAdvExpr(complexExpr, node)) {
          filtered.add(node);
        }
      }
    }
    return filtered;
  }

  /**
   * The node of the id under node, found by descending along the ids that the id starts with.
   */
  private static INode find(INode node, String id) {
    List<? extends INode> children = node.getChildren();
    if (children != null) {
      for (INode child : children) {
        if (id.equals(child.getId())) {
          return child;
        }
        if (id.startsWith(child.getId() + "/")) {
          return find(child, id);
        }
      }
    }
    return null;
  }
}
