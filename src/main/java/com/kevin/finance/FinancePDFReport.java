/*
 * Writes a multi-page A4 portrait finance report with pdfjet into the file named by the "filename"
 * entry of the constructor map. A single vertical cursor, mYPos, measured down from the top of the
 * page, marks where the next item goes. The write methods advance the cursor as they draw, and
 * most of them draw a title and then a table built from a flat string array, often beside scaled
 * chart images. When the cursor reaches the footer band, newPage starts a fresh page and redraws
 * the logo header and the numbered footer. Callers construct the report, call the write methods in
 * the order the sections should appear, and then call close.
 */
package com.kevin.finance;

import com.pdfjet.A4;
import com.pdfjet.Align;
import com.pdfjet.Border;
import com.pdfjet.Box;
import com.pdfjet.Cell;
import com.pdfjet.CoreFont;
import com.pdfjet.Font;
import com.pdfjet.Image;
import com.pdfjet.ImageType;
import com.pdfjet.Line;
import com.pdfjet.PDF;
import com.pdfjet.Page;
import com.pdfjet.Point;
import com.pdfjet.Table;
import com.pdfjet.TextBox;
import com.pdfjet.TextLine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Generator for PDF summary report.
 *
 */
public class FinancePDFReport {
    static final String TAG = "FinancePDFReport";
    /**
     * Left and right cell padding in points used by buildNoBorderTable; CELL_MARGIN_Y is the top
     * and bottom padding.
     */
    static final int CELL_MARGIN = 9;
    static final int CELL_MARGIN_Y = 2;
    static final int FONT_LEVEL_1_SIZE = 14;
    static final int FONT_LEVEL_2_SIZE = 11;
    static final int FONT_LEVEL_3_SIZE = 9;
    /**
     * Height of the footer band at the bottom of each page; content stops LINE_SPACE above it.
     */
    static final float FOOTER_SPACE = 25;
    /**
     * Height of the header band; the header rule is drawn at this y, and the cursor starts here on
     * the first page.
     */
    static final float HEADER_SPACE = 25;
    static final float LINE_SPACE = 7;
    /**
     * Left and right page margin in points.
     */
    static final float SIDE_SPACE = 30;

    PDF mPdf;
    Page mPage;
    Font mFontL1;
    Font mFontL2;
    Font mFontHeader;
    FileOutputStream mFos;
    String mOutFileName = "";
    /**
     * Cursor y in points from the top edge; newPage resets it to HEADER_SPACE + LINE_SPACE.
     */
    float mYPos = HEADER_SPACE;
    /**
     * Page number printed in the footer; newPage increments it before drawing the footer.
     */
    int mPageNum = 1;
    long mToday;
    /**
     * Kept as raw bytes so that each new page's header can build its own Image.
     */
    PNGImage mLogoImage;
    long mTimeStart,  mTimeEnd;
    long mTimeCStart,  mTimeCEnd;
    /**
     * Page width minus both side margins, e.g. 595 - 60 = 535 on A4.
     */
    float mContentWidth;

    /**
     * Both "filename" and "logo" must be present: the logo is decoded by drawHeader at the end of
     * this constructor, so a missing logo entry fails there with a NullPointerException.
     */
    public FinancePDFReport(HashMap<String, Object> para) throws Exception {
        mOutFileName = (String) para.get("filename");
        mFos = new FileOutputStream(mOutFileName);

        mPdf = new PDF(mFos);

        // Use "A4.PORTRAIT" for portrait mode
        mPage = new Page(mPdf, A4.PORTRAIT);

        mFontHeader = new Font(mPdf, CoreFont.TIMES_ITALIC);
        mFontHeader.setSize(10);

        // Current date
        mToday = new Date().getTime();

        // Initialize the Font object for level 1 header
        mFontL1 = new Font(mPdf, CoreFont.TIMES_BOLD);
        mFontL1.setSize(FONT_LEVEL_1_SIZE);

        // Level 2
        mFontL2 = new Font(mPdf, CoreFont.TIMES_ROMAN);
        mFontL2.setSize(FONT_LEVEL_2_SIZE);

        // Load logo image.
        mLogoImage = (PNGImage) para.get("logo");

        // Width between the side margins.
        mContentWidth = mPage.getWidth() - 2 * SIDE_SPACE;
        
        // Prepare page header.
        drawHeader();
        // The first page gets its header and footer here; newPage draws them for later pages.
        drawFooter();
    }

    /**
     * Call once, after every write method; flush writes the PDF to the stream, and only then is
     * the file closed.
     */
    public void close() throws Exception {
        mPdf.flush();
        mFos.close();
    }

