package com.ibm.svc.cli.api.command;

import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.command.result.CommandResult;
import com.ibm.svc.cli.api.command.result.FlashCopyPairResult;
import com.ibm.svc.cli.api.util.ScriptletGenerator;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * CreateFlashCopyCommand represents a CLI command that creates a FlashCopy mapping between a
 * source volume and a target volume.
 */
public class CreateFlashCopyCommand extends BatchCommand
{

	/**
	 * Default copy rate
	  */
	public static final int DEFAULT_COPY_RATE = -1;
	
	/**
	 * Idle copy rate
	  */
	public static final int IDLE_COPY_RATE = 0;

	/**
	 * Default clean rate
	 */
	public static final int DEFAULT_CLEAN_RATE = -1;
	
	/**
	 * Default auto delete value
 	 */
	public static final boolean AUTODELETE_NO = false;

	/**
     * Auto delete value to be set to yes
     */
	public static final boolean AUTODELETE_YES = !AUTODELETE_NO;

	
    /**
     * Minimum copy rate.
     */
    private static final int MINIMUM_COPY_RATE = 0;
    /**
     * Maximum copy rate.
     */
    private static final int MAXIMUM_COPY_RATE = 150;
    /**
     * The copy rate to use when copying the snapshot.
     */
    private int copyRate = DEFAULT_COPY_RATE;

    /**
     * Minimum clean rate.
     */
    private static final int MINIMUM_CLEAN_RATE = 0;
    /**
     * Maximum clean rate.
     */
    private static final int MAXIMUM_CLEAN_RATE = 150;
    /**
     * The clean rate to use when copying the snapshot.
     */
    private int cleanRate = DEFAULT_CLEAN_RATE;
    
    /**
     * Default incremental value
     */
    private static final boolean DEFAULT_INCREMENTAL = false;

    
    /**
     * The array of objects representing the source of the snapshots being created.
     */
    private String[] source = null;
    /**
     * The array of objects representing the target of the snapshots being created.
     */
    private String[] target = null;

    /**
     * The array of objects representing the name of the snapshots being created.
     */
    private String[] name = null;
    
    /**
     * For Consistency Group
     */
    private String consistgrp = null;
    
    /**
     * Flag for setting -autodelete
     */
    private boolean autodelete = AUTODELETE_NO;
    
    /**
     * Flag for setting -incremental (only for Incremental FCMs)
     */
    private boolean incremental = DEFAULT_INCREMENTAL;

    /**
     * Default grain size if not specified by the user
     */
    public static final int DEFAULT_GRAIN_SIZE = 256;
    
    /**
     * Default incremental grain size if not specified by the user
     */
    public static final int DEFAULT_INCREMENTAL_GRAIN_SIZE = 64;
    
    /**
     * Grain Size
     */
    public int grainSize = DEFAULT_GRAIN_SIZE;
    
    /**
     * Flag to track if user has passed grain size (to be included regadless)
     */
    private AtomicBoolean isGrainSizeSetByUser = new AtomicBoolean(false);
    
    /**
     * Creates a CreateFlashCopyCommand object that will create a FlashCopy for each mapping between
     * the source and destination objects.
     *
     * @param source The array of objects representing the source of the FlashCopy being created.
     * @param target The array of objects representing the target of the FlashCopy being created.
     */
    public CreateFlashCopyCommand( String[] source, String[] target, int grainSize ){
    	// The default copy rate keeps -copyrate off. The chain ends in the full constructor with
    	// incremental off and the default clean rate.
    	this(source, target, (String)null, DEFAULT_COPY_RATE, grainSize);
    }
    
    /**
     * Creates a CreateFlashCopyCommand object that will create a FlashCopy for each mapping between
     * the source and destination objects.
     *
     * @param source The array of objects representing the source of the FlashCopy being created.
     * @param target The array of objects representing the target of the FlashCopy being created.
     * @param copyrate The copy rate of the FlashCopy.
     */
    public CreateFlashCopyCommand( String[] source, String[] target, int copyrate, int grainSize ){
        this(source, target, (String)null, copyrate, grainSize);
    }


    /**
     * Creates a CreateFlashCopyCommand object that will create a FlashCopy for each mapping between
     * the source and destination objects.
     *
     * @param source The array of objects representing the source of the FlashCopy being created.
     * @param target The array of objects representing the target of the FlashCopy being created.
     * @param consistgrp The consistencyGroup ( null if none to be added to)
     * @param copyrate The copy rate of the FlashCopy.
     */
    public CreateFlashCopyCommand( String[] source, String[] target, String consistgrp, int copyrate, int grainSize ){
        this(source, target, consistgrp, copyrate, false, grainSize);
    }
    
    /**
     * Creates a CreateFlashCopyCommand object that will create a FlashCopy for each mapping between
     * the source and destination objects.
     *
     * @param source The array of objects representing the source of the FlashCopy being created.
     * @param target The array of objects representing the target of the FlashCopy being created.
     * @param consistgrp The consistencyGroup ( null if none to be added to)
     * @param copyrate The copy rate of the FlashCopy.
     * @param autodelete 
     */
    public CreateFlashCopyCommand( String[] source, String[] target, String consistgrp, int copyrate, boolean autodelete, int grainSize ){
        this(source, target, null, consistgrp, copyrate, autodelete, grainSize);
    }
    
