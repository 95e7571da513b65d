/*
 * Static helpers that read schema and database details from the default Blackboard database
 * instance.
 */
package com.allezo.b2;

import blackboard.db.BbDatabase;

public class DbInfo {
	
	public static boolean isOracle(){
		return BbDatabase.getDefaultInstance().isOracle();
	}

	public static String getSchemaName() {
		return BbDatabase.getDefaultInstance().getSchema().getSchemaName();
	}
	
	public static String getSchemaNamePrepared() {
        // Oracle gives "schema." and other databases give "schema.dbo.", so schema BBLEARN on SQL
        // Server yields "BBLEARN.dbo.".
        return getSchemaName() + "." + (isOracle() ? "" : "dbo.");
    }
	
	public static String databaseType() {
		return BbDatabase.getDefaultInstance().getDatabaseType();
	}
}
