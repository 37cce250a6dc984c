package com.ibm.evo.util;

import java.io.Serializable;

/**
 * Credentials of the logged-in user, kept in the UserSession under Key.UserAuth.
 */
public interface IUserAuthInfo extends Serializable {

  String getUsername();

  String getIp();

  String getRole();

  boolean isPwdChanged();

  void setPwdChanged(boolean pwdChanged);
}
