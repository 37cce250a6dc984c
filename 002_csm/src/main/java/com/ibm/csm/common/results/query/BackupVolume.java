package com.ibm.csm.common.results.query;

import com.ibm.csm.common.results.CmdResult;

import java.util.Date;
import java.util.Map;

/**
 * A volume of a backup, with the result of backing it up.
 */
public class BackupVolume extends CmdResult {

    private static final long serialVersionUID = 1L;

    private final String volumeID;

    private String nickname;

    private int backupID;

    private boolean checkinSuccess;

    private long lastFoundOnHardware;

    public BackupVolume(String volumeID) {
        super();
        this.volumeID = volumeID;
    }

    public BackupVolume(String volumeID, String nickname, Date baseDate) {
        super(null, new String[0], baseDate);
        this.volumeID = volumeID;
        this.nickname = nickname;
    }

    public BackupVolume(String msgKey, String[] inserts, Date baseDate, String volumeID, String nickname, int backupID) {
        super(msgKey, inserts, baseDate);
        this.volumeID = volumeID;
        this.nickname = nickname;
        this.backupID = backupID;
    }

    public String getVolumeID() {
        return volumeID;
    }

    public int getBackupID() {
        return backupID;
    }

    /**
     * @return how the volume is named in messages: its nickname, or its ID when it has none
     */
    public String buildVolInsert() {
        return nickname == null || nickname.length() == 0 ? volumeID : nickname;
    }

    public boolean isCheckinSuccess() {
        return checkinSuccess;
    }

    public void setCheckinSuccess(boolean checkinSuccess) {
        this.checkinSuccess = checkinSuccess;
    }

    /**
     * @return the time (ms) the volume was last found on the hardware
     */
    public long getLastFoundOnHardware() {
        return lastFoundOnHardware;
    }

    public void setLastFoundOnHardware(long lastFoundOnHardware) {
        this.lastFoundOnHardware = lastFoundOnHardware;
    }

    @Override
    public Map<String, Object> buildJSONMap() {
        Map<String, Object> map = super.buildJSONMap();
        map.put("volumeID", volumeID);
        map.put("nickname", nickname);
        map.put("backupID", backupID);
        map.put("checkinSuccess", checkinSuccess);
        return map;
    }
}
