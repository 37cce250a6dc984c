package com.ibm.evo.tree;

import com.ibm.evo.json.helpers.BeanBag;
import com.ibm.evo.json.helpers.BeanUtils;

/**
 * A tree node that stands for a bean of type B. Its properties are the bean's, with the node's id;
 * in JSON it can pass for another bean type (setImpersonateBeanType), so a client written for that
 * type shows it.
 */
public abstract class AbstractBeanNode<B, C extends INode, P extends INode> extends AbstractNode<C, P> {

  private final B bean;
  private Class<?> impersonateBeanType = null;

  public AbstractBeanNode(B bean, P parent, String key) {
    super(parent, key);
    this.bean = bean;
  }

  public B getBean() {
    return bean;
  }

  public void setImpersonateBeanType(Class<?> beanType) {
    impersonateBeanType = beanType;
  }

  /**
   * The bean's name property, or the level unique id if the bean has none.
   */
  @Override
  public String getName() {
    try {
      Object name = getPropertyValue(bean, "name");
      return name != null ? name.toString() : getLevelUniqueId();
    } catch (BeanUtils.BeanException e) {
      return getLevelUniqueId();
    }
  }

  /**
   * The node's id and name properties, else the bean's property of that name.
   */
  @Override
  public Object getPropertyValue(String propertyName) throws BeanUtils.BeanException {
    if ("id".equalsIgnoreCase(propertyName) || "name".equalsIgnoreCase(propertyName)) {
      return super.getPropertyValue(propertyName);
    }
    return getPropertyValue(bean, propertyName);
  }

  @Override
  public BeanBag getBeanBag() throws BeanUtils.BeanException {
    return addTreeProperties(new BeanBag(bean, impersonateBeanType != null ? impersonateBeanType : bean.getClass()));
  }
}
