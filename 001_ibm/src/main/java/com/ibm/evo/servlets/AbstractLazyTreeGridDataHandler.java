/*
 * Serves one tree level per POST. It resolves parentId against fresh root data, keeps rows of the
 * registered classes, sorts them and gives each a path id, then sends one page with the full id
 * list. Subclasses supply the root data and class set; sorting, paging and sending are inherited.
 */
package com.ibm.evo.servlets;

import com.ibm.evo.grid.ITreeGridCandidate;
import com.ibm.evo.json.helpers.BeanBag;
import com.ibm.evo.json.helpers.BeanUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lazy tree grid of three levels of beans: grandparents (the root data), their children (parents)
 * and theirs (children). A row's id is its path, e.g. "gp_1", "gp_1/p_2", "gp_1/p_2/c_3"; a request
 * with the parameter parentId gets the children of that row, one without it the root rows. Only
 * beans of the registered candidate classes are served.
 */
public abstract class AbstractLazyTreeGridDataHandler extends BaseGridDataHandler {

  private static final long serialVersionUID = 1L;

  protected static final String PARAM_PARENT_ID = "parentId";

  /**
   * Groups 1 to 3 capture the grandparent, parent and child ids, so "gp_1/p_2" gives 1, 2 and
   * null; only the child id may hold slashes.
   */
  private static final Pattern PATH = Pattern.compile("^gp_([^/]+)(?:/p_([^/]+))?(?:/c_(.+))?$");

  protected abstract Set<Class<? extends ITreeGridCandidate>> getGpPCTreeGridCandidateClasses();

  protected abstract List<? extends ITreeGridCandidate> getRootData();

  @Override
  protected void handlePost(HttpServletRequest request, HttpServletResponse response) throws ServletException,
    IOException {
    String parentId = getRequestValue(request, PARAM_PARENT_ID);
    List<? extends ITreeGridCandidate> rows = Collections.emptyList();
    String prefix = "gp_";
    if (parentId == null) {
      rows = getRootData();
    } else {
      Matcher m = PATH.matcher(parentId);
      // A child path is not expanded because children are the bottom level; an unmatched or
      // unfound path leaves the rows empty.
      if (m.matches() && m.group(3) == null) {
        ITreeGridCandidate parent = find(getRootData(), m.group(1));
        if (parent != null && m.group(2) != null) {
          parent = find(parent.getChildrenList(), m.group(2));
        }
        if (parent != null && parent.getChildrenList() != null) {
          rows = parent.getChildrenList();
          // For "gp_1" the rows get ids under "gp_1/p_", for "gp_1/p_2" under "gp_1/p_2/c_".
          prefix = parentId + (m.group(2) == null ? "/p_" : "/c_");
        }
      }
    }

    List<ITreeGridCandidate> served = new ArrayList<ITreeGridCandidate>();
    for (ITreeGridCandidate row : rows) {
      // The class must match exactly, so a subclass of a registered class is skipped.
      if (getGpPCTreeGridCandidateClasses().contains(row.getClass())) {
        served.add(row);
      }
    }
    if (!served.isEmpty()) {
      String sort = getRequestValue(request, PARAM_SORT);
      // Sorting comes before the ids are built, so ids follow the sorted order.
      sortList(served.get(0).getClass(), served, sort != null ? sort : DEFAULT_SORT_FIELD);
    }
    Object[] ids = new Object[served.size()];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = prefix + served.get(i).getResourceUniqueId();
    }

    List<?> page = snipResults(request, served);
    List<BeanBag> items = new ArrayList<BeanBag>(page.size());
    // indexOf uses equals, so start is the first row equal to the page's first row; ids[start + i]
    // assumes the page is a contiguous run of served.
    int start = served.indexOf(page.isEmpty() ? null : page.get(0));
    try {
      for (int i = 0; i < page.size(); i++) {
        ITreeGridCandidate row = (ITreeGridCandidate) page.get(i);
        // Rows at the child level are always marked as having no children.
        List<?> children = prefix.endsWith("/c_") ? null : row.getChildrenList();
        row.setChildren(children != null && !children.isEmpty());
        BeanBag bag = new BeanBag(row);
        Field idField = BeanUtils.getClassFields(row.getClass()).get("id");
        // Replaces the bean's own id with the path id, keeping the id field's annotations.
        bag.getBeanPropertyMap().put("id", new BeanBag.BeanPropertyInfo(ids[start + i], idField));
        items.add(bag);
      }
    } catch (BeanUtils.BeanException e) {
      throw new ServletException(e);
    }
    // The row count sent is the number of served rows, not the page size.
    sendResults(request, response, served.size(), items, ids);
  }

  private static ITreeGridCandidate find(List<? extends ITreeGridCandidate> rows, String id) {
    if (rows != null) {
      for (ITreeGridCandidate row : rows) {
        if (id.equals(row.getResourceUniqueId())) {
          return row;
        }
      }
    }
    return null;
  }
}
