/*
 * Builds a single-sheet .xls workbook from a list of column headers and a list of row maps, stores
 * it in the platform's temporary file cache and returns a download URL. Both entry points run the
 * same steps in the same order. The header row goes at row 0 and one data row per map follows from
 * row 1. Then column widths are set, and writeFile serializes the workbook. A column's position is
 * the index of its header in headDataList, and each cell value is looked up in the row map by that
 * header's column id.
 */
package kd.hr.hbp.business.servicehelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkPublic;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;

@SdkPublic
public class HRExportDataHelper {

    private static final Log LOGGER = LogFactory.getLog(HREntityHelper.class);
    private static final String EXCEL_SUFFIX = ".xls";
    /**
     * Initialised to false and only returned by isCustomColumn(); a subclass that overrides
     * isCustomColumn() switches getExcelDownLoadUrl from the automatic width pass to
     * setSheetColumn.
     */
    private boolean isCustomColumn = false;

    public boolean isCustomColumn() {
        return isCustomColumn;
    }

    /**
     * Instance variant of getExportExcelUrl with the same header and content steps, but when
     * isCustomColumn() is true column formatting is left to setSheetColumn. fileName names both
     * the sheet and, with .xls appended, the cached file.
     */
    public String getExcelDownLoadUrl(String fileName, List<Map<String, Object>> exportDataList, List<HRExportHeadObject> headDataList) throws IOException {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet();
        wb.setSheetName(0, fileName);

        //设置列宽
        int maxWidth = 255 * 256;
        createHeadColumn(wb, sheet, headDataList, 0);
        createContentColumn(wb, sheet, exportDataList, headDataList);
        // Widths are set only after all cells exist, because autoSizeColumn measures the content
        // already in the sheet.
        if (isCustomColumn()) {
            setSheetColumn(sheet, headDataList);
        } else {
            setHeaderColumn(headDataList, sheet, maxWidth);
        }

        return writeFile(wb, fileName);
    }

    /**
     * 用于自定义设置Sheet 每列的同一样式，以及设置每列自适应宽度
     * @param sheet sheet对象
     * @param headDataList 列对象
     */
    public void setSheetColumn(HSSFSheet sheet, List<HRExportHeadObject> headDataList) {

    }

    /**
     * Static path with the same steps as getExcelDownLoadUrl, but it always uses the automatic
     * width pass.
     */
    public static String getExportExcelUrl(String fileName, List<Map<String, Object>> exportDataList, List<HRExportHeadObject> headDataList) throws IOException {
        HSSFWorkbook wb = new HSSFWorkbook();
        HSSFSheet sheet = wb.createSheet();
        wb.setSheetName(0, fileName);
        //设置列宽
        int maxWidth = 255 * 256;

        createHeadColumn(wb, sheet, headDataList, 0);
        createContentColumn(wb, sheet, exportDataList, headDataList);
        setHeaderColumn(headDataList, sheet, maxWidth);

        return writeFile(wb, fileName);
    }

    /**
     * The loop variable counts columns, one per header. Each column is auto-sized and its width
     * doubled, capped at maxWidth. Example: an auto width of 3000 becomes 6000, while 40000 would
     * become 80000 and is cut to 65280.
     */
    private static void setHeaderColumn(List<HRExportHeadObject> headDataList, HSSFSheet sheet, int maxWidth) {
        for (int columnIndex = 0; columnIndex < headDataList.size() ; columnIndex++) {
            sheet.autoSizeColumn(columnIndex);
            int columnWidth = sheet.getColumnWidth(columnIndex);
            // 以1个中文长度 参考设置
            sheet.setColumnWidth(columnIndex, columnWidth * 2 > maxWidth ? maxWidth: columnWidth * 2);
        }
    }

    /**
     * Writes one row per map from sheet row 1, since row 0 holds the header. Every cell is a
     * string: a missing or null map value becomes "", anything else goes through String.valueOf,
     * so the number 12 is stored as the text "12". As in the header, a null header leaves its
     * column without cells.
     */
    private static void createContentColumn(HSSFWorkbook wb, HSSFSheet sheet, List<Map<String, Object>> exportDataList, List<HRExportHeadObject> headData) {
        for (int rowIndex = 0; rowIndex < exportDataList.size(); rowIndex++) {
            HSSFRow contentRow = sheet.createRow(rowIndex + 1);
            for (int columnIndex = 0; columnIndex < headData.size(); columnIndex++) {
                if (null == headData.get(columnIndex)) {
                    continue;
                }
                HSSFCell columnCell = contentRow.createCell(columnIndex);
                columnCell.setCellValue(String.valueOf(exportDataList.get(rowIndex).get(headData.get(columnIndex).getColumnId()) == null
                                ? "" : exportDataList.get(rowIndex).get(headData.get(columnIndex).getColumnId())));
            }
        }
    }

    /**
     * All header cells share one style created per call; a null header entry gets no cell, while
     * later headers keep their index positions.
     */
    private static void createHeadColumn(HSSFWorkbook wb, HSSFSheet sheet, List<HRExportHeadObject> headData, int rowIndex) {
        HSSFRow headRow = sheet.createRow(rowIndex);
        HSSFCellStyle style = getHeadColumnStyle(wb);
        for (int columnIndex = 0; columnIndex < headData.size(); columnIndex++) {
            if (null == headData.get(columnIndex)) {
                continue;
            }
            HSSFCell cell = headRow.createCell(columnIndex);
            cell.setCellValue(headData.get(columnIndex).getColumnAlias());
            cell.setCellType(CellType.STRING);
            cell.setCellStyle(style);
        }
    }

    /**
     * Thin borders on all four sides, grey fill and centred text; the fill colour only shows
     * because the pattern is SOLID_FOREGROUND.
     */
    private static HSSFCellStyle getHeadColumnStyle(HSSFWorkbook wb) {
        HSSFCellStyle headColumnStyle = wb.createCellStyle();
        //设置线
        headColumnStyle.setBorderBottom(BorderStyle.THIN); //下边框
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderTop(BorderStyle.THIN);//上边框
        headColumnStyle.setBorderLeft(BorderStyle.THIN);//左边框
        headColumnStyle.setBorderRight(BorderStyle.THIN);//右边框
        // 灰色背景色
        headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_40_PERCENT.getIndex());
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headColumnStyle.setAlignment(HorizontalAlignment.CENTER);// 居中
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        headColumnStyle.setHidden(false);
        return headColumnStyle;
    }

    /**
     * Serializes the workbook into memory, re-reads the bytes as a stream and saves them under
     * fileName plus .xls in the common temp file cache, which returns the URL. Both streams are
     * closed by try-with-resources, and an IOException from writing reaches the caller.
     */
    private static String writeFile(HSSFWorkbook wb, String fileName) throws IOException {
        try (ByteArrayOutputStream outStream = new ByteArrayOutputStream()){
            wb.write(outStream);
            outStream.flush();
            try (ByteArrayInputStream inStream = new ByteArrayInputStream(outStream.toByteArray())) {
                fileName += EXCEL_SUFFIX;
                LOGGER.info("HRExportDataHelper file name:{}", fileName);
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 1000 * 10);
                LOGGER.info("HRExportDataHelper download url:{}", url);
                return url;
            }
        }
    }
}
