/*
 * Maps spreadsheet rows to plain Java beans and back with Apache POI, one bean per row and one
 * column per declared field. The static methods pick a helper from the file name and pass it field
 * names read by reflection: an HSSF helper for paths ending in "xls", an XSSF helper otherwise.
 * ExcelHelper holds the overload chain and turns cell text into field values. Its two subclasses
 * repeat the same row loop over their own POI types. Columns follow the order in which reflection
 * returns the declared fields, with serialVersionUID left out.
 */
package com.velsaza.component.ccyl.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelUtil {
    private static final Logger LOG = LoggerFactory.getLogger(ExcelUtil.class);
    /**
     * Field name skipped on both read and write without using up a column.
     */
    private static final String UID = "serialVersionUID";
    private static final String SUFFIX_XLS = "xls";

    /**
     * Reads the first sheet and treats its first row as a header. Any failure is logged and the
     * empty list is returned, so a failed read looks the same as a sheet with no data rows. The
     * stream is closed here, not by the helper.
     */
    public static <T> List<T> readExcel(File file, Class<T> clazz){
        ExcelHelper helper = getExcelHelper(file);
        List<T> datas = new ArrayList<T>();
        InputStream input = null;
        try{
            input = new FileInputStream(file);
            datas = helper.readExcel(input, clazz, 0, true);
        }catch(Exception e){
            LOG.error("Unable to read excel data stream!", e);
        }finally{
            IOUtils.closeQuietly(input);
        }
        return datas;
    }

    /**
     * Writes a new file, replacing any existing one, with titles as the header row and one row per
     * model. A null or empty list returns before any file is touched. Failures are logged, not
     * thrown.
     */
    public static <T> void writeExcel(File file, List<T> dataModels, String[] titles){
        ExcelHelper helper = getExcelHelper(file);
        if(CollectionUtils.isEmpty(dataModels)){
            return;
        }

        // Field names come from the first element's runtime class, so every element is read
        // through that class's property names.
        Field[] fields = dataModels.get(0).getClass().getDeclaredFields();
        String[] fieldNames = new String[fields.length];
        for (int i=0;i< fields.length;i++) {
            String fieldName = fields[i].getName();
            fieldNames[i] = fieldName;
        }
        try{
            helper.writeExcel(file, dataModels, fieldNames, titles);
        }catch(Exception e){
            LOG.error("Unable to write excel data stream!", e);
        }
    }

    /**
     * Chooses by suffix alone. "report.XLS" gets the HSSF helper, while "report.xlsx" ends in "x"
     * and gets the XSSF helper, as does any other name.
     */
    private static ExcelHelper getExcelHelper(File file){
        ExcelHelper helper = null;
        if(StringUtils.endsWithIgnoreCase(file.getAbsolutePath(), SUFFIX_XLS)){
            helper = new HssfExcelHelper();
        }else{
            helper = new XssfExcelHelper();
        }
        return helper;
    }

    static abstract class ExcelHelper {
        /**
         * Uses every field declared on clazz itself as the column list; inherited fields are not
         * included.
         */
        public <T> List<T> readExcel(InputStream input, Class<T> clazz, int sheetNo, boolean hasTitle) throws Exception {
            Field[] fields = clazz.getDeclaredFields();
            String[] fieldNames = new String[fields.length];
            for (int i=0;i< fields.length;i++) {
                String fieldName = fields[i].getName();
                fieldNames[i] = fieldName;
            }
            return readExcel(input, clazz, fieldNames, sheetNo, hasTitle);
        }

        public <T> List<T> readExcel(InputStream input, Class<T> clazz, String[] fieldNames, boolean hasTitle) throws Exception {
            return readExcel(input, clazz, fieldNames, 0, hasTitle);
        }

        public abstract <T> List<T> readExcel(InputStream input, Class<T> clazz, String[] fieldNames, int sheetNo, boolean hasTitle) throws Exception ;

        /**
         * Titles default to the field names. The list must be non-empty because its first element
         * supplies the fields.
         */
        public <T> void writeExcel(File file, List<T> dataModels) throws Exception {
            Field[] fields = dataModels.get(0).getClass().getDeclaredFields();
            String[] fieldNames = new String[fields.length];
            for (int i=0;i< fields.length;i++) {
                String fieldName = fields[i].getName();
                fieldNames[i] = fieldName;
            }
            writeExcel(file, dataModels, fieldNames, fieldNames);
        }

        public <T> void writeExcel(File file, List<T> dataModels, String[] fieldNames) throws Exception {
            writeExcel(file, dataModels, fieldNames, fieldNames);
        }

        public abstract <T> void writeExcel(File file, List<T> dataModels, String[] fieldNames, String[] titles) throws Exception;

        /**
         * Numeric cells arrive as text such as "3.0", so integral types are parsed with
         * NumberUtils.createNumber and then narrowed: "3.0" gives 3 for an int field and "2.9"
         * gives 2. A boolean is true only for "true" in any letter case. Types not listed here
         * pass the text through unchanged. A parse failure is logged and null is returned.
         */
        protected <T> Object parseValueWithType(String value, Class<?> type){
            Object result = null;
            try{
                if(boolean.class == type || Boolean.class == type){
                    result = Boolean.parseBoolean(value);
                }else if(byte.class == type || Byte.class == type){
                    result = NumberUtils.createNumber(value).byteValue();
                }else if(short.class == type || Short.class == type){
                    result = NumberUtils.createNumber(value).shortValue();
                }else if(int.class == type || Integer.class == type){
                    result = NumberUtils.createNumber(value).intValue();
                }else if(long.class == type || Long.class == type){
                    result = NumberUtils.createNumber(value).longValue();
                }else if(float.class == type || Float.class == type){
                    result = NumberUtils.createNumber(value).floatValue();
                }else if(double.class == type || Double.class == type){
                    result = NumberUtils.createDouble(value);
                }else{
                    result = value;
                }
            }catch(Exception e){
                LOG.warn("Type conversion exception, please check the corresponding field type is correct!", e);
            }
            return result;
        }

        /**
         * Only a field declared on clazz itself with the exact type java.util.Date counts.
         * Subclasses of Date, inherited fields and unknown names give false; an unknown name also
         * logs a warning first.
         */
        protected <T> boolean isDateType(Class<T> clazz, String fieldName){
            boolean flag = false;
            try {
                Field field = clazz.getDeclaredField(fieldName);
                flag = (field.getType() == Date.class);
            }catch(Exception e) {
                LOG.warn("Non-date type, can not convert the current object to date!", e);
            }

            return flag;
        }

        /**
         * Numeric cells become their double text, so 7 gives "7.0". Formula cells give the formula
         * text rather than its result. Blank and error cells give "", which the row readers treat
         * as no value.
         */
        protected String getCellContent(Cell cell) {
            CellType cellType = cell.getCellTypeEnum();
            switch (cellType) {
                case STRING:
                    return cell.getStringCellValue();
                case NUMERIC:
                    return String.valueOf(cell.getNumericCellValue());
                case BOOLEAN:
                    return String.valueOf(cell.getBooleanCellValue());
                case FORMULA:
                    return cell.getCellFormula();
                default:
                    return "";
            }
        }
    }


    static class XssfExcelHelper extends ExcelHelper {
        @Override
        public <T> List<T> readExcel(InputStream input, Class<T> clazz, String[] fieldNames, int sheetNo, boolean hasTitle) throws Exception {
            List<T> dataModels = new ArrayList<T>();
            XSSFWorkbook workbook = new XSSFWorkbook(input);
            XSSFSheet sheet = workbook.getSheetAt(sheetNo);
            // With the title at row index 0 and hasTitle true, reading starts at row 1;
            // getLastRowNum is inclusive, so the loop below also reads the last row.
            int start = sheet.getFirstRowNum()+(hasTitle ? 1 : 0);
            try {
                readExcel(clazz, fieldNames, dataModels, sheet, start);
            } finally {
                workbook.close();
            }
            return dataModels;
        }

        /**
         * Fills dataModels in place. A row that POI reports as absent is skipped and adds no bean.
         * A present row whose cells are all empty still adds a bean with default values. Each bean
         * needs an accessible no-argument constructor.
         */
        private <T> void readExcel(Class<T> clazz, String[] fieldNames, List<T> dataModels, XSSFSheet sheet, int start) throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchFieldException, NoSuchMethodException {
            for(int i=start;i<=sheet.getLastRowNum();i++){
                XSSFRow row = sheet.getRow(i);
                if(null != row){
                    T target = clazz.newInstance();
                    int column=0;
                    for(int j=0;j< fieldNames.length;j++){
                        String fieldName = fieldNames[j];

                        // A null or serialVersionUID entry is skipped before the column counter
                        // moves, so it takes no column and later fields stay aligned.
                        if(null == fieldName || UID.equals(fieldName)) continue;
                        // The column advances even when the cell is null or empty, so an empty
                        // cell leaves that property at its default and the next field still reads
                        // the next column.
                        XSSFCell cell = row.getCell(column++);
                        String content = null == cell ? "" : getCellContent(cell);
                        if(!content.isEmpty()){
                            // A Date field gets the parsed Date through PropertyUtils as is. Any
                            // other field goes through BeanUtils, which converts the parsed value
                            // to the property's type.
                            if(isDateType(clazz, fieldName)){
                                PropertyUtils.setProperty(target, fieldName, DateUtil.parse(content));
                            }else{
                                Field field = clazz.getDeclaredField(fieldName);
                                BeanUtils.setProperty(target, fieldName, parseValueWithType(content, field.getType()));
                            }
                        }
                    }
                    dataModels.add(target);
                }
            }
        }

        @Override
        public <T> void writeExcel(File file, List<T> dataModels, String[] fieldNames, String[] titles) throws Exception {
            XSSFWorkbook workbook = new XSSFWorkbook();
            // The sheet is named after the current time to the second, as 14 digits.
            String sheetName = DateUtil.date2String(new Date(), "yyyyMMddHHmmss");
            XSSFSheet sheet = workbook.createSheet(sheetName);
            // Header cells are placed by index straight from titles, while data cells are placed
            // only for fields other than null and serialVersionUID. Header and data line up only
            // when titles lists exactly those fields in the same order.
            XSSFRow headRow = sheet.createRow(0);
            for(int i=0;i< titles.length;i++){
                XSSFCell cell = headRow.createCell(i);
                cell.setCellType(CellType.STRING);
                cell.setCellValue(titles[i]);

                // A new style and font are created for each title cell rather than shared among
                // them.
                XSSFCellStyle cellStyle = workbook.createCellStyle();
                XSSFFont font = workbook.createFont();
                font.setBold(true);
                cellStyle.setFont(font);
                cellStyle.setWrapText(true);
                cell.setCellStyle(cellStyle);
                // Widths are in 1/256 of a character, so a 4-character title gives 4000, about 15
                // characters. POI rejects widths over 255 characters, which a title of 66 or more
                // characters reaches.
                sheet.setColumnWidth(i, titles[i].length()*1000);
            }

            for(int i=0;i<dataModels.size();i++){
                T target = dataModels.get(i);
                // Row 0 holds the header, so model i goes in row i+1.
                XSSFRow row = sheet.createRow(i+1);
                int column = 0;
                for(int j=0;j< fieldNames.length;j++){
                    String fieldName = fieldNames[j];
                    if(null == fieldName || UID.equals(fieldName)) continue;
                    // BeanUtils returns the property as text, so every cell, numbers included, is
                    // written as a string.
                    Object result = BeanUtils.getProperty(target, fieldName);
                    XSSFCell cell = row.createCell(column++);
                    cell.setCellValue(null == result ? "": result.toString());
                    // For Date fields the text from BeanUtils is replaced with the date formatted
                    // as "yyyy-MM-dd HH:mm:ss".
                    if(isDateType(target.getClass(), fieldName)){
                        cell.setCellValue(DateUtil.date2String((Date)PropertyUtils.getProperty(target, fieldName), "yyyy-MM-dd HH:mm:ss"));
                    }
                }
            }

            // The file is opened only after every cell has been filled, so a failure while
            // building the workbook leaves an existing file unchanged.
            OutputStream fos = new FileOutputStream(file);
            try {
                workbook.write(fos);
            } finally {
                // The workbook is closed before the output stream.
                workbook.close();
                if(null != fos) {
                    fos.close();
                }
            }
        }
    }

    /**
     * Reads and writes the older binary format with the same row loop, column counting, header
     * styling and date handling as the XSSF helper. A change to the layout in one helper holds for
     * the other only if it is made in both.
     */
    static class HssfExcelHelper extends ExcelHelper {
        @Override
        public <T> List<T> readExcel(InputStream input, Class<T> clazz, String[] fieldNames, int sheetNo, boolean hasTitle) throws Exception {
            List<T> dataModels = new ArrayList<T>();
            HSSFWorkbook workbook = new HSSFWorkbook(input);
            HSSFSheet sheet = workbook.getSheetAt(sheetNo);
            // Reading starts one row below the first row when a title is present, as in the XSSF
            // reader.
            int start = sheet.getFirstRowNum() + (hasTitle ? 1 : 0);
            try {
                readExcel(clazz, fieldNames, dataModels, sheet, start);
            } finally {
                workbook.close();
            }
            return dataModels;
        }

        /**
         * Absent rows add no bean, and present but empty rows still add a bean with default
         * values.
         */
        private <T> void readExcel(Class<T> clazz, String[] fieldNames, List<T> dataModels, HSSFSheet sheet, int start) throws InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchFieldException, NoSuchMethodException {
            for (int i = start; i <= sheet.getLastRowNum(); i++) {
                HSSFRow row = sheet.getRow(i);
                if (null != row) {
                    T target = clazz.newInstance();
                    int column = 0;
                    for (int j = 0; j < fieldNames.length; j++) {
                        String fieldName = fieldNames[j];
                        // Null and serialVersionUID entries take no column, so the remaining
                        // fields map to consecutive cells.
                        if (null == fieldName || UID.equals(fieldName)) continue;
                        // As in the XSSF reader, the column advances for each usable field even
                        // when the cell is missing or empty.
                        HSSFCell cell = row.getCell(column++);
                        String content = null == cell ? "" : getCellContent(cell);
                        if (!content.isEmpty()) {
                            // A Date field gets the parsed Date directly; any other field is
                            // converted by BeanUtils from the parsed value.
                            if (isDateType(clazz, fieldName)) {
                                PropertyUtils.setProperty(target, fieldName, DateUtil.parse(content));
                            } else {
                                Field field = clazz.getDeclaredField(fieldName);
                                BeanUtils.setProperty(target, fieldName, parseValueWithType(content, field.getType()));
                            }
                        }
                    }
                    dataModels.add(target);
                }
            }
        }

        @Override
        public <T> void writeExcel(File file, List<T> dataModels, String[] fieldNames, String[] titles) throws Exception {
            HSSFWorkbook workbook = new HSSFWorkbook();
            // The sheet is named after the current time to the second.
            String sheetName = DateUtil.date2String(new Date(), "yyyyMMddHHmmss");
            HSSFSheet sheet = workbook.createSheet(sheetName);
            HSSFRow headRow = sheet.createRow(0);
            for (int i = 0; i < titles.length; i++) {
                HSSFCell cell = headRow.createCell(i);
                cell.setCellType(CellType.STRING);
                cell.setCellValue(titles[i]);

                HSSFCellStyle cellStyle = workbook.createCellStyle();
                HSSFFont font = workbook.createFont();
                font.setBold(true);
                cellStyle.setFont(font);
                cellStyle.setWrapText(true);
                cell.setCellStyle(cellStyle);
                // As in the XSSF writer, the width is title length times 1000 in 1/256 of a
                // character, and a title of 66 or more characters exceeds POI's limit.
                sheet.setColumnWidth(i, titles[i].length() * 1000);
            }

            for (int i = 0; i < dataModels.size(); i++) {
                // Data rows start at 1, below the header.
                HSSFRow row = sheet.createRow(i + 1);
                int column = 0;
                for (int j = 0; j < fieldNames.length; j++) {
                    String fieldName = fieldNames[j];
                    if (null == fieldName || UID.equals(fieldName)) continue;
                    Object result = BeanUtils.getProperty(dataModels.get(i), fieldName);
                    HSSFCell cell = row.createCell(column++);
                    cell.setCellValue(null == result ? "" : result.toString());
                    // Date fields are rewritten as "yyyy-MM-dd HH:mm:ss" text over the BeanUtils
                    // string.
                    if (isDateType(dataModels.get(i).getClass(), fieldName)) {
                        cell.setCellValue(DateUtil.date2String((Date) PropertyUtils.getProperty(dataModels.get(i), fieldName), "yyyy-MM-dd HH:mm:ss"));
                    }
                }
            }

            // The output file is opened only after the workbook is fully built.
            OutputStream fos = new FileOutputStream(file);
            try {
                workbook.write(fos);
            } finally {
                workbook.close();
                if (null != fos) {
                    fos.close();
                }
            }
        }
    }
}
