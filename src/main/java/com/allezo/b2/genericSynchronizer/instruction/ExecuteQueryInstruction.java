/*
 * Runs one SQL statement, given as text plus positional parameters, on Blackboard's default
 * database and turns the outcome into an ordered response map. A result set yields a columns list
 * of labels and a rows list of value lists. A statement without a result set gives both lists
 * empty. If preparing or running the statement fails, the SQLException message goes under an error
 * key in place of the columns and rows.
 */
package com.allezo.b2.genericSynchronizer.instruction;

import blackboard.db.BbDatabase;

import com.allezo.b2.genericSynchronizer.Instruction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a query with its params, bound in order, on Blackboard's database. The response holds the column names
 * and the rows, or the error.
 */
public class ExecuteQueryInstruction extends Instruction {
    private final String query;
    private final List params;

    public ExecuteQueryInstruction(final int id, final String query, final List params) {
        super(id);
        this.query = query;
        this.params = params;
    }

    @Override
    public Map<String, Object> execute() {
        final Map<String, Object> response = new LinkedHashMap<String, Object>();
        try (Connection connection = BbDatabase.getDefaultInstance().getConnectionManager().getConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {
            // The null check lets a query without parameters pass null. JDBC indices start at 1,
            // so params element 0 binds to the first placeholder.
            for (int i = 0; params != null && i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            final List<String> columns = new ArrayList<String>();
            final List<List<Object>> rows = new ArrayList<List<Object>>();
            // execute() is true only when the first result is a result set; for an UPDATE it is
            // false and columns and rows stay empty.
            if (statement.execute()) {
                try (ResultSet resultSet = statement.getResultSet()) {
                    final ResultSetMetaData metaData = resultSet.getMetaData();
                    for (int i = 1; i <= metaData.getColumnCount(); i++) {
                        // The label is the AS alias where one is given, so SELECT name AS n lists
                        // the column as n.
                        columns.add(metaData.getColumnLabel(i));
                    }
                    while (resultSet.next()) {
                        final List<Object> row = new ArrayList<Object>();
                        // Each row holds one value per collected column, in column order, so row
                        // entries line up with the columns list.
                        for (int i = 1; i <= columns.size(); i++) {
                            row.add(resultSet.getObject(i));
                        }
                        rows.add(row);
                    }
                }
            }
            response.put("columns", columns);
            response.put("rows", rows);
        } catch (final SQLException e) {
            response.put("error", e.getMessage());
        }
        return response;
    }
}
