/*
 * Exports lists of row maps to an .xls file with HRExportDataHelper.getExportExcelUrl, then reads
 * the file back from the temp-file cache through the returned URL and checks it with Apache POI.
 * The row helper builds input maps. The text helper flattens a sheet row into pipe-joined cell
 * text and asserts along the way that every cell is a string cell. One test covers the header,
 * values, a missing value, the fill and the column width; the other covers a null entry in the
 * header list.
 */
package kd.hr.hbp.business.servicehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Row;
import org.junit.Test;

import kd.bos.cache.CacheFactory;

public class HRExportDataHelperTest {

    /**
     * A missing age is left out of the map rather than stored as null, so the export has to cope
     * with an absent key.
     */
    private static Map<String, Object> row(String name, Object age) {
        Map<String, Object> row = new HashMap<>();
        row.put("name", name);
        if (age != null) {
            row.put("age", age);
        }
        return row;
    }

    /**
     * POI's row iterator visits only cells that exist, so a column with no cell adds nothing here.
     * Requiring STRING cells is how the test shows that numbers such as 12 were written as text.
     */
    private static String text(Row row) {
        StringBuilder text = new StringBuilder();
        for (Cell cell : row) {
            assertEquals(CellType.STRING, cell.getCellType());
            text.append(cell.getStringCellValue()).append('|');
        }
        return text.toString();
    }

    @Test
    public void exportWritesHeaderAndRowsAsTextIntoATempFile() throws IOException {
        List<HRExportHeadObject> heads = Arrays.asList(new HRExportHeadObject("name", "姓名"), new HRExportHeadObject("age", "Age"));
        List<Map<String, Object>> rows = Arrays.asList(row("Zhang", 12), row("Li", null), row("Wang", 40));

        String url = HRExportDataHelper.getExportExcelUrl("people", rows, heads);

        // The helper is expected to pass the title plus .xls as the file name, which the cache
        // puts after name=.
        assertTrue(url, url.endsWith("name=people.xls"));
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             HSSFWorkbook workbook = new HSSFWorkbook(in)) {
            HSSFSheet sheet = workbook.getSheetAt(0);
            assertEquals("people", sheet.getSheetName());
            // getLastRowNum is zero-based, so 3 means the header plus three data rows.
            assertEquals(3, sheet.getLastRowNum());
            assertEquals("姓名|Age|", text(sheet.getRow(0)));
            assertEquals("Zhang|12|", text(sheet.getRow(1)));
            // Li had no age key, yet the expected text has an empty field before the last pipe, so
            // an empty string cell must still be written.
            assertEquals("Li||", text(sheet.getRow(2)));
            assertEquals("Wang|40|", text(sheet.getRow(3)));
            assertEquals(FillPatternType.SOLID_FOREGROUND, sheet.getRow(0).getCell(0).getCellStyle().getFillPattern());
            // 65280 is 255 characters of 256 units each, POI's maximum column width, so the width
            // must be set and within that limit.
            assertTrue(sheet.getColumnWidth(0) > 0 && sheet.getColumnWidth(0) <= 65280);
        }
    }

    @Test
    public void aNullHeaderLeavesItsColumnEmptyInEveryRow() throws IOException {
        List<HRExportHeadObject> heads = Arrays.asList(new HRExportHeadObject("name", "Name"), null, new HRExportHeadObject("age", "Age"));

        String url = HRExportDataHelper.getExportExcelUrl("gap", Arrays.asList(row("Zhang", 12)), heads);

        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             HSSFWorkbook workbook = new HSSFWorkbook(in)) {
            Row data = workbook.getSheetAt(0).getRow(1);
            // There is no middle entry, so the null header's column got no cell at all, while age
            // still sits at column index 2.
            assertEquals("Zhang|12|", text(data));
            assertEquals(2, data.getCell(2).getColumnIndex());
        }
    }
}
