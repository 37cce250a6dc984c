/*
 * Reads a small CSV document through CSVReader and checks, row by row, that quoted fields keep
 * their commas, doubled quotes and line breaks, that empty fields count as values, and that the
 * end of the input yields null.
 */
package com.ibm.csm.common.csv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CSVReaderTest {

    @Test
    void quotedValuesKeepCommasQuotesAndLineEndsAndEmptyValuesCount() throws Exception {
        String csv = "name,desc,,x\n\"a,b\",\"say \"\"hi\"\"\",\"two\nlines\",\n";
        CSVReader reader = new CSVReader(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));

        assertArrayEquals(new String[] {"name", "desc", "", "x"}, reader.readRow());
        // A doubled quote inside quotes reads as one quote.
        assertArrayEquals(new String[] {"a,b", "say \"hi\"", "two\nlines", ""}, reader.readRow());
        assertNull(reader.readRow());
    }
}
