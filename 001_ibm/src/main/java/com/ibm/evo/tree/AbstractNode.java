package com.ibm.evo.tree;

import com.ibm.evo.json.annotations.JSONSerializable;
import com.ibm.evo.json.helpers.BeanBag;
import com.ibm.evo.json.helpers.BeanUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/**
 * A tree node with children of type C and a parent of type P. The id of a node is the level ids from
 * the top down joined by "/" (the root, without a parent, has the empty id). Children are populated
 * on first use; a subclass whose children change overrides getChildren to populate them each time.
 */
public abstract class AbstractNode<C extends INode, P extends INode> implements INode {

  /**
   * The JSON properties id, name and children of a node; the values come from getId, getName and
   * getChildren.
   */
  @JSONSerializable
  private String id;
  @JSONSerializable
  private String name;

  private static final Field ID_FIELD;

  static {
    try {
      ID_FIELD = AbstractNode.class.getDeclaredField("id");
    } catch (NoSuchFieldException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  private final P parent;
  private final String key;
  @JSONSerializable
  private List<C> children = null;

  /**
   * @param parent parent node, null for the root
   * @param key the level unique id, by which findChild finds the node
   */
  public AbstractNode(P parent, String key) {
    this.parent = parent;
    this.key = key;
  }

  public abstract List<C> populateChildren();

  @Override
  public abstract String getLevelUniqueId();

  @Override
  public List<C> getChildren() {
    if (children == null) {
      children = populateChildren();
    }
    return children;
  }

  /**
   * @return the child whose level unique id is key, or null
   */
  public C findChild(String inKey) {
    List<C> list = getChildren();
    if (list != null) {
      for (C child : list) {
        if (child instanceof AbstractNode && inKey.equals(((AbstractNode<?, ?>) child).key)) {
          return child;
        }
      }
    }
    return null;
  }

  @Override
  public String getId() {
    if (parent == null) {
      return "";
    }
    String parentId = parent.getId();
    return parentId.length() == 0 ? getLevelUniqueId() : parentId + "/" + getLevelUniqueId();
  }

  public String getName() {
    return getLevelUniqueId();
  }

  /**
   * The value of a JSONSerializable property of this node, null if it has none of that name.
   */
  @Override
  public Object getPropertyValue(String propertyName) throws BeanUtils.BeanException {
    return getPropertyValue(this, propertyName);
  }

  protected static Object getPropertyValue(Object source, String propertyName) throws BeanUtils.BeanException {
    Method getter = BeanUtils.getPropertyGetter(source.getClass(), propertyName);
    if (getter == null) {
      return null;
    }
    try {
      return getter.invoke(source);
    } catch (Exception e) {
      throw new BeanUtils.BeanException(e);
    }
  }

  @Override
  public BeanBag getBeanBag() throws BeanUtils.BeanException {
    return addTreeProperties(new BeanBag(this));
  }

  /**
   * Sets the id property of the bag to this node's id, and children to whether it has any.
   */
  protected BeanBag addTreeProperties(BeanBag bag) {
    List<C> list = getChildren();
    bag.getBeanPropertyMap().put("id", new BeanBag.BeanPropertyInfo(getId(), ID_FIELD));
    bag.getBeanPropertyMap().put("children",
      new BeanBag.BeanPropertyInfo(Boolean.valueOf(list != null && !list.isEmpty()), ID_FIELD));
    return bag;
  }
}
