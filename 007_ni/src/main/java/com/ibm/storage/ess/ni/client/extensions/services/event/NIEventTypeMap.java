/*
 * Holds one prebuilt event object for each supported listener interface and hands it out on
 * request. The private constructor runs once, while the class initializes the static
 * EVENT_TYPE_MAP. It fills a TreeMap whose keys are listener Class objects and whose values are
 * event objects, and nothing else in the class writes to that map afterwards. getEvent looks a
 * Class up by its exact fully qualified name through the inner comparator and throws
 * NIUnsupportedException when no entry matches. Callers reach the map only through EVENT_TYPE_MAP
 * and get the same instance back on every call for a given listener type.
 */
package com.ibm.storage.ess.ni.client.extensions.services.event;

import com.ibm.storage.ess.ni.event.NIEventImpl;
import com.ibm.storage.ess.ni.event.NIEventLostEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIAddressGroupChangedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIAddressGroupCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIAddressGroupDeletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIAddressGroupEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIArrayChangedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIArrayCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIArrayDeletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIArrayEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIArraySiteChangedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIArraySiteCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIArraySiteDeletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIArraySiteEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIAsyncPPRCEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIAsyncPPRCFatalEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIAsyncPPRCFlashCopyFailedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIAsyncPPRCSubordinateTermFailEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIAuxVolumeChangedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIAuxVolumeCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIAuxVolumeDataStateChangeEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIAuxVolumeDeletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIAuxVolumeEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NICLEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIConnectionEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NICopyServicesEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIESSChangedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIESSCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIESSDeletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIESSDomainElementAddedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIESSDomainElementModifiedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIESSDomainElementRemovedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIESSEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIEasyTierDataUpdateEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIEnclosureChangedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIEnclosureCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIEnclosureDeletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIEnclosureEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIEncryptionGroupChangedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIEncryptionGroupCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIEncryptionGroupDeletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIEncryptionGroupEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIEssAgentStatusChangedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIExtentPoolChangedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIExtentPoolCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIExtentPoolDeletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIExtentPoolEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIFRUChangedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIFRUCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIFRUDeletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIFRUEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIFlashCopyChangedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIFlashCopyCompletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIFlashCopyCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIFlashCopyDeletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIFlashCopyEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIHMCConnectionStatusChangedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIInitialConfigurationEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NILSSChangedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NILSSCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NILSSDeletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NILSSEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIMArrayChangedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIMArrayEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIManagementConsoleOfflineEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIManagementConsoleOnlineEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIPPRCPairChangedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIPPRCPairCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIPPRCPairDeletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIPPRCPairEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIPPRCPathChangedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIPPRCPathCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIPPRCPathDeletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIPPRCPathEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIPeerDeletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIPeerSetEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIProblemLogChangedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIProblemLogCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIProblemLogDeletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIProblemLogEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIRankChangedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIRankCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIRankDeletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIRankEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIRepositoryFullEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NISCSIHostChangedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NISCSIHostClusterChangedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NISCSIHostClusterCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NISCSIHostClusterDeletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NISCSIHostClusterEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NISCSIHostCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NISCSIHostDeletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NISCSIHostEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NISCSIHostPortChangedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NISCSIHostPortCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NISCSIHostPortDeletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NISCSIHostPortEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NISessionEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NISessionMemberEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NISessionStateEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIStorageFacilityChangedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIStorageFacilityCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIStorageFacilityDeletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIStorageFacilityEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIStoragePlexChangedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIStoragePlexCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIStoragePlexDeletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIStoragePlexDiscontinuedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIStoragePlexEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIStoragePlexInitiatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIStorageServerChangedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIStorageServerCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIStorageServerDeletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIStorageServerEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIStorageServerStatusEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIStorageUnitOfflineEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIStorageUnitOnlineEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NISystemEventCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NISystemEventEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NISystemEventExpiredEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NISystemEventSeverityChangedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIVolumeChangedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIVolumeCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIVolumeDataStateChangeEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIVolumeDeletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIVolumeEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIVolumeGroupChangedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIVolumeGroupCreatedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIVolumeGroupDeletedEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIVolumeGroupEventImpl;

import java.util.Comparator;
import java.util.TreeMap;

/**
 * Singleton used to map NIEventListener subclasses to instances of NIEventImpl to handle events
 */
public class NIEventTypeMap {

