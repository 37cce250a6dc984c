package com.ibm.evo.rpc;

import com.ibm.evo.json.JSONAble;
import com.ibm.evo.json.annotations.JSONSerializable;
import com.ibm.evo.json.annotations.SuppressClazz;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

/**
 * Answer to an RPC: the method's result and any messages (texts or exceptions). The exclusion
 * annotation of the method's JSONSerializable annotation steers the result's JSON.
 */
@SuppressClazz
public class RPCResponse extends JSONAble {

  private static final long serialVersionUID = 1L;

  @JSONSerializable
  private Object result = null;

  @JSONSerializable
  private final List<Object> messages = new ArrayList<Object>();

  private Class<? extends Annotation> annotationExclude = null;

  public Object getResult() {
    return result;
  }

  public void setResult(Object result) {
    this.result = result;
  }

  public List<Object> getMessages() {
    return messages;
  }

  public void addMessage(Object message) {
    messages.add(message);
  }

  public boolean hasMessages() {
    return !messages.isEmpty();
  }

  public Class<? extends Annotation> getAnnotationExclude() {
    return annotationExclude;
  }

  public void setAnnotationExclude(Class<? extends Annotation> annotationExclude) {
    this.annotationExclude = annotationExclude;
  }
}
