package com.ibm.svc.cli.api.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Minimal class to obtain system details. Currently contains only some values.
 * 
 */
public class SystemDetails
{
  /**
   * Keys must match the map's keys exactly, because HashMap lookups are case-sensitive.
   */
  private static final String ID = "id".toLowerCase();
  private static final String NAME = "name".toLowerCase();
  private static final String GM_LINK_TOLERANCE = "gm_link_tolerance".toLowerCase();
  private static final String NTP_IP = "cluster_ntp_ip_address".toLowerCase();
  private static final String CODE_LEVEL = "code_level".toLowerCase();

  private Map<String, String> propertiesMap;

  /**
   * Constructs a new <code>SystemDetails</code> object by providing a map
   * that contains data about the system.
   * 
   * @param propertiesMap
   *          map containing data about the system
   */
  public SystemDetails(Map<String, String> propertiesMap)
  {
    // The caller's map is kept by reference. A null map becomes an empty one, so the getters
    // return null or -1 instead of throwing.
    this.propertiesMap = propertiesMap;
    if (this.propertiesMap == null)
      this.propertiesMap = new HashMap<String, String>();
  }

  /**
   * Returns the id of the system.
   * 
   * @return system id
   */
  public int getID()
  {
    try
    {
      return Integer.parseInt(propertiesMap.get(ID));
    }
    catch (Throwable t)
    {
      return -1;
    }
  }

  /**
   * Returns the name of the system.
   * 
   * @return name as string
   */
  public String getName()
  {
    return propertiesMap.get(NAME);
  }

  /**
   * Returns the gm_link_tolerance
   * 
   * @return tolerance as int
   */
  public int getGmLinkTolerance()
  {
    try
    {
      // Missing, non-numeric or out-of-range text gives -1.
      return Integer.parseInt(propertiesMap.get(GM_LINK_TOLERANCE));
    }
    catch (Throwable t)
    {
      return -1;
    }
  }

  /**
   * Returns the IP address of the NTP server.
   * 
   * @return NTP server IP address as string
   */
  public String getNTPIP()
  {
    return propertiesMap.get(NTP_IP);
  }

  /**
   * Returns the code level of the system.
   * 
   * @return code level of the system
   */
  public String getCodeLevel()
  {
    return propertiesMap.get(CODE_LEVEL);
  }

  /**
   * Return a string representation of the system details.
   * 
   * @return a string representation of this system
   */
  @Override
  public String toString()
  {
    // Example: with only id 1 and name "sys1" present, this gives "System {id=1, name=sys1,
    // codeLevel=null, gmlinktolerance=-1}". The NTP address is not included.
    StringBuffer text = new StringBuffer("System {");
    text.append("id=").append(getID()).append(", ");
    text.append("name=").append(getName()).append(", ");
    text.append("codeLevel=").append(getCodeLevel()).append(", ");
    text.append("gmlinktolerance=").append(getGmLinkTolerance()).append("}");
    return text.toString();
  }
}
