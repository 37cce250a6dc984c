package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.server.log.RMLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/*
 * @fileDesc
 * This is a convenience class to help correlate relationships to relationship
 * actual used. An array of instances of this class may be used to 
 * access the relationships which weren't errors; first, the element
 * can be checked to see if the relationship is null (== an error) or not
 * (== a success!).
 *
 */

public class RelationshipEntry {
    /**
     * Null when the entry stands for a failed relationship; the result is still kept so the error
     * can be reported.
     */
    private final RelationshipResult relationshipResult;
    private final Relationship<?, ?> theRelationship;
    
        /* Constructor */
        public RelationshipEntry(RelationshipResult result, Relationship<?, ?> rel) {
            this.relationshipResult = result;
            this.theRelationship = rel;
        }

        /**
         * Get the relationship result
         * @return RelationshipResult
         */
        public RelationshipResult getRelationshipResult() {
            return relationshipResult;
        }

        /**
         * Get the relationship
         * @return
         */
        public Relationship<?, ?> getTheRelationship() {
            return theRelationship;
        }
        
        /**
         * All relationships and results passed in which may be null.  Return a collection of entries
         * pairing each relationship with its result.
         * @param results
         * @param relationships
         * @return
         */
        public static Collection<RelationshipEntry> getAllEntries(RelationshipResult[] results, Relationship<?, ?>[] relationships) {
            // A new list is built on every call, so callers may change it freely.
            Collection<RelationshipEntry> entries = new ArrayList<RelationshipEntry>();
            /*First check for null. If relationship is null then no action required */
            if (relationships == null) {
                return entries;
            }
            /* if there are no results, pair each relationship with an empty result */
            else if (results == null){
                // With no results at all, each relationship gets a fresh empty RelationshipResult,
                // so no entry ever holds a null result on this path.
                for (int i = 0; i < relationships.length; i++) {
                    entries.add(new RelationshipEntry(new RelationshipResult(), relationships[i]));
                }
                return entries;
            }
            // Results and relationships are paired by position, so a length mismatch is rejected
            // rather than silently pairing the wrong elements.
            if (results.length != relationships.length) {
                throw new IllegalArgumentException("Sizes are not equivalent: relationships.size = " +
                        relationships.length + ", results.length = " + results.length);
            }
            for (int i = 0; i < results.length && i < relationships.length; i++) {
                entries.add(new RelationshipEntry(results[i], relationships[i]));
            }
            return entries;
        }
        
        /**
         * @param entries
         * @param sourceVols
         * @param targetVols
         * @return
         */
        public static Relationship<?, ?>[] getAllRelationshipsForEntries(Collection<RelationshipEntry> entries, List<ESSVolumeIdentification> sourceVols, List<ESSVolumeIdentification> targetVols) {
            // Null and empty input both give a zero-length array, never null.
            if (entries == null || entries.size() == 0) {
                return new Relationship<?, ?>[0];
            }
            // Sized by the number of entries, so every matched index must be below entries.size();
            // a higher index throws ArrayIndexOutOfBoundsException.
            Relationship<?, ?>[] relationships = new Relationship<?, ?> [entries.size()];
            for (RelationshipEntry entry: entries) {
                int index = -1;
                Relationship<?,?> rel = entry.getTheRelationship();
                if (rel != null) {
                    // Source and target must be ESSVolumeIdentification, otherwise this cast
                    // throws ClassCastException.
                    ESSVolumeIdentification relSrc = (ESSVolumeIdentification) rel.getSource();
                    ESSVolumeIdentification relTgt = (ESSVolumeIdentification) rel.getTarget();
                    // targetVols must have at least as many elements as sourceVols; position i in
                    // both lists together names one pair. If a pair appears more than once, the
                    // last match wins.
                    for (int i = 0; i < sourceVols.size(); i++ ) {
                        if (sourceVols.get(i).equals(relSrc) && targetVols.get(i).equals(relTgt)) {
                            index = i;
                        }
                    }
                    // An entry whose pair is in neither list fails the whole call; entries
                    // processed earlier are discarded with it.
                    if (index == -1) {
                        RMLog.log.trace("RelationshipEntry", "getAllRelationshipsForEntries", "Volume Not found" + 
                                rel.getSource().toString()); 
                        throw new IllegalArgumentException("Volume not found" + rel.getSource().toString());
                        
                    }
                    // Example: with sourceVols [A,B,C] and targetVols [X,Y,Z], a relationship from
                    // B to Y lands at index 1. Slots for entries without a relationship stay null.
                    relationships[index] = entry.getTheRelationship();
                }
            }
            return relationships;
        }
        
         /**
          * Return the results of the entries, each placed at the index of its
          * source/target volume pair.
          * @param entries
          * @param sourceVols
          * @param targetVols
          * @return
          */
         public static RelationshipResult[] getAllRelationshipResultsForEntries(Collection<RelationshipEntry> entries,
                 List<ESSVolumeIdentification> sourceVols,
                 List<ESSVolumeIdentification> targetVols) {
             /*First check for null. If relationship is null then no action required */
             if (entries == null) {
                 return new RelationshipResult[0];
             }
             
             // Same placement as getAllRelationshipsForEntries, so results[i] lines up with
             // relationships[i] for the same volume lists.
             RelationshipResult[] relationshipResults = new RelationshipResult[entries.size()];
             for (RelationshipEntry entry : entries) {
                 int index = -1;
                 /* Entries without a relationship are skipped */
                 if (entry.getTheRelationship() != null) {
                     ESSVolumeIdentification relSrc = (ESSVolumeIdentification) entry.getTheRelationship().getSource();
                     ESSVolumeIdentification relTgt = (ESSVolumeIdentification) entry.getTheRelationship().getTarget();
                     for (int i = 0; i < sourceVols.size(); i++) {
                         // If a pair occurs more than once, the last matching index is used.
                         if (sourceVols.get(i).equals(relSrc) && targetVols.get(i).equals(relTgt)) {
                             index = i;
                         }
                     }
                     if (index == -1) {
                         RMLog.log.trace("RelationshipEntry", "getAllRelationshipResultsForEntries", "Volume Not found" + 
                                 entry.getTheRelationship().getSource().toString()); 
                         throw new IllegalArgumentException("Volume not found" + entry.getTheRelationship().getSource().toString());
                         
                     }
                     // An entry with a null relationship leaves its slot null, even if it carries
                     // a result.
                     relationshipResults[index] = entry.getRelationshipResult();
                 }
             }
             return relationshipResults;
         }
     }
