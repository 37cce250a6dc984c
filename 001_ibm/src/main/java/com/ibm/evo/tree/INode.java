package com.ibm.evo.tree;

import com.ibm.evo.json.IJSONAble;
import com.ibm.evo.json.helpers.BeanBag;
import com.ibm.evo.json.helpers.BeanUtils;
import com.ibm.evo.servlets.BaseGridDataHandler;

import java.util.List;

/**
 * A node of a tree served to a lazy tree grid; the grid filters and sorts nodes by their property
 * values. A tree handed back by an RPC goes out as JSON (its JSONSerializable properties).
 */
public interface INode extends BaseGridDataHandler.IMatchable, IJSONAble {

  /**
   * @return the id of the node in the whole tree
   */
  String getId();

  /**
   * @return the id of the node among its siblings
   */
  String getLevelUniqueId();

  /**
   * @return the child nodes, null or empty for a leaf
   */
  List<? extends INode> getChildren();

  /**
   * @return the properties the grid shows for this node
   */
  BeanBag getBeanBag() throws BeanUtils.BeanException;
}