    /**
     * Raw TreeMap from listener Class to event object, so getEvent must cast each value it reads.
     * It is created and filled only in the constructor and never handed out, so after construction
     * it is only read. Keys are ordered and matched by class name through
     * NIEventTypeMapComparator, not by Class identity, so a lookup costs a logarithmic number of
     * string comparisons. A put whose key name is already present replaces the stored value, so
     * the last put for a name is the one getEvent returns.
     */
    private TreeMap events;

    /**
     * The single instance, built during static initialization of this class. The JVM completes
     * class initialization before any thread can read this field, so every reader sees all of the
     * constructor's puts, and later getEvent calls only read the TreeMap.
     */
    public static final NIEventTypeMap EVENT_TYPE_MAP = new NIEventTypeMap();

    /**
     * Private, so EVENT_TYPE_MAP is the only instance. Each put creates exactly one event object,
     * and every caller asking for that listener type then shares it.
     */
    private NIEventTypeMap() {
        // The comparator has to be supplied here, before the first put. Class does not implement
        // Comparable, so a TreeMap using natural ordering would throw ClassCastException on the
        // first insertion. With the comparator, keys sort by name: for example,
        // ...NIArrayEventListener sorts before ...NIArraySiteEventListener because, after their
        // shared prefix, 'E' comes before 'S'.
        events = new TreeMap(new NIEventTypeMapComparator());

        // The root listener type maps to the base NIEventImpl. A lookup for exactly this class
        // returns that object, but an unregistered listener type never falls back to this entry,
        // because getEvent does no search up the type hierarchy.
        events.put(com.ibm.storage.ess.ni.application.event.NIEventListener.class, new NIEventImpl());
        // Lost-event listeners get their own object. A request for NIEventLostEventListener
        // returns this NIEventLostEventImpl, not the root entry above.
        events.put(com.ibm.storage.ess.ni.application.event.NIEventLostEventListener.class, new NIEventLostEventImpl());

        // Extension entries start here, with keys from the application-side listener package and
        // values from the event.extensions package. Within a group, the generic listener and each
        // created, deleted and changed variant get separate objects. Asking for
        // NIAddressGroupCreatedEventListener therefore yields an NIAddressGroupCreatedEventImpl,
        // not the NIAddressGroupEventImpl registered just above.
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIAddressGroupEventListener.class, new NIAddressGroupEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIAddressGroupDeletedEventListener.class, new NIAddressGroupDeletedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIAddressGroupCreatedEventListener.class, new NIAddressGroupCreatedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIAddressGroupChangedEventListener.class, new NIAddressGroupChangedEventImpl());

