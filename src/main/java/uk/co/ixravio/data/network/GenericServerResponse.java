package uk.co.ixravio.data.network;

import java.util.List;
import java.util.Map;

/**
 * JSON reply of callProcedureGeneric.aspx, read with Gson. data holds one map a row, column name
 * to value; Gson reads numbers and booleans in it as their text.
 */
public class GenericServerResponse {
    private List<Map<String, String>> data;

    public List<Map<String, String>> getData() {
        return data;
    }
}
