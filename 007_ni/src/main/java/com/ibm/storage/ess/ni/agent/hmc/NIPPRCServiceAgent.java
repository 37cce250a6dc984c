package com.ibm.storage.ess.ni.agent.hmc;

import com.ibm.storage.ess.ni.application.results.NICopyServicesQueryResult;
import com.ibm.storage.ess.ni.application.results.NILogicalPPRCPathData;
import com.ibm.storage.ess.ni.application.results.NILogicalPathQueryResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIFCPPortID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NIResourceIDPair;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.results.NICopyServicesQueryResultImpl;
import com.ibm.storage.ess.ni.results.NILogicalPPRCPathDataImpl;
import com.ibm.storage.ess.ni.results.NILogicalPPRCPathImpl;
import com.ibm.storage.ess.ni.results.NILogicalPPRCPathStatusImpl;
import com.ibm.storage.ess.ni.results.NILogicalPathQueryResultImpl;
import com.ibm.storage.ess.ni.results.NIPPRCAttributeImpl;
import com.ibm.storage.ess.ni.results.NIRelationshipImpl;
import com.ibm.storage.ess.ni.services.NIPPRCService;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The console's PPRC service: reads the pairs and paths from the storage image over the command
 * channel (the extended PPRC query of a volume, suborder 50: a 128-byte header with the LSS's SSID
 * at byte 22, the numbers of pairs and path blocks at 26 and 28 and the image's WWNN at 117, a
 * 64-byte entry for each of the volume's pairs, then an 88-byte block for the paths from its LSS to each
 * target LSS: number of port pairs, target LSS and SSID, target box, primary and secondary ports
 * at 24 and 40, each port pair's status at 56 (1 or 19 established) and the target's WWNN at 80).
 */
public class NIPPRCServiceAgent implements NIPPRCService {
    private final NIFastCCWServiceAgent channel;

    public NIPPRCServiceAgent(NIFastCCWServiceAgent channel) {
        this.channel = channel;
    }

    public NICopyServicesQueryResult queryRelationship(NIVolumeID start, NIVolumeID end) throws NIServerException {
        NIESSID ess = start.getESS();
        int[] devices = NIFastCCWServiceAgent.devices(start, end);
        byte[][] answers = channel.query(ess, start.getLSS().getLSSNumber(), devices, 0x50);
        Vector<NIRelationshipImpl> relationships = new Vector<NIRelationshipImpl>();
        for (byte[] answer : answers) {
            ByteBuffer data = answer == null ? null : ByteBuffer.wrap(answer);
            // an entry for each pair of the volume (two where it copies to two targets or is cascaded)
            for (int k = 0, at = 128; data != null && k < data.getShort(26); k++, at += 64) {
                NIResourceIDPair pair = new NIResourceIDPair(volume(data, at, ess), volume(data, at + 16, ess));
                relationships.add(new NIRelationshipImpl(pair, new NIPPRCAttributeImpl(data, at)));
            }
        }
        return new NICopyServicesQueryResultImpl(relationships, true, 0);
    }

    /** The volume of a pair entry's side: LSS, device address, box and SSID at 0, 1, 2 and 12. */
    private static NIVolumeID volume(ByteBuffer data, int at, NIESSID known) {
        NIESSID ess = NIFastCCWServiceAgent.ess(data, at + 2, known, 0);
        return new NIVolumeID(new NILSSID(ess, data.get(at) & 0xFF, data.getShort(at + 12) & 0xFFFF), data.get(at + 1) & 0xFF);
    }

    /** The paths from each LSS, read with the extended query of the first of its volumes that answers. */
    public NILogicalPathQueryResult queryPPRCPath(NILSSID[] sources) throws NIServerException {
        List<NILogicalPPRCPathImpl> paths = new ArrayList<NILogicalPPRCPathImpl>();
        int[] devices = new int[256];
        for (int i = 0; i < devices.length; i++) {
            devices[i] = i;
        }
        for (NILSSID source : sources) {
            ByteBuffer data = null;
            for (byte[] answer : channel.query(source.getESS(), source.getLSSNumber(), devices, 0x50)) {
                if (answer != null && data == null) {
                    data = ByteBuffer.wrap(answer);
                }
            }
            if (data == null) {
                continue;
            }
            NIESSID ess = new NIESSID(source.getESS().getType(), source.getESS().getManufacturePlant(),
                    source.getESS().getSequence(), data.getLong(117));
            NILSSID from = new NILSSID(ess, source.getLSSNumber(), data.getShort(22) & 0xFFFF);
            for (int k = 0, at = 128 + 64 * data.getShort(26); k < data.getShort(28); k++, at += 88) {
                NIESSID target = NIFastCCWServiceAgent.ess(data, at + 4, ess, data.getLong(at + 80));
                NILogicalPPRCPathData[] ports = new NILogicalPPRCPathData[data.get(at) & 0xFF];
                for (int i = 0; i < ports.length; i++) {
                    int status = data.get(at + 56 + i) & 0xFF;
                    ports[i] = new NILogicalPPRCPathDataImpl(new NIFCPPortID(ess, data.getShort(at + 24 + 2 * i) & 0xFFFF),
                            new NIFCPPortID(target, data.getShort(at + 40 + 2 * i) & 0xFFFF),
                            new NILogicalPPRCPathStatusImpl(status == 1 || status == 19 ? 1 : 2, status));
                }
                paths.add(new NILogicalPPRCPathImpl(new NIResourceIDPair(from,
                        new NILSSID(target, data.get(at + 1) & 0xFF, data.getShort(at + 2) & 0xFFFF)), ports));
            }
        }
        return new NILogicalPathQueryResultImpl(paths, true, 0);
    }
}