    /**
     * Creates a CreateFlashCopyCommand object that will create a FlashCopy for each mapping between
     * the source and destination objects.
     *
     * @param source The array of objects representing the source of the FlashCopy being created.
     * @param target The array of objects representing the target of the FlashCopy being created.
     * @param name is the name of the snapshot to be recorded
     * @param consistgrp The consistencyGroup ( null if none to be added to)
     * @param copyrate The copy rate of the FlashCopy.
     * @param autodelete 
     */
    public CreateFlashCopyCommand( String[] source, String[] target, String[] name, String consistgrp, int copyrate, boolean autodelete, int grainSize ){
        // With incremental off and the default clean rate of -1, neither -incremental nor
        // -cleanrate is emitted.
        this(source, target, name, consistgrp, copyrate, autodelete, DEFAULT_INCREMENTAL, grainSize, DEFAULT_CLEAN_RATE);
    }

    /**
     * Creates a CreateFlashCopyCommand object that will create a FlashCopy for each mapping between
     * the source and destination objects.
     *
     * @param source The array of objects representing the source of the FlashCopy being created.
     * @param target The array of objects representing the target of the FlashCopy being created.
     * @param name is the name of the snapshot to be recorded
     * @param consistgrp The consistencyGroup ( null if none to be added to)
     * @param copyrate The copy rate of the FlashCopy.
     * @param autodelete 
     * @param incremental
     */
    public CreateFlashCopyCommand( String[] source, String[] target, String[] name, String consistgrp, int copyrate, boolean autodelete, boolean incremental, int grainSize, int cleanrate ){
        // source and target are not checked here. specificCreateCommandResult indexes both with
        // cmdIndex, so each needs an entry per sub-command.
        this.source = source;
        this.target = target;
        this.name = name;
        this.consistgrp = consistgrp;
        this.copyRate = copyrate; 
        this.autodelete = autodelete;
        // incremental must be set before checkGrainSize runs, because that method reads it to
        // choose the fallback size.
        this.incremental = incremental;
        // The flag is cleared first; checkGrainSize sets it again only for an accepted size.
        isGrainSizeSetByUser.set(false);
        this.grainSize = checkGrainSize(grainSize);
        this.cleanRate = cleanrate;
    }
    

    /**
     * Creates the specific type of CommandResult for this particular CreateFlashCopyCommand
     * instance.
     *
     * @param cmdIndex             the index of the sub-command.
     * @param objectIdentifier     the identifier for the object generated by the sub-command.
     * @param errorKey             the error code returned by the sub-command.
     * @param cliMessage           the message printed by the CLI.
     *
     * @return A specific CommandResult object associated with the CreateFlashCopyCommand instance.
     */
    public CommandResult specificCreateCommandResult(int cmdIndex, String objectIdentifier, String errorKey, String cliMessage){

        CommandResult pairResult = new FlashCopyPairResult( errorKey, cliMessage, source[cmdIndex], target[cmdIndex], objectIdentifier);        
        return pairResult;
    }

    /**
     * Gets the array of command strings associated with the mkfcmap command that required a parallel copy of the source volume.
     *
     * @param environment the CLI environment in which to create the strings.
     *
     * @return An array containing each mkfcmap command.
     *
     */
    public String[] getCommandStrings(CLIEnvironment environment){
        ScriptletGenerator generator = new ScriptletGenerator(environment, "svctask mkfcmap");

        generator.addParameter("-source", source);
        generator.addParameter("-target", target);
        
        // A null name array leaves -name off.
        if ( name != null )
        {
        	generator.addParameter("-name", name);
        }

        if( consistgrp!=null && !"".equals(consistgrp)){
            generator.addParameter("-consistgrp", consistgrp);
        }

        // Add copy rate only if it is within the valid range.
        if ((copyRate >= 0) && (copyRate <= MAXIMUM_COPY_RATE)){
            generator.addParameter("-copyrate", Integer.toString(copyRate));
        }
        
    	//autodelete is not default
		if ( autodelete ){
			generator.addParameter("-autodelete");
		}
		
		if ( incremental )
		{
			generator.addParameter("-incremental");
		}
		
		// -grainsize is always sent for incremental mappings. Otherwise it is sent only when the
		// given size was 256 or 64.
		if( this.incremental || isGrainSizeSetByUser.get() )
		{
			generator.addParameter("-grainsize", Integer.toString(grainSize));
		}
		
		// clean rate not default
		if ( (cleanRate >= 0) && (cleanRate <= MAXIMUM_CLEAN_RATE))
		{
			// The same 0 to 150 range applies as for the copy rate. DEFAULT_CLEAN_RATE (-1) and
			// out-of-range values leave the option off.
			generator.addParameter("-cleanrate", Integer.toString(cleanRate) );
		}
			
        return generator.compile();
    }
    
    
    /**
	 * If the parameter grainSize is not a default value(256,64) uses a default value based on incremental.
	 * <br/> 64 for incremental, 256 otherwise
	 * @param grainSize
	 * @return the grain size to use.
	 */
	private int checkGrainSize(int grainSize) {
		// Only 256 and 64 are kept and flagged for output. Any other value falls back to 64 for
		// incremental mappings or 256 otherwise, without setting the flag. Examples: 128
		// non-incremental becomes 256 with no -grainsize. 64 non-incremental stays 64 and
		// "-grainsize 64" is sent. 128 incremental becomes 64 and is sent, because incremental
		// forces it.
		if(grainSize == DEFAULT_GRAIN_SIZE || grainSize == DEFAULT_INCREMENTAL_GRAIN_SIZE) {
			isGrainSizeSetByUser.set(true);
			return grainSize;
		}
		return (incremental) ? DEFAULT_INCREMENTAL_GRAIN_SIZE : DEFAULT_GRAIN_SIZE;
	}
	
    
    
    /* (non-Javadoc)
     * @see com.ibm.svc.cli.api.command.BatchCommand#getCommandName()
     */
    public String getCommandName()
    {
        return "mkfcmap";
    }

}
