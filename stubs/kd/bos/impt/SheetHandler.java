/*
 * Stand-in for the host platform's SheetHandler: a SAX handler for the rows of an .xlsx sheet.
 * Each row becomes a ParsedRow (0-based row number, cell texts by column index) handed to
 * handleRow; read() is the host's way to read the first sheet of a workbook through it, with
 * POI's XSSFReader and the shared strings.
 */
package kd.bos.impt;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.util.XMLHelper;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.model.SharedStrings;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public abstract class SheetHandler extends DefaultHandler {

    private SharedStrings sharedStrings;

    private boolean interrupt;

    private int rowNum;

    private Map<Integer, Object> rowData;

    private int column;

    private String cellType;

    private String cellValue;

    private StringBuilder text;

    public abstract void handleRow(ParsedRow row);

    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    public void read(InputStream xlsx) throws Exception {
        try (OPCPackage pkg = OPCPackage.open(xlsx)) {
            XSSFReader reader = new XSSFReader(pkg);
            sharedStrings = reader.getSharedStringsTable();
            XMLReader parser = XMLHelper.newXMLReader();
            parser.setContentHandler(this);
            try (InputStream sheet = reader.getSheetsData().next()) {
                parser.parse(new InputSource(sheet));
            }
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        String name = localName.isEmpty() ? qName : localName;
        if ("row".equals(name)) {
            rowNum = Integer.parseInt(attributes.getValue("r")) - 1;
            rowData = new HashMap<>();
        } else if ("c".equals(name)) {
            column = columnIndex(attributes.getValue("r"));
            cellType = attributes.getValue("t");
            cellValue = null;
        } else if ("v".equals(name) || "t".equals(name)) {
            text = new StringBuilder();
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (text != null) {
            text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String name = localName.isEmpty() ? qName : localName;
        if ("v".equals(name) || "t".equals(name)) {
            cellValue = text.toString();
            text = null;
        } else if ("c".equals(name) && cellValue != null) {
            rowData.put(column, "s".equals(cellType)
                    ? sharedStrings.getItemAt(Integer.parseInt(cellValue)).getString() : cellValue);
        } else if ("row".equals(name) && !interrupt) {
            handleRow(new ParsedRow(rowNum, rowData));
        }
    }

    private static int columnIndex(String cellRef) {
        int index = 0;
        for (char ch : cellRef.toCharArray()) {
            if (!Character.isLetter(ch)) {
                break;
            }
            index = index * 26 + (ch - 'A' + 1);
        }
        return index - 1;
    }

    /**
     * One sheet row: its 0-based number and its cell texts by column index, a missing cell null.
     */
    public static class ParsedRow {

        private final int rowNum;

        private final Map<Integer, Object> data;

        public ParsedRow(int rowNum, Map<Integer, Object> data) {
            this.rowNum = rowNum;
            this.data = data;
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, Object> getData() {
            return data;
        }
    }
}