    /**
     * Get starting position for centered object with <width> in page.
     */
    float getCenterStart(float width) {
        // For example, on a 595-point page an item 195 points wide starts at (595 - 195) / 2 =
        // 200.
        float start = (mPage.getWidth() - width)/2;
        return start;
    }
    
    /**
     * Turns on one border side per cell with the given pen colour and width, leaving the other
     * sides unchanged.
     */
    void setTableBorder(List<Cell> row, int boarder, int color, double width) {
        for (int i = 0; i < row.size(); i++) {
            Cell c = row.get(i);
            c.setLineWidth((float) width);
            c.setPenColor(color);
            c.setBorder(boarder, true);
        }
    }

    /**
     * Pad every cell of the table: x on the left and right, y on top and bottom.
     */
    void setCellMargin(Table tb, float x, float y) throws Exception {
        // The row count is taken as the length of column 0.
        for (int i = 0; i < tb.getColumn(0).size(); ++i) {
            for (Cell c : tb.getRow(i)) {
                c.setLeftPadding(x);
                c.setRightPadding(x);
                c.setTopPadding(y);
                c.setBottomPadding(y);
            }
        }
    }

    /**
     * Move mYPos before write or draw something onto the page. If page is full,
     * move to next page automatically.
     */
    void moveY(float y) {
        // The limit is the page height minus FOOTER_SPACE and LINE_SPACE, e.g. 842 - 25 - 7 = 810
        // on A4. Crossing it discards the advance: newPage sets the cursor to HEADER_SPACE +
        // LINE_SPACE.
        mYPos += y;
        try {
            if (mYPos >= mPage.getHeight()-FOOTER_SPACE-LINE_SPACE) {
                newPage();
            }
        } catch (Exception e) {
            // An exception from newPage is printed and not rethrown, so callers of moveY need not
            // declare it.
            e.printStackTrace();
        }
    }

    void drawFooter() throws Exception  {
        // A centred "- n -" label in a box spanning the full page width and the FOOTER_SPACE
        // height at the bottom of the page.
        TextBox tb = new TextBox(mFontHeader, "- " + mPageNum + " -",
                mPage.getWidth(), FOOTER_SPACE);
        tb.setMargin(10);
        tb.setPosition(0, mPage.getHeight() - FOOTER_SPACE);
        tb.setTextAlignment(Align.CENTER);
        tb.setNoBorders();
        tb.drawOn(mPage);

        // Grey rule along the top edge of the footer band, between the side margins.
        Line line = new Line();
        line.setColor(0xdcdcdc);
        line.setWidth(0.8);
        line.setStartPoint(SIDE_SPACE, mPage.getHeight() - FOOTER_SPACE);
        line.setEndPoint(mPage.getWidth() - SIDE_SPACE, mPage.getHeight() - FOOTER_SPACE);
        line.drawOn(mPage);
    }

