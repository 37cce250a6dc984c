package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.performance.NIPoolMigrationSampleData;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;

/**
 * This class implements the NIPoolMigrationSampleData interface.
 *
 */
public class NIPoolMigrationSampleDataImpl extends NISampleDataImpl
	implements NIPoolMigrationSampleData {


	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 1L;

	private int poolNumber;
	private long migrationCapacity;
	private int migrationType;
	
	
	/**
	 * Creates a NIPoolMigrationSampleData object.
	 * @param pool
	 * @param migrationType
	 * @param migrationCapacity
	 * @param sampleTime
	 * @param sampleIndex
	 */
	public NIPoolMigrationSampleDataImpl(NIExtentPoolID pool, int migrationType, long migrationCapacity,
			long sampleTime, int sampleIndex) {
		super(sampleTime,sampleIndex);
		
		// Only the pool number is kept, not the NIExtentPoolID itself. A null pool throws
		// NullPointerException here.
		this.poolNumber = pool.getExtentPoolNumber();
		this.migrationType = migrationType;
		this.migrationCapacity = migrationCapacity;
	}
	
	/**
	 * Accessor for pool number
	 * @return The extent pool number
	 */
	public int getPoolNumber() {
		return poolNumber;
	}

	/**
	 * Accessor for capacity.
	 * @return The capacity of data being migrated by this pool
	 * for the given migrationType.
	 */
	public long getCapacity(){
		return this.migrationCapacity;
	}

	/**
	 * Accessor for migration type.
	 * @return The migration type.
	 */
	public int getMigrationType(){
		return this.migrationType;
	}
	
	/**
	 * Prints the data for debugging.
	 */
	public String toString(){
		// super.toString() is not included, so the sample time and sample index given to the
		// constructor are not printed.
		StringBuffer buffer = new StringBuffer("NIPoolMigrationSampleDataImpl[ ");
		buffer.append("poolNumber: " + poolNumber + ", ");
		buffer.append("migrationCapacity: " + migrationCapacity + ", ");
		buffer.append("migrationType: " + migrationType + " ]");

		return buffer.toString();
	}

}
