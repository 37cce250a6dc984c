package com.ibm.storage.ess.ni.agent.cache;

import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.rsct.rmcjni.McException;
import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.common.convert.NIfromMcConverter;
import com.ibm.storage.ess.ni.agent.common.convert.domain.NIESSConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NILSSConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIVolumeConverter;
import com.ibm.storage.ess.ni.agent.common.rmcutil.NIMcSessionManager;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterMetaData;
import com.ibm.storage.ess.ni.messageRouter.NIRoutingTable;
import com.ibm.storage.ess.ni.messageRouter.NIRoutingTableEntry;
import com.ibm.storage.ess.ni.option.config.NIDeviceTypeCKD;
import com.ibm.storage.ess.ni.option.config.NIDeviceTypeFB;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * What an LPAR's agents know of the storage image's configuration without asking RMC each time:
 * the LSSs with their type (0 CKD, 1 FB), the volumes of each LSS and the image's worldwide node
 * name, read again from the local RMC session when older than a few seconds or when asked for. The
 * LPAR (server 0 or 1, the last digit of its name) owns the even or the odd LSSs, and both while
 * its peer LPAR is not reached.
 */
public class NIAgentCache {
    private static final Logger logger = NILoggerFactory.getLogger(NIAgentCache.class);

    public static final NIAgentCache CACHE = new NIAgentCache();

    /** How long the cache is used before it is read again, in milliseconds. */
    private static final long MAX_AGE = 5000;

    private final Map<Integer, Integer> lssTypes = new TreeMap<Integer, Integer>();
    private final Map<Integer, TreeSet<Integer>> volumes = new HashMap<Integer, TreeSet<Integer>>();
    private long wwnn;
    private long updated;

    private NIAgentCache() {
    }

    private synchronized void current() {
        if (System.currentTimeMillis() - updated > MAX_AGE) {
            update();
        }
    }

    private synchronized void update() {
        lssTypes.clear();
        volumes.clear();
        try {
            McAttribute[][] lsss = NIMcSessionManager.localSession.queryResources(NILSSConverter.Constants.CLASS_NAME, null);
            for (McAttribute[] lss : lsss) {
                String number = null;
                int type = -1;
                for (McAttribute attribute : lss) {
                    if (attribute.getName().equals(NILSSConverter.Constants.Attr.LSS)) {
                        number = NIfromMcConverter.toString(attribute.getValue());
                    } else if (attribute.getName().equals(NILSSConverter.Constants.Attr.DEVICE_TYPE)) {
                        String value = NIfromMcConverter.toString(attribute.getValue());
                        type = NIDeviceTypeCKD.Option.getValue().equals(value) ? 0
                                : NIDeviceTypeFB.Option.getValue().equals(value) ? 1 : -1;
                    }
                }
                if (number != null && !number.isEmpty()) {
                    lssTypes.put(Integer.valueOf(Integer.parseInt(number, 16)), Integer.valueOf(type));
                }
            }
            McAttribute[][] vols = NIMcSessionManager.localSession.queryResources(NIVolumeConverter.Constants.CLASS_NAME, null);
            for (McAttribute[] vol : vols) {
                for (McAttribute attribute : vol) {
                    if (attribute.getName().equals(NIVolumeConverter.Constants.Attr.LOGICAL_VOLUME_NUMBER)) {
                        int number = Integer.parseInt(NIfromMcConverter.toString(attribute.getValue()), 16);
                        Integer lss = Integer.valueOf(number >> 8);
                        if (!volumes.containsKey(lss)) {
                            volumes.put(lss, new TreeSet<Integer>());
                        }
                        volumes.get(lss).add(Integer.valueOf(number & 0xff));
                    }
                }
            }
            McAttribute[][] images = NIMcSessionManager.localSession.queryResources(NIESSConverter.Constants.CLASS_NAME, null);
            for (McAttribute[] image : images) {
                for (McAttribute attribute : image) {
                    if (attribute.getName().equals(NIESSConverter.Constants.Attr.WWNN)) {
                        wwnn = NIfromMcConverter.toLongfromHexString(attribute.getValue());
                    }
                }
            }
        } catch (McException e) {
            logger.warning("Agent cache not read: " + e.getMessage());
        }
        updated = System.currentTimeMillis();
        notifyAll();
    }

    /** Reads the configuration again now. */
    public synchronized void waitForNextUpdate() throws InterruptedException {
        update();
    }

    public synchronized boolean exists(int lss) {
        current();
        return lssTypes.containsKey(Integer.valueOf(lss));
    }

    public synchronized boolean exists(int lss, int volume) {
        current();
        TreeSet<Integer> numbers = volumes.get(Integer.valueOf(lss));
        return numbers != null && numbers.contains(Integer.valueOf(volume));
    }

    public synchronized boolean areVolumesDefined(int lss) {
        current();
        TreeSet<Integer> numbers = volumes.get(Integer.valueOf(lss));
        return numbers != null && !numbers.isEmpty();
    }

    /** The lowest volume number of the LSS, -1 when it has none. */
    public synchronized int getFirstVolNum(int lss) {
        return areVolumesDefined(lss) ? volumes.get(Integer.valueOf(lss)).first().intValue() : -1;
    }

    /** The highest volume number of the LSS, -1 when it has none. */
    public synchronized int getLastVolNum(int lss) {
        return areVolumesDefined(lss) ? volumes.get(Integer.valueOf(lss)).last().intValue() : -1;
    }

    /** 0 for a CKD LSS, 1 for an FB LSS, -1 for an unknown one. */
    public synchronized int getLssType(int lss) {
        current();
        Integer type = lssTypes.get(Integer.valueOf(lss));
        return type == null ? -1 : type.intValue();
    }

    public boolean isType(int type, int lss) {
        return getLssType(lss) == type;
    }

    /** The lowest LSS number of the image, -1 when there is none. */
    public synchronized int getFirstLssNum() {
        current();
        return lssTypes.isEmpty() ? -1 : ((TreeMap<Integer, Integer>) lssTypes).firstKey().intValue();
    }

    public synchronized long getWWNN() {
        current();
        return wwnn;
    }

    /** 0 or 1: the last digit of this LPAR's name. */
    public int getServerNum() {
        String name = NIMessageRouterMetaData.getEssServerName();
        return name.endsWith("1") ? 1 : 0;
    }

    private boolean peerReached() {
        String name = NIMessageRouterMetaData.getEssServerName();
        NIRoutingTableEntry peer = NIRoutingTable.getRoutingTable().get(
                name.substring(0, name.length() - 1) + (getServerNum() == 0 ? "1" : "0"));
        return peer != null && (peer.isEssOnline() || peer.isSecondaryEssOnline());
    }

    public boolean areEvenResourcesOwned() {
        return getServerNum() == 0 || !peerReached();
    }

    public boolean areOddResourcesOwned() {
        return getServerNum() == 1 || !peerReached();
    }

    public boolean isLocallyOwned(int lss) {
        return lss % 2 == 0 ? areEvenResourcesOwned() : areOddResourcesOwned();
    }
}