        // Array entries follow the same four-part pattern. Their names differ from the array-site
        // keys below, so the two families never overwrite each other in the map.
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIArrayEventListener.class, new NIArrayEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIArrayDeletedEventListener.class, new NIArrayDeletedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIArrayCreatedEventListener.class, new NIArrayCreatedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIArrayChangedEventListener.class, new NIArrayChangedEventImpl());

        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIArraySiteEventListener.class, new NIArraySiteEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIArraySiteDeletedEventListener.class, new NIArraySiteDeletedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIArraySiteCreatedEventListener.class, new NIArraySiteCreatedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIArraySiteChangedEventListener.class, new NIArraySiteChangedEventImpl());

        // The NIESS group is a separate family from the NIESSDomainElement entries registered
        // further down. The comparator compares full names, so a shared prefix does not merge
        // keys.
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIESSEventListener.class, new NIESSEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIESSDeletedEventListener.class, new NIESSDeletedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIESSCreatedEventListener.class, new NIESSCreatedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIESSChangedEventListener.class, new NIESSChangedEventImpl());

        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIExtentPoolEventListener.class, new NIExtentPoolEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIExtentPoolDeletedEventListener.class, new NIExtentPoolDeletedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIExtentPoolCreatedEventListener.class, new NIExtentPoolCreatedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIExtentPoolChangedEventListener.class, new NIExtentPoolChangedEventImpl());

        // Puts in this group run created, changed, deleted rather than deleted, created, changed,
        // and that has no effect. The TreeMap reorders entries by class name, so only the set of
        // distinct keys matters.
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NILSSEventListener.class, new NILSSEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NILSSCreatedEventListener.class, new NILSSCreatedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NILSSChangedEventListener.class, new NILSSChangedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NILSSDeletedEventListener.class, new NILSSDeletedEventImpl());

        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIRankEventListener.class, new NIRankEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIRankDeletedEventListener.class, new NIRankDeletedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIRankCreatedEventListener.class, new NIRankCreatedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIRankChangedEventListener.class, new NIRankChangedEventImpl());

        // Keys with long shared prefixes stay distinct, because String.compareTo returns zero only
        // for identical names. For example, ...NISCSIHostEventListener and
        // ...NISCSIHostClusterEventListener first differ at 'E' versus 'C', so the cluster key
        // sorts first.
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NISCSIHostPortEventListener.class, new NISCSIHostPortEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NISCSIHostPortDeletedEventListener.class, new NISCSIHostPortDeletedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NISCSIHostPortCreatedEventListener.class, new NISCSIHostPortCreatedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NISCSIHostPortChangedEventListener.class, new NISCSIHostPortChangedEventImpl());

        events.put(com.ibm.storage.ess.ni.application.event.extensions.NISCSIHostEventListener.class, new NISCSIHostEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NISCSIHostDeletedEventListener.class, new NISCSIHostDeletedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NISCSIHostCreatedEventListener.class, new NISCSIHostCreatedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NISCSIHostChangedEventListener.class, new NISCSIHostChangedEventImpl());

        events.put(com.ibm.storage.ess.ni.application.event.extensions.NISCSIHostClusterEventListener.class, new NISCSIHostClusterEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NISCSIHostClusterDeletedEventListener.class, new NISCSIHostClusterDeletedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NISCSIHostClusterCreatedEventListener.class, new NISCSIHostClusterCreatedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NISCSIHostClusterChangedEventListener.class, new NISCSIHostClusterChangedEventImpl());

        // Storage facility entries: a lookup must use one of these four exact interfaces to get
        // its matching object.
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIStorageFacilityEventListener.class, new NIStorageFacilityEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIStorageFacilityDeletedEventListener.class, new NIStorageFacilityDeletedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIStorageFacilityCreatedEventListener.class, new NIStorageFacilityCreatedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIStorageFacilityChangedEventListener.class, new NIStorageFacilityChangedEventImpl());

        // The first storage plex group covers the generic, deleted, created and changed listeners.
        // The discontinued and initiated variants are registered later, and their position in the
        // constructor does not matter.
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIStoragePlexEventListener.class, new NIStoragePlexEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIStoragePlexDeletedEventListener.class, new NIStoragePlexDeletedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIStoragePlexCreatedEventListener.class, new NIStoragePlexCreatedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIStoragePlexChangedEventListener.class, new NIStoragePlexChangedEventImpl());

        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIStorageServerEventListener.class, new NIStorageServerEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIStorageServerDeletedEventListener.class, new NIStorageServerDeletedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIStorageServerCreatedEventListener.class, new NIStorageServerCreatedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIStorageServerChangedEventListener.class, new NIStorageServerChangedEventImpl());
        // The storage server family has a fifth entry for status events beside the usual four.
        // Supporting another variant needs only one more put with its matching event class.
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIStorageServerStatusEventListener.class, new NIStorageServerStatusEventImpl());

        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIVolumeEventListener.class, new NIVolumeEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIVolumeDeletedEventListener.class, new NIVolumeDeletedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIVolumeCreatedEventListener.class, new NIVolumeCreatedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIVolumeChangedEventListener.class, new NIVolumeChangedEventImpl());
        // Volume data-state changes have their own listener and object, separate from the changed
        // entry just above. A listener registered for one of these does not get the other's
        // object.
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIVolumeDataStateChangeEventListener.class, new NIVolumeDataStateChangeEventImpl());

        // The aux-volume family mirrors the volume family, data-state entry included. The keys
        // differ by name, so volume and aux-volume requests resolve to different objects.
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIAuxVolumeEventListener.class, new NIAuxVolumeEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIAuxVolumeCreatedEventListener.class, new NIAuxVolumeCreatedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIAuxVolumeChangedEventListener.class, new NIAuxVolumeChangedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIAuxVolumeDeletedEventListener.class, new NIAuxVolumeDeletedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIAuxVolumeDataStateChangeEventListener.class, new NIAuxVolumeDataStateChangeEventImpl());

        // Standalone entry with no generic or variant listeners beside it. It is reached only by
        // asking for NIRepositoryFullEventListener exactly.
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIRepositoryFullEventListener.class, new NIRepositoryFullEventImpl());

        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIVolumeGroupEventListener.class, new NIVolumeGroupEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIVolumeGroupDeletedEventListener.class, new NIVolumeGroupDeletedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIVolumeGroupCreatedEventListener.class, new NIVolumeGroupCreatedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIVolumeGroupChangedEventListener.class, new NIVolumeGroupChangedEventImpl());

        // Single entry with no created, deleted or changed variants registered here.
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NICLEventListener.class, new NICLEventImpl());

        // Enclosure group: generic, deleted, created and changed entries, each mapping to its own
        // object.
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIEnclosureEventListener.class, new NIEnclosureEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIEnclosureDeletedEventListener.class, new NIEnclosureDeletedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIEnclosureCreatedEventListener.class, new NIEnclosureCreatedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIEnclosureChangedEventListener.class, new NIEnclosureChangedEventImpl());

        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIFRUEventListener.class, new NIFRUEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIFRUDeletedEventListener.class, new NIFRUDeletedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIFRUCreatedEventListener.class, new NIFRUCreatedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIFRUChangedEventListener.class, new NIFRUChangedEventImpl());

        // Problem-log group, with the same four-part layout as the groups above.
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIProblemLogEventListener.class, new NIProblemLogEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIProblemLogDeletedEventListener.class, new NIProblemLogDeletedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIProblemLogCreatedEventListener.class, new NIProblemLogCreatedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIProblemLogChangedEventListener.class, new NIProblemLogChangedEventImpl());

        // The copy-services listener has its own entry, separate from the flash copy group that
        // follows. A request for either class returns only the object stored under that exact
        // class.
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NICopyServicesEventListener.class, new NICopyServicesEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIFlashCopyEventListener.class, new NIFlashCopyEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIFlashCopyCreatedEventListener.class, new NIFlashCopyCreatedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIFlashCopyDeletedEventListener.class, new NIFlashCopyDeletedEventImpl());
        // Flash copy is the only group here with a completed variant beside created, deleted and
        // changed.
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIFlashCopyCompletedEventListener.class, new NIFlashCopyCompletedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIFlashCopyChangedEventListener.class, new NIFlashCopyChangedEventImpl());

        // The PPRC path and PPRC pair groups share a name prefix but differ at "Path" versus
        // "Pair", so they are distinct keys, and 'a' sorts before 't', so pair keys come first.
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIPPRCPathEventListener.class, new NIPPRCPathEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIPPRCPathCreatedEventListener.class, new NIPPRCPathCreatedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIPPRCPathDeletedEventListener.class, new NIPPRCPathDeletedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIPPRCPathChangedEventListener.class, new NIPPRCPathChangedEventImpl());

        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIPPRCPairEventListener.class, new NIPPRCPairEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIPPRCPairCreatedEventListener.class, new NIPPRCPairCreatedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIPPRCPairDeletedEventListener.class, new NIPPRCPairDeletedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIPPRCPairChangedEventListener.class, new NIPPRCPairChangedEventImpl());

        // Session events have three entries: the generic listener plus state and member variants,
        // with no created, deleted or changed variants here.
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NISessionEventListener.class, new NISessionEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NISessionStateEventListener.class, new NISessionStateEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NISessionMemberEventListener.class, new NISessionMemberEventImpl());

        // Async PPRC entries cover a generic listener and three failure-related variants, and each
        // one is looked up by its exact name.
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIAsyncPPRCEventListener.class, new NIAsyncPPRCEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIAsyncPPRCFatalEventListener.class, new NIAsyncPPRCFatalEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIAsyncPPRCSubordinateTermFailEventListener.class, new NIAsyncPPRCSubordinateTermFailEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIAsyncPPRCFlashCopyFailedEventListener.class, new NIAsyncPPRCFlashCopyFailedEventImpl());

        // From here on, several entries stand alone or sit in small groups rather than following
        // the created, deleted, changed pattern, but each is still found by exact name.
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIHMCConnectionStatusChangedEventListener.class, new NIHMCConnectionStatusChangedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIInitialConfigurationEventListener.class, new NIInitialConfigurationEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIESSDomainElementAddedEventListener.class, new NIESSDomainElementAddedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIESSDomainElementRemovedEventListener.class, new NIESSDomainElementRemovedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIESSDomainElementModifiedEventListener.class, new NIESSDomainElementModifiedEventImpl());

        // Peer entries: set and deleted listeners only.
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIPeerSetEventListener.class, new NIPeerSetEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIPeerDeletedEventListener.class, new NIPeerDeletedEventImpl());

        // Storage plex discontinued and initiated entries. They sort among the other NIStoragePlex
        // keys by name, regardless of where they are put.
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIStoragePlexDiscontinuedEventListener.class, new NIStoragePlexDiscontinuedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIStoragePlexInitiatedEventListener.class, new NIStoragePlexInitiatedEventImpl());

        // Connection, console, storage unit and agent-status entries. Each key gets a freshly
        // created object, and a repeated key keeps only the object from its last put.
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIConnectionEventListener.class, new NIConnectionEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIManagementConsoleOnlineEventListener.class, new NIManagementConsoleOnlineEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIManagementConsoleOfflineEventListener.class, new NIManagementConsoleOfflineEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIManagementConsoleOnlineEventListener.class, new NIManagementConsoleOnlineEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIStorageUnitOfflineEventListener.class, new NIStorageUnitOfflineEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIStorageUnitOnlineEventListener.class, new NIStorageUnitOnlineEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIEssAgentStatusChangedEventListener.class, new NIEssAgentStatusChangedEventImpl());
        // NIMArray keys are a separate family from the NIArray keys above. Their names first
        // differ at 'M' versus 'A' after "NI", so they never collide.
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIMArrayEventListener.class, new NIMArrayEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIMArrayChangedEventListener.class, new NIMArrayChangedEventImpl());

        // The doubled "Event" in these names is part of the class names and must be matched
        // exactly as written.
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NISystemEventEventListener.class, new NISystemEventEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NISystemEventCreatedEventListener.class, new NISystemEventCreatedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NISystemEventSeverityChangedEventListener.class, new NISystemEventSeverityChangedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NISystemEventExpiredEventListener.class, new NISystemEventExpiredEventImpl());

        // Encryption group entries, in the four-part layout of created, changed and deleted
        // variants plus the generic listener.
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIEncryptionGroupEventListener.class, new NIEncryptionGroupEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIEncryptionGroupCreatedEventListener.class, new NIEncryptionGroupCreatedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIEncryptionGroupChangedEventListener.class, new NIEncryptionGroupChangedEventImpl());
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIEncryptionGroupDeletedEventListener.class, new NIEncryptionGroupDeletedEventImpl());

        // Last entry. A listener type with no put in this constructor is unsupported, and getEvent
        // throws NIUnsupportedException for it.
        events.put(com.ibm.storage.ess.ni.application.event.extensions.NIEasyTierDataUpdateEventListener.class, new NIEasyTierDataUpdateEventImpl());

    }

    /**
     * Returns the registered event object for listener class c, matching by fully qualified name.
     * Passing a concrete listener implementation, or a subinterface not registered above, throws
     * NIUnsupportedException rather than falling back to a parent entry. A Class from another
     * class loader with the same name does match. A null c fails with NullPointerException inside
     * the comparator, because the map is never empty, so the unsupported check is never reached.
     * The result is the shared instance held in the map, so each call with the same class returns
     * the same reference.
     */
    public NIEventImpl getEvent(Class c) throws com.ibm.storage.ess.ni.exception.NIUnsupportedException {
        NIEventImpl impl = null;
        // TreeMap.get walks the tree using the comparator. For NIVolumeCreatedEventListener.class,
        // it compares that name with stored names until an equal one is found and returns the
        // NIVolumeCreatedEventImpl put in the constructor. The cast is needed because the map is
        // raw.
        impl = (NIEventImpl) events.get(c);
        // Null can only mean that no key has that name, because every value stored in the
        // constructor comes from a new expression and is never null.
        if (impl == null) {
            // The message includes the fully qualified requested name, so the caller can see which
            // listener type lacks an entry.
            throw new com.ibm.storage.ess.ni.exception.NIUnsupportedException("Event for " + c.getName() + " is not supported");
        }
        // The same object held in the map is returned to every caller, so any state a caller sets
        // on it is seen by all users of that listener type.
        return impl;
    }

    /**
     * Orders and matches listener classes by getName. As a non-static inner class, each instance
     * keeps a reference to the enclosing NIEventTypeMap, though it reads no state from it.
     */
    private class NIEventTypeMapComparator implements Comparator {

        /**
         * TreeMap calls this on every put and get. Both arguments are cast to Class, so any other
         * key type would raise ClassCastException, and only Class keys are ever stored here.
         */
        public int compare(Object o1, Object o2) {

            Class c1 = (Class) o1;
            Class c2 = (Class) o2;

            // Returns zero exactly when the two fully qualified names are equal, which TreeMap
            // treats as the same key. Otherwise the order is lexicographic by UTF-16 code unit.
            // For example, ...NILSSEventListener versus ...NIRankEventListener stops at 'L' versus
            // 'R' and returns 76 - 82 = -6.
            return c1.getName().compareTo(c2.getName());
        }
    }

}
