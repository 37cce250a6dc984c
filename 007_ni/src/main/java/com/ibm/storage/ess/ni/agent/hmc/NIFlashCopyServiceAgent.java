package com.ibm.storage.ess.ni.agent.hmc;

import com.ibm.storage.ess.ni.application.results.NICopyServicesQueryResult;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NIResourceIDPair;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.results.NICopyServicesQueryResultImpl;
import com.ibm.storage.ess.ni.results.NIFlashCopyAttributeImpl;
import com.ibm.storage.ess.ni.results.NIRelationshipImpl;
import com.ibm.storage.ess.ni.services.NIFlashCopyService;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * The console's FlashCopy service: reads the relationships of each volume of the range from the
 * storage image over the command channel (the FlashCopy query, suborder 46: a 16-byte header with
 * the number of relationships and the entry size at byte 4, then an entry for each, the peer
 * volume's LSS and device address in its first two bytes), each relationship once. The Safeguarded
 * Copy service reads the recovery relationships the same way.
 */
public class NIFlashCopyServiceAgent implements NIFlashCopyService {
    private final NIFastCCWServiceAgent channel;

    public NIFlashCopyServiceAgent(NIFastCCWServiceAgent channel) {
        this.channel = channel;
    }

    public NICopyServicesQueryResult queryRelationship(NIVolumeID start, NIVolumeID end) throws NIServerException {
        return relationships(start, end, false);
    }

    /**
     * With recoveries, the Safeguarded Copy recovery relationships only: the query takes the entry
     * size the image gives (byte 8 bit 2), whose entries of 44 bytes mark them at byte 42 (bit 4).
     */
    NICopyServicesQueryResult relationships(NIVolumeID start, NIVolumeID end, boolean recoveries) throws NIServerException {
        NIESSID ess = start.getESS();
        int lss = start.getLSS().getLSSNumber();
        int[] devices = NIFastCCWServiceAgent.devices(start, end);
        byte[][] ccws = new byte[devices.length][64];
        for (int i = 0; i < devices.length; i++) {
            ccws[i][3] = (byte) devices[i];
            ccws[i][6] = 0x46;
            ccws[i][8] = (byte) (recoveries ? 0x20 : 0);
        }
        byte[][] answers = channel.send(ess, lss, devices, ccws);
        Vector<NIRelationshipImpl> relationships = new Vector<NIRelationshipImpl>();
        Vector<NIResourceIDPair> pairs = new Vector<NIResourceIDPair>();
        for (int i = 0; i < devices.length; i++) {
            if (answers[i] == null) {
                continue;
            }
            ByteBuffer data = ByteBuffer.wrap(answers[i]);
            NIVolumeID volume = new NIVolumeID(new NILSSID(ess, lss), devices[i]);
            for (int k = 0, at = 16; k < data.getInt(0); k++, at += data.get(4) & 0xFF) {
                if (recoveries && ((data.get(4) & 0xFF) < 44 || (data.get(at + 42) & 0x08) == 0)) {
                    continue;
                }
                NIVolumeID peer = new NIVolumeID(new NILSSID(ess, data.get(at) & 0xFF), data.get(at + 1) & 0xFF);
                boolean target = (data.get(at + 2) & 0x80) != 0;
                NIResourceIDPair pair = target ? new NIResourceIDPair(peer, volume) : new NIResourceIDPair(volume, peer);
                if (!pairs.contains(pair)) {
                    pairs.add(pair);
                    relationships.add(new NIRelationshipImpl(pair, new NIFlashCopyAttributeImpl(data, at)));
                }
            }
        }
        return new NICopyServicesQueryResultImpl(relationships, true, 0);
    }

    /** The image keeps no data set relationships: the volumes' relationships. */
    public NICopyServicesQueryResult queryDataSetRelationship(NIVolumeID start, NIVolumeID end) throws NIServerException {
        return queryRelationship(start, end);
    }
}