    /**
     * Get number of lines in <str>.
     */
    int getLines(String str) {
        // Counts newline characters only, so "a\nb" gives 1, and an empty string gives 0.
        int n = 0;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '\n') {
                n++;
            }
        }
        return n;
    }

    void drawHeader() throws Exception {
        // Invisible box holding the header items.
        Box b = new Box(SIDE_SPACE, 0, mContentWidth, HEADER_SPACE);
        b.setLineWidth(0);
        b.setColor(0xffffff);

        // Place image on left corner
        Image image = mLogoImage.toImage(mPdf);
        image.setPosition(0, 5);
        // Scales the logo uniformly to 15 points high, e.g. an image 60 units high gets a factor
        // of 0.25.
        float scaleFactor = 15 / image.getHeight();
        image.scaleBy(scaleFactor);
        image.placeIn(b);
        image.drawOn(mPage);

        // Document title
        TextLine reportName = new TextLine(mFontHeader, "KA Finance Report");
        // The title starts 10 points right of the scaled logo and is vertically offset from the
        // logo's middle by half the font height plus 3.
        reportName.setPosition(image.getWidth() +
                10,
                image.getHeight()/2 + mFontHeader.getHeight()/2 + 3);
        reportName.placeIn(b);
        reportName.drawOn(mPage);

        // Grey rule at y = HEADER_SPACE, where page content begins.
        Line line = new Line();
        line.setColor(0xdcdcdc);
        line.setWidth(0.8);
        line.setStartPoint(SIDE_SPACE, HEADER_SPACE);
        line.setEndPoint(mPage.getWidth() - SIDE_SPACE, HEADER_SPACE);
        line.drawOn(mPage);
    }

    /**
     * Returns the height between the header band and the cursor, which is the space already used
     * on this page; getRemainHeight gives what is left.
     */
    public float getAvailableHeight() {
        return mYPos - HEADER_SPACE;
    }

    /**
     * How many lines of the font fit in that used height, e.g. a cursor at 125 and a 10-point font
     * height give (125 - 25) / 10 = 10. A zero font height returns 0 instead of dividing.
     */
    public int getAvailableLines(Font font) {
        int nLines = 0;
        if (font.getHeight() != 0) {
            nLines = (int) ((mYPos - HEADER_SPACE)/font.getHeight());
        }
        return nLines;
    }

    /**
     * Same as the three-argument form with no horizontal offset.
     */
    void placeBox(int align, TextBox tb) {
        placeBox(align, tb, 0);
    }

    /**
     * Only sets the box location and advances the cursor; the caller must draw the box. Align
     * values other than CENTER, LEFT and RIGHT leave the location unset.
     */
    void placeBox(int align, TextBox tb, float xOffset) {
        // Moving by the box height is enough to cross moveY's limit, so the box starts near the
        // top of a new page instead of running into the footer.
        if (mYPos + tb.getHeight() >= mPage.getHeight()-FOOTER_SPACE-LINE_SPACE) {
            moveY(tb.getHeight());
        }
        if (align == Align.CENTER) {
            // Centred within the content width, e.g. a 335-point box gives 30 + (535 - 335) / 2 =
            // 130.
            float x = SIDE_SPACE + (mContentWidth - tb.getWidth())/2;
            tb.setLocation(x + xOffset, mYPos);
        } else if (align == Align.LEFT) {
            tb.setLocation(SIDE_SPACE + xOffset, mYPos);
        } else if (align == Align.RIGHT) {
            float x = mPage.getWidth() - tb.getWidth() - SIDE_SPACE;
            tb.setLocation(x + xOffset, mYPos);
        }
        moveY(tb.getHeight());
    }

    public void writeReportInfo(String reportInfo) throws Exception {
        Font fb = new Font(mPdf, CoreFont.COURIER_OBLIQUE);

        // Font size in points for the info box.
        int N = 8;
        moveY(LINE_SPACE);

        fb.setSize(N);
        TextBox tb = new TextBox(fb);
        // Full content width, light grey background, 8-point inner margin and a thin black
        // outline.
        tb.setBgColor(0xf5f5f5);
        tb.setWidth(mContentWidth);
        tb.setMargin(8);
        tb.setText(reportInfo);
        tb.setLineWidth(0.8);
        tb.setPenColor(0x000000);
        // Placed at the left margin below a LINE_SPACE gap, then drawn on the current page.
        placeBox(Align.LEFT, tb);
        tb.drawOn(mPage);
    }

    /**
     * Sets the background colour of every cell in the row.
     */
    void setRowColor(List<Cell> row, int color) {
        for (int i = 0; i < row.size(); i++) {
            Cell c = row.get(i);
            c.setBgColor(color);
        }
    }

    public void writeReportSummary(String title,
            PNGImage pie,
            String[] summary,
            int nCol) throws Exception {
        // Gap before the title; drawTitle adds its own gap as well.
        moveY(LINE_SPACE);

        drawTitle(title);
        // No header rows, and a white stripe colour, so the stripes do not show. The summary must
        // give at least three rows, because rows 0, 1 and 2 are styled below.
        Table table = buildNoBorderTable(summary,
                nCol,
                Table.DATA_HAS_0_HEADER_ROWS,
                0xffffff);
        table.setLocation(SIDE_SPACE, mYPos);
        // Overrides the 9-by-2 padding set by buildNoBorderTable with 4 points on every side.
        setCellMargin(table, 4, 4);

        // Heavy rule above the first row, thin rules under rows 1 and 2, with row 2 highlighted.
        // The last row is framed by heavy rules and tinted.
        setTableBorder(table.getRow(0), Border.TOP, 0x000000, 1.6);
        setTableBorder(table.getRow(1), Border.BOTTOM, 0x000000, 1.0);
        setTableBorder(table.getRow(2), Border.BOTTOM, 0x000000, 1.0);
        setTableBorder(table.getRow(table.getColumn(0).size()-1), Border.TOP, 0x000000, 1.6);
        setTableBorder(table.getRow(table.getColumn(0).size()-1), Border.BOTTOM, 0x000000, 1.6);
        setRowColor(table.getRow(2), 0xffff00);
        setRowColor(table.getRow(table.getColumn(0).size()-1), 0xf5deb3);
        // Only the first two columns get fixed widths, 100 and 80 points.
        table.setColumnWidth(0, 100);
        table.setColumnWidth(1, 80);

        // Every cell gets its own bold 11-point font, replacing the 9-point roman font from
        // buildNoBorderTable.
        for (int i = 0; i < table.getColumn(0).size(); ++i) {
            List<Cell> row = table.getRow(i);
            for (int j = 0; j < row.size(); ++j) {
                Font font = new Font(mPdf, CoreFont.TIMES_BOLD);
                font.setSize(FONT_LEVEL_2_SIZE);
                Cell c = row.get(j);
                c.setFont(font);
            }
        }

        Image img = pie.toImage(mPdf);
        // This position is replaced when placeTableAndChart computes the chart location.
        img.setPosition(table.getWidth() + SIDE_SPACE + 50, mYPos);

        Image images[] = new Image[1];
        images[0] = img;

        // Scaled to 170 by 170 points whatever its aspect ratio, e.g. a 340 by 200 image gets x
        // 0.5 and y 0.85.
        float scaleY = 170.0f/img.getHeight();
        float scaleX = 170.0f/img.getWidth();
        img.scaleBy(scaleX, scaleY);

        // Table at the left, the pie in a vertical chart column to its right; both align arguments
        // are 0.
        placeTableAndChart(true, true, table, images, 0, 0);
    }

    public void writeAccountTypeBalance(String title,
            PNGImage[] charts,
            String[] accountBalance,
            float[] widthWeight,
            int cols,
            int[] aligns,
            int color) throws Exception {
        // Horizontal room kept free beside the table when the chart width is computed.
        final float CHART_SPACE_X = 120;

        drawTitle(title);

        // No header rows, so the stripe colour falls on rows 0, 2, 4 and so on.
        Table table = buildNoBorderTable(accountBalance,
                 cols,
                 Table.DATA_HAS_0_HEADER_ROWS,
                 color,
                 aligns);

        // Set bold font
        for (int i = 0; i < cols; ++i) {
            List<Cell> column = table.getColumn(i);
            for (int j = 0; j < column.size(); ++j) {
                Cell c = column.get(j);

                Font font = new Font(mPdf, CoreFont.TIMES_BOLD);
                font.setSize(FONT_LEVEL_2_SIZE);
                c.setFont(font);
            }
        }

        // Draw
        setCellMargin(table, 9, 5);
        // Column widths are scaled so that they sum to 250 points.
        setTableWidth(table,
                normalizeWidth(widthWeight, 250));

        // Table last row
        int curRow = (accountBalance.length)/cols;
        setTableBorder(table.getRow(0), Border.TOP, 0x000000, 1.6);
        setTableBorder(table.getRow(curRow-1), Border.BOTTOM, 0x000000, 1.6);

        Image[] images = new Image[charts.length];
        for (int i = 0; i < charts.length; ++i) {
            Image img = charts[i].toImage(mPdf);
            // Uniform scale that makes each chart as wide as the space left after the margins, the
            // table and CHART_SPACE_X. With a 250-point table on A4 this is 595 - 60 - 120 - 250 =
            // 165, so a 330-wide chart gets 0.5.
            float scaleX = (mPage.getWidth() - 2*SIDE_SPACE - CHART_SPACE_X - table.getWidth())
             / img.getWidth();
            img.scaleBy(scaleX);
            images[i] = img;
        }

        placeTableAndChart(true, true, table, images, 0, 0);        
    }

    public void writeAccountBalance(String title,
            PNGImage[] charts,
            String[] accountBalance,
            float[] widthWeight,
            int cols,
            int[] aligns,
            int color) throws Exception {
        final float CHART_SPACE_X = 120;

        drawTitle(title);

        // Unlike writeAccountTypeBalance, row 0 is a header (navy background, white centred text),
        // the default 9-point font is kept, and there is no top rule.
        Table table = buildNoBorderTable(accountBalance,
                cols,
                Table.DATA_HAS_1_HEADER_ROWS,
                color,
                aligns);
        setTableWidth(table,
                normalizeWidth(widthWeight, 250));

        // Table last row
        int curRow = (accountBalance.length)/cols;
        setTableBorder(table.getRow(curRow-1), Border.BOTTOM, 0x000000, 1.6);

        Image[] images = new Image[charts.length];
        for (int i = 0; i < charts.length; ++i) {
            Image img = charts[i].toImage(mPdf);
            float scaleX = (mPage.getWidth() - 2*SIDE_SPACE - CHART_SPACE_X - table.getWidth())
                / img.getWidth();
            img.scaleBy(scaleX);
            images[i] = img;
        }

        placeTableAndChart(true, true, table, images, 0, 0);
    }

    /**
     * Scales the weights so that they sum to width, e.g. {2, 1, 1} with 250 gives {125, 62.5,
     * 62.5}. The result is a clone, so the caller's array is unchanged.
     */
    float[] normalizeWidth(float[] weight, float width)  throws Exception {
        float[] widths = weight.clone();

        // Sum weight
        float w = 0;
        for (int i = 0; i < weight.length; ++i) {
            w += weight[i];
        }

        // A zero sum would make the ratio infinite, so it is rejected.
        if (w == 0) {
            throw new Exception("Sum of width weight couldn't be 0!");
        }

        float ratio = width/w;
        for (int i = 0; i < weight.length; ++i) {
            widths[i] = weight[i]*ratio;
        }

        return widths;
    }

    public void writeIncomeExpenseDetail(String title,
            String[] data,
            float[] widthWeight,
            int nCol,
            int color) throws Exception {
        drawTitle(title);

        Table table = buildNoBorderTable(data, nCol,
                Table.DATA_HAS_1_HEADER_ROWS,
                color);
        // Full content width, with cell text wrapped inside the fixed column widths.
        table.setLocation(SIDE_SPACE, mYPos);
        setTableWidth(table, normalizeWidth(widthWeight, mContentWidth));
        table.wrapAroundCellText();

        // The heavy rule goes under the last row.
        int curRow = table.getColumn(0).size()-1;
        setTableBorder(table.getRow(curRow), Border.BOTTOM, 0x000000, 1.6);
        // pdfjet draws as many rows as fit on the page and returns the point after the last row
        // drawn; while rows remain, a new page is started and the table resumes under the header.
        // The cursor ends below the final chunk.
        while (true) {
            Point p = table.drawOn(mPage);
            if (table.hasMoreData() == false) {
                mYPos = p.getY();
                break;
            }

            newPage();
            table.setLocation(SIDE_SPACE, HEADER_SPACE + LINE_SPACE);
        }
    }

    public void writeIncomeExpenseSummary(String title,
            PNGImage[] charts,
            String[] table,
            float[] widthWeights,
            int[] aligns,
            int nCol,
            int color) throws Exception {
        drawTitle(title);

        // Prepare image
        Image images[] = new Image[charts.length];
        for (int i = 0; i < images.length; ++i) {
            Image img = charts[i].toImage(mPdf);
            // Uniform scale that makes each chart 160 points high.
            float scaleY = 160/img.getHeight();
            img.scaleBy(scaleY);
            images[i] = img;
        }

        Table tb = buildNoBorderTable(table,
                nCol,
                Table.DATA_HAS_1_HEADER_ROWS,
                color,
                aligns);

        // Column widths are scaled so that they sum to 210 points, and text wraps inside them.
        setTableWidth(tb, normalizeWidth(widthWeights, 210));
        tb.wrapAroundCellText();

        // Table last row
        int curRow = tb.getColumn(0).size() - 1;
        setTableBorder(tb.getRow(curRow), Border.BOTTOM, 0x000000, 1.6);

        // Table at the left, charts side by side in one row to its right.
        placeTableAndChart(true, false, tb, images, 0, 0);
    }

    public void writeBudget(String title,
            String[] table,
            PNGImage[] charts,
            float[] widthWeights,
            int[] aligns,
            int nCol,
            int color) throws Exception {
        drawTitle(title);

        Table tb = buildNoBorderTable(table,
                nCol,
                Table.DATA_HAS_1_HEADER_ROWS,
                color,
                aligns);
        Image images[] = new Image[charts.length];
        for (int i = 0; i < images.length; ++i) {
            Image img = charts[i].toImage(mPdf);
            // Uniform scale that makes each chart 170 points high.
            float scaleY = 170/img.getHeight();
            img.scaleBy(scaleY);
            images[i] = img;
        }

        // Column widths sum to 300 points.
        setTableWidth(tb, normalizeWidth(widthWeights, 300));

        // Table last row
        int curRow = tb.getColumn(0).size() - 1;
        // The last row is framed by heavy rules and tinted pale yellow.
        setTableBorder(tb.getRow(curRow), Border.TOP, 0x000000, 1.6);
        setTableBorder(tb.getRow(curRow), Border.BOTTOM, 0x000000, 1.6);
        setRowColor(tb.getRow(curRow), 0xffffe0);

        // Table on the left, charts centered
        placeTableAndChart(true, false, tb, images, 0, Align.CENTER);
    }
    /**
     * Set fixed column width.
     */
    void setTableWidth(Table tb, float[] weight) throws Exception {
        for (int i = 0; i < weight.length; ++i) {
            tb.setColumnWidth(i, weight[i]);
        }        
    }

    /**
     * Prepare table without border.
     * table data = data + header;
     * col = column number;
     * nHeader = number of header rows; with 0 there is no header
     *
     */
    Table buildNoBorderTable(String[] strs, int col, int nHeader,
            int color, int[] aligns) throws Exception {
        Table t = new Table();
        List<List<Cell>> tableData = new ArrayList< List<Cell>>();
        List<Cell> row = null;

        setCellMargin(t, CELL_MARGIN_Y, CELL_MARGIN_Y);
        Font f = new Font(mPdf, CoreFont.TIMES_ROMAN);
        f.setSize(FONT_LEVEL_3_SIZE);

        // Integer division drops any trailing strings that do not fill a row, e.g. 7 strings in 3
        // columns give 2 rows and the 7th is ignored. Data is row-major: cell (r, c) is strs[r*col
        // + c].
        for (int r = 0; r < strs.length/col; ++r) {
            row = new ArrayList< Cell>();
            for (int c = 0; c < col; ++c) {
                Cell cell = new Cell(f);
                cell.setNoBorders();
                cell.setText(strs[r*col + c]);
                // aligns must have at least col entries.
                cell.setTextAlignment(aligns[c]);
                // A header row gets a navy background and white text, and is centred whatever
                // aligns says. Otherwise even-indexed rows take the stripe colour, so with a
                // header the stripes start at row 2.
                if (r == 0 && nHeader == Table.DATA_HAS_1_HEADER_ROWS) {
                    cell.setBgColor(0x000080);
                    cell.setBrushColor(0xffffff);
                    cell.setTextAlignment(Align.CENTER);
                } else if (r % 2 == 0) {
                    cell.setBgColor(color);
                }
                row.add(cell);
            }
            tableData.add(row);
        }

        // rightAlignNumbers then overrides the alignment of numeric cells.
        t.setData(tableData, nHeader);
        t.rightAlignNumbers();  // right align numbers
        // Set after setData so that every cell gets 9 points left and right and 2 points top and
        // bottom.
        setCellMargin(t, CELL_MARGIN, CELL_MARGIN_Y);
        return t;
    }
    Table buildNoBorderTable(String[] strs, int col, int nHeader,
            int color) throws Exception {
        // Every column is left-aligned.
        int[] aligns = new int[col];
        for (int i = 0; i < col; ++i) {
            aligns[i] = Align.LEFT;
        }
        return buildNoBorderTable(strs, col, nHeader, color, aligns);
}

    /**
     * Return remain height before reach footer.
     */
    float getRemainHeight() {
        // For example, on an 842-point page with the cursor at 700: 842 - 700 - 25 = 117.
        return mPage.getHeight() - mYPos - FOOTER_SPACE;
    }

    /**
     * The cursor is reset first. mPage is replaced, so later drawOn calls go to the new page. The
     * page number is incremented between header and footer, so the footer shows the new number.
     */
    void newPage() throws Exception {
        mYPos = HEADER_SPACE + LINE_SPACE;
        mPage = new Page(mPdf, A4.PORTRAIT);
        drawHeader();
        ++mPageNum;
        drawFooter();
    }

    void drawTitle(String title) throws Exception {
        // Draw title
        moveY(FONT_LEVEL_1_SIZE);
        TextLine tl = new TextLine(mFontL1);
        tl.setText(title);

        // If the title does not fit above the footer, moving by its height always crosses moveY's
        // limit, so the title goes to a new page.
        if (tl.getHeight() > getRemainHeight()) {
            moveY(tl.getHeight());
        }
        // Positioned one line-height below the cursor so that the text sits under the cursor
        // rather than above it.
        tl.setLocation(SIDE_SPACE, mYPos + tl.getHeight());
        tl.drawOn(mPage);

        // Move mY
        moveY(tl.getHeight() + 3*LINE_SPACE);
    }

    /**
     * Place table and charts side by side.
     *
     * tableAtLeft: table at left or right of charts
     * chartVertical: charts in vertical direction or horizontal
     */
    void placeTableAndChart(boolean tableAtLeft,
            boolean chartVertical,
            Table tb,
            Image[] charts,
            int tableAlign,
            int chartAlign) throws Exception {
        // Same as the full form with no vertical table offset.
        placeTableAndChart(tableAtLeft, chartVertical, tb, charts,
                tableAlign, chartAlign, 0);
    }

    /**
     * Place table and charts side by side.
     * 
     * @param tableAtLeft
     *            table at left or right of charts
     * @param chartVertical
     *            charts in vertical direction or horizontal
     * @param tb
     *            the table to place
     * @param charts
     *            all the charts
     * @param tableAlign
     *            the align of table
     * @param chartAlign
     *            the align of chart
     * @param tableOffset
     *            the y offset for table
     * @throws Exception
     */
    void placeTableAndChart(boolean tableAtLeft,
            boolean chartVertical,
            Table tb,
            Image[] charts,
            int tableAlign,
            int chartAlign, float tableOffset) throws Exception {
        // Calculate positions of tables and charts

        int chartNum = charts.length;
        float[] chartX = new float[chartNum];
        // pageNum counts pages the table spilled onto, and chartStartPage counts page moves for
        // the charts. Comparing them at the end decides whether the table or the charts ended
        // lower.
        int chartStartPage = 0;
        
        // Number of charts side by side
        int hNum = chartVertical ? 1 : chartNum;
        // Survives across pages, so charts that did not fit resume on the next pass.
        int chartIdx = 0;

        // Table/Chart placement
        int pageNum = 0;
        float tableX;
        float tableY;
        float chartY;

        // Horizontal space unit between table and charts
        float vDivider = 0.0f;

        float totalChartWidth = 0.0f;

        // Vertical mode needs the widest chart; horizontal mode needs the sum, e.g. charts 150 and
        // 120 wide give 270.
        for (int i = 0; i < chartNum; ++i) {
            if (chartVertical) {
                if (totalChartWidth < charts[i].getWidth()) {
                    totalChartWidth = charts[i].getWidth();
                }
            } else {
                totalChartWidth += charts[i].getWidth();
            }
        }

        // even width
        vDivider = (mContentWidth - tb.getWidth() - totalChartWidth)/(2*(hNum + 1));

        // Leftover width is split into 2*(hNum+1) equal dividers, e.g. (535 - 210 - 270) / 6 ≈
        // 9.17 for two side-by-side charts. A table on the right starts after all charts and their
        // gaps.
        if (tableAtLeft) {
            tableX = SIDE_SPACE;
        } else {
            tableX = SIDE_SPACE + (2*vDivider)*hNum + totalChartWidth;
        }

        // Table/Chart align
        tableY = mYPos;
        chartY = mYPos;
        // Shifts the table by 0, 1 or 2 dividers within its slot; unknown values act like LEFT.
        switch (tableAlign) {
        case Align.LEFT:
            break;
        case Align.CENTER:
            tableX += vDivider;
            break;
        case Align.RIGHT:
            tableX += 2*vDivider;
            break;
        default:
            break;
        }

        // Charts
        if (chartVertical) {
            for (int i = 0; i < chartNum; ++i) {
                // All vertical charts share one x, either past the table and two dividers, or at
                // the left margin when the table is on the right.
                chartX[i] = tableAtLeft ? SIDE_SPACE + tb.getWidth() + 2*vDivider : SIDE_SPACE;

                switch (chartAlign) {
                case Align.LEFT:
                    break;
                case Align.CENTER:
                    chartX[i] += vDivider;
                    break;
                case Align.RIGHT:
                    chartX[i] += 2*vDivider;
                    break;
                default:
                    break;
                }
            }
        } else {
            // x advances by each chart's width plus two dividers, so the charts sit in a row.
            float x = tableAtLeft ? SIDE_SPACE + tb.getWidth() + 2*vDivider : SIDE_SPACE;
            for (int i = 0; i < chartNum; ++i) {
                chartX[i] = x;

                switch (chartAlign) {
                case Align.LEFT:
                    break;
                case Align.CENTER:
                    chartX[i] += vDivider;
                    break;
                case Align.RIGHT:
                    chartX[i] += 2*vDivider;
                    break;
                default:
                    break;
                }

                x += (charts[i].getWidth() + 2*vDivider);
            }
        }

        // Now place table
        tb.setLocation(tableX, tableY + tableOffset);

        // Draw table until everything is drawn
        Point p = new Point();
        // Each pass of the outer loop fills one page.
        while (true) {
            while (true) {
                // With less than 28 points left, a page is started before anything is drawn; both
                // counters are bumped so they stay level.
                if (getRemainHeight() < 28) {
                    newPage();
                    tb.setLocation(tableX, mYPos);
                    chartY = mYPos;
                    ++pageNum;
                    ++chartStartPage;
                } else {
                    break;
                }
            }

            // Now there is enough space to draw table.
            // First place as many charts as possible into page.
            float chartHeightFilled = 0;
            for (; chartIdx < chartNum; ++chartIdx) {
                // Fit is judged against space below the cursor, not chartY. In horizontal mode
                // chartHeightFilled stays 0, so each chart only needs its own height. The first
                // chart that does not fit bumps chartStartPage and waits for the next page.
                if (getRemainHeight() > (chartHeightFilled + charts[chartIdx].getHeight())) {
                    charts[chartIdx].setLocation(chartX[chartIdx], chartY);
                    charts[chartIdx].drawOn(mPage);

                    if (chartVertical) {
                        chartY += charts[chartIdx].getHeight() + LINE_SPACE;
                        chartHeightFilled += charts[chartIdx].getHeight() + LINE_SPACE;
                    }
                } else {
                    ++chartStartPage;
                    break;
                }
            }

            if (tb.hasMoreData()) {
                // Draws rows from the current location until the page is full; p is the point
                // after the last row drawn.
                p = tb.drawOn(mPage);
                if (tb.hasMoreData()) {
                    ++pageNum;
                }
            }

            // Finished only when the table is exhausted and every chart has been drawn.
            if ((tb.hasMoreData() == false) && (chartIdx >= chartNum)) {
                break;
            }

            // Table or charts not done, move to next page
            newPage();
            // Table and charts restart at the new page's cursor.
            tb.setLocation(tableX, mYPos);
            chartY = mYPos;
        }

        // In a horizontal row chartY is still the row's top, so the tallest chart's height is
        // added to reach its bottom.
        if (!chartVertical) {
            float maxHeight = 0;
            for (int i = 0; i < charts.length; ++i) {
                if (maxHeight < charts[i].getHeight()) {
                    maxHeight = charts[i].getHeight();
                }
            }

            chartY += maxHeight;
        }

        // Update mY according to page span and remain space
        if (pageNum > chartStartPage) {
            // Table is lower
            mYPos = p.getY();
        } else if (pageNum < chartStartPage) {
            // Chart is lower
            mYPos = chartY;
        } else {
            // On equal page counts the lower of table end and chart bottom wins. The branches
            // above take the table end when the table spilled further and chartY when the charts
            // did.
            mYPos = p.getY() > chartY ? p.getY() : chartY;
        }
    }

    /**
     * Draw one image scaled to the page at the current position.
     */
    void drawImage(PNGImage png) throws Exception {
        // Usable page height between header and footer, and the content width.
        float height = mPage.getHeight() - HEADER_SPACE - FOOTER_SPACE;
        float width = mPage.getWidth() - 2*SIDE_SPACE;

        Image img = png.toImage(mPdf);
        // A zero dimension would make a scale ratio infinite, so the image is skipped.
        if (img.getHeight() == 0 || img.getWidth() == 0) {
            return;
        }

        float remain = getRemainHeight();
        // A new page starts if less than 48% of the usable height remains, which is the height the
        // image will take.
        if (remain  < 0.48*height) {
            newPage();
        }

        // Width and height are scaled separately to 48% of the usable area, so the aspect ratio
        // can change; on A4 this gives about 256.8 by 380.2 points.
        float ratio1 = (height)/img.getHeight();
        float ratio0 = width/img.getWidth();
        ratio1 *= 0.48;
        ratio0 *= 0.48;
        img.scaleBy(ratio0, ratio1);
        // Centres the 48% width, e.g. 30 + 0.26 * 535 ≈ 169.1.
        img.setLocation(SIDE_SPACE + (1.0f - 0.48f)/2.0f* width, mYPos);
        img.drawOn(mPage);
        moveY(img.getHeight());
    }

    /**
     * Draw images based on current Y position.
     */
    void drawImages(PNGImage[] pngs) throws Exception {
        // Images are stacked down the page, each under the previous one.
        for (int i = 0; i < pngs.length; ++i) {
            drawImage(pngs[i]);
        }
    }

    /**
     * The bytes of a PNG file. pdfjet builds an Image only from a stream, so the file is kept
     * and a new Image is made from it each time (the logo is drawn on every page).
     */
    static class PNGImage {
        final byte[] data;

        PNGImage(InputStream in) throws Exception {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Reads until read returns 0 or -1; the constructor closes the stream itself.
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            in.close();
            data = out.toByteArray();
        }

        Image toImage(PDF pdf) throws Exception {
            // Each call wraps the same bytes in a fresh stream, so the PNG can be decoded again
            // for every page.
            return new Image(pdf, new ByteArrayInputStream(data), ImageType.PNG);
        }
    }
}
