package com.ibm.csm.common;

import com.ibm.csm.common.results.CmdResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A copy set: one volume for each role of a session, in role order. The copy set is known by its
 * first volume.
 */
public class CopySet implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Element> elements = new ArrayList<Element>();

    private boolean isValid = true;

    private CmdResult lastResult;

    public void addElement(Element element) {
        elements.add(element);
    }

    public List<Element> getElements() {
        return elements;
    }

    public void setElements(List<Element> elements) {
        this.elements = elements == null ? new ArrayList<Element>() : elements;
    }

    /**
     * @return the ID of the first volume, or null when there is none
     */
    public String getCopySetID() {
        return elements.isEmpty() || elements.get(0) == null ? null : elements.get(0).getElementID();
    }

    /**
     * @return the internal name of the first volume, or null when there is none
     */
    public String getCopysetInternalName() {
        return elements.isEmpty() || elements.get(0) == null ? null : elements.get(0).getInternalName();
    }

    public boolean isValid() {
        return isValid;
    }

    public void setIsValid(boolean isValid) {
        this.isValid = isValid;
    }

    public CmdResult getLastResult() {
        return lastResult;
    }

    public void setLastResult(CmdResult lastResult) {
        this.lastResult = lastResult;
    }

    /**
     * @return the copy set as a map for JSON: its ID, validity, last result and volumes
     */
    public Map<String, Object> buildJSONMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("copysetID", getCopySetID());
        map.put("isValid", isValid);
        map.put("lastResult", lastResult == null ? null : lastResult.buildJSONMap());
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Element e : elements) {
            list.add(e.buildJSONMap());
        }
        map.put("elements", list);
        return map;
    }
}
