package com.ibm.csm.common.hw.base.ess;

/**
 * The names of the volume type categories of ESS family volumes (the element nickname of a
 * volume), by category number: 0 alias, 1 fixed block with 512 byte blocks, 2 fixed block with
 * 520 byte blocks, 3 count key data 3390, 4 count key data 3380, 5 fixed block, 6 special,
 * 7 unknown.
 */
public final class ESSVolumeType {

    public static final String[] VOLTYPE_INDEX_STRING_ARRAY = { "Alias", "FB 512", "FB 520", "3390", "3380", "FB",
            "Special", "Unknown" };

    private ESSVolumeType() {
    }
}
