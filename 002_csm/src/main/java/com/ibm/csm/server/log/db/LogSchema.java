/*
 * Defines the TPCR log database as an ordered list of SQL steps. The steps create the schema, a
 * property table holding SCHEMA_VERSION '0', MSGS with an identity ID, and MSGINSERTS keyed by
 * message and position. Foreign keys cascade deletes from a message to its inserts and to its
 * child messages, and a TASKID column is added last.
 */
package com.ibm.csm.server.log.db;

public class LogSchema extends DBSchema
 {
  private final static String SCHEMA = "TPCR";
  
  public LogSchema()
   {
    
   }
  
  public String getSchemaName()
   {
    return SCHEMA;
   }

  public DBEntry[] getSchema()
   {
    // Entries are listed in dependency order. MSGS exists before MSGINSERTS references it. Parent
    // IDs of -1 become NULL before the parent foreign key is added, since -1 names no row. TASKID,
    // added last, follows SESSIONNAME, so LogDB's positional reads of columns 1 to 7 still line
    // up.
    DBEntry[] schema = new DBEntry[]
      {
        // Create schema
        new DBSQLEntry("CREATE SCHEMA " + SCHEMA),
        
        // Create a properties table
        new DBSQLEntry("CREATE TABLE " + SCHEMA + ".SYSPROPERTIES (  "
          + "PROP VARCHAR(100) NOT NULL,  "
          + "VAL VARCHAR(100), \t"
          + "PRIMARY KEY ( PROP ))"),
        
        // Insert schema version
        new DBSQLEntry("INSERT INTO " + SCHEMA + ".SYSPROPERTIES  VALUES ( 'SCHEMA_VERSION', '0' ) "),

        // Create events table.
        new DBSQLEntry("CREATE TABLE " + SCHEMA + ".MSGS ("
          + "  ID BIGINT NOT NULL GENERATED ALWAYS AS IDENTITY, "
          + "PARENTID BIGINT, "
          + "MSGID VARCHAR(20) NOT NULL, "
          + "MSGTYPE INT, "
          + "MSGTIME TIMESTAMP, "
          + "USERNAME VARCHAR(255), "
          + "SESSIONNAME VARCHAR(255), "
          + " PRIMARY KEY ( ID ) )"),

        // Create insert table.
        new DBSQLEntry("CREATE TABLE " + SCHEMA + ".MSGINSERTS ("
          + "  MSG_ID BIGINT NOT NULL, "
          + "POSITION INT NOT NULL, "
          + "INSERTVAL VARCHAR(255),   "
          + " PRIMARY KEY ( MSG_ID, POSITION ))"),

        // Add constraint: Foreign key link from event -> inserts
        new DBSQLEntry("ALTER TABLE " + SCHEMA + ".MSGINSERTS "
          + " ADD CONSTRAINT FK_ID " 
          + "  FOREIGN KEY (MSG_ID) " 
          + "    REFERENCES " + SCHEMA + ".MSGS (ID) " 
          + "    ON DELETE CASCADE"),

        // Set all "-1" parent IDs to null.
        new DBSQLEntry("UPDATE " + SCHEMA + ".MSGS "
          + " SET PARENTID = NULL "
          + " WHERE PARENTID = -1"),
          
        // Add constraint: Foreign key link from parent -> child
        new DBSQLEntry("ALTER TABLE " + SCHEMA + ".MSGS "
          + " ADD CONSTRAINT FK_PARENTID"
          + " FOREIGN KEY ( PARENTID ) "
          + "   REFERENCES " + SCHEMA + ".MSGS (ID)"
          + " ON DELETE CASCADE"),
          
        // Add new TASKID column
        new DBSQLEntry("ALTER TABLE " + SCHEMA + ".MSGS "
          + " ADD COLUMN TASKID INT")

      };
    
    return schema;
   }
 }
