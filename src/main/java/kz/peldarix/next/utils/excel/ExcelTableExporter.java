package kz.peldarix.next.utils.excel;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;

import kz.peldarix.fix.OrderStatus;
import kz.peldarix.fix.Product;
import kz.peldarix.fix.Side;
import kz.peldarix.fix.TimeInForce;
import kz.peldarix.fix.TradeCondition;
import kz.peldarix.next.TerminalConfig;
import kz.peldarix.next.model.domain.DayPositionHolder;
import kz.peldarix.next.model.domain.DealHolder;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.OrderHolder;
import kz.peldarix.next.model.domain.PositionHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;
import kz.peldarix.next.utils.DateConverter;
import kz.peldarix.next.utils.FormatUtil;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Экспортируем данные из таблицы в Excel-файл
 *
 */
@SuppressWarnings("WeakerAccess")
public class ExcelTableExporter {

    private static final Logger log = Logger.getLogger(ExcelTableExporter.class);

    /**
     * The bundle is resolved once, when the class is loaded.
     */
    private static final ResourceBundle BUNDLE = TerminalConfig.getInstance().getBundle();

    public static final String CELL_VALUE_INFINITY = "Infinity";

    public static final String DATE_PATTERN = "yyyy-MM-dd";
    public static final String TIME_PATTERN = "HH:mm:ss";
    public static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static final DateFormat FORMAT = new SimpleDateFormat(DATETIME_PATTERN);
    private static final DateFormat ONLY_DATE_FORMAT = new SimpleDateFormat(DATE_PATTERN);
    private static final DateFormat ONLY_TIME_FORMAT = new SimpleDateFormat(TIME_PATTERN);

    private static final int DEFAULT_PREC = 4;

    public static final int SWAPPRICE_TO_DECIMALS = 2;

    private TableView table;

    private String title;

    private CellStyle CELL_STYLE_DATETIME; // стиль ячейки для даты+время
    private CellStyle CELL_STYLE_DATE; // стиль ячейки только для даты

    /**
     * Map для хранения Swap инструментов и их точности
     */
    private Map<String, Integer> swapLegs = new HashMap<>();

    private enum TableType {
        ORDERS,
        DEALS,
        INSTRUMENTS,
        POSITIONS,
        DAYPOSITIONS,
        OTHER
    }


    /**
     * The table is read only when createExcelWorkSheet runs, not when the exporter is constructed.
     */
    public ExcelTableExporter(TableView table) {
        this.table = table;
    }

    /**
     * Создаем новый лист в Excel-файле
     *
     * @param workbook книга Excel
     */
    public void createExcelWorkSheet(SXSSFWorkbook workbook) {
        ObservableList items = table.getItems();
        // Null or empty items produce nothing at all, not even an empty sheet.
        if (items != null && items.size() > 0) {
            // The swap map must be filled before the rows are parsed. It is an instance field and
            // is never cleared, so repeated exports re-put the same keys, and a later swap that
            // shares a leg symbol overwrites the earlier precision.
            fillSwapLegPrecisions(); // заполняем список Swap-инструментов для их определения
            ObservableList<? extends TableColumn<?, ?>> columns = table.getColumns(); // колонки таблицы
            // The table type and the sheet title both come from the first item only, so every item
            // is treated as if it had that item's class.
            TableType tableType = getTableType(items.get(0));
            createTitle(items.get(0)); // задаем заголовок листа
            // For item classes that createTitle does not handle, title keeps whatever value it had
            // before.
            Sheet worksheet = workbook.createSheet(title);
            int idxRow = 0; // номер текущей строки Excel

            // Заголовок таблицы
            Row titleRow = worksheet.createRow(idxRow++); // первая строка (отдельно - чтобы 1 ячейка)
            // Row 1 stays empty because the merged title region below covers rows 0 and 1.
            idxRow++; // пропускаем строку
            // Заголовки колонок
            Row headRow = worksheet.createRow(idxRow++); // третья строка
            createHeaders(columns, headRow, workbook.createCellStyle(), workbook.createFont());

            // задаем границы заголовка (сколько ячеек в строке + первые 2 строки)
            CellRangeAddress titleCellRange = new CellRangeAddress(0, 1, 0, headRow.getPhysicalNumberOfCells() - 1);
            createTitleRow(worksheet, titleRow, workbook.createCellStyle(), workbook.createFont(), titleCellRange);

            // Must run before the data rows are written, because setDateValue applies these
            // styles.
            createCellStyles(workbook); // создаем стили ячеек

            // Заполняем ячейки данными
            for (Object obj : items) {
                Row row = worksheet.createRow(idxRow++);
                parse(tableType, columns, obj, row);
            }

            // подгоняем ширину колонок под содержимое
            for (int i = 0; i < headRow.getPhysicalNumberOfCells(); i++) {
                worksheet.autoSizeColumn(i);
            }
        }
    }

    /**
     * Создание стилей для ячеек Excel с датами
     *
     * @param wb рабочая книга Excel
     */
    private void createCellStyles(SXSSFWorkbook wb) {
        CreationHelper createHelper = wb.getCreationHelper();

        CELL_STYLE_DATETIME = wb.createCellStyle();
        CELL_STYLE_DATETIME.setDataFormat(createHelper.createDataFormat().getFormat(DATETIME_PATTERN));
        CELL_STYLE_DATE = wb.createCellStyle();
        CELL_STYLE_DATE.setDataFormat(createHelper.createDataFormat().getFormat(DATE_PATTERN));
    }


    /**
     * Заполняем Map{симовл Swap легов; точность}
     */
    private void fillSwapLegPrecisions() {
        Storage storage = InMemoryStorageImpl.getInstance();
        List<InstrHolder> swaps = storage.findAll(InstrHolder.class, e -> e.isSwap()); // фильтруем только Swap-инструменты
        swaps.stream()
                .forEach(s -> {
                    swapLegs.put(s.getNearLegSymbol(), s.getPricePrecision());
                    swapLegs.put(s.getFarLegSymbol(), s.getPricePrecision());
                });
    }

    /**
     * Определяем типы сущностей, заполняем строку данными
     *
     * @param type    тип таблицы (заказы, сделки etc)
     * @param columns список колонок из UI-таблицы
     * @param obj     экземпляр сущности
     * @param row     строка Excel
     */
    private void parse(TableType type, ObservableList<? extends TableColumn<?, ?>> columns, Object obj, Row row) {
        int rowCellIdx = 0; // счетчик ячеек строки Excel
        int prec = DEFAULT_PREC; // точность (количество знаков после запятой)
        String zeroField = null; // поле, которое выгружаем нулем (объем Swap)
        if (obj instanceof InstrHolder) { // инструмент
            InstrHolder instr = (InstrHolder) obj;
            if (instr.hasPricePrecision()) {
                prec = instr.getPricePrecision(); // определяем точность инструмента
            }
        }
        if (obj instanceof DealHolder) { // сделка
            DealHolder dh = (DealHolder) obj;
            // если SWAP - то берем точность leg'a + 2 знака
            if (dh.getDealType().equals("SWAP_LEG_DEAL")) {
                // A leg whose swap has precision 4 is written with 6 decimals. A leg symbol that
                // is not in the map falls back to DEFAULT_PREC.
                prec = (swapLegs.get(dh.getInstr()) != null) ? swapLegs.get(dh.getInstr()) + SWAPPRICE_TO_DECIMALS : DEFAULT_PREC;
            }
            // Для Swap-сделок не выгружаем Volume
            if (dh.getDealType().equals("SWAP_DEAL")) {
                // Only the cell gets the zero; the table's own item keeps its volume.
                zeroField = "cashQty";
            }
        }
        if (obj instanceof OrderHolder) { // заявка
            OrderHolder oh = (OrderHolder) obj;
            // matches() needs the whole symbol to fit the pattern: uppercase letters, "_", one
            // digit, "_", then optional digits. For example, "XYZ_1_7" and "XYZ_1_" both match.
            if (oh.getInstr().matches("([A-Z]*)_[0-9]_([0-9]*)?")) { // признак Swap
                // Для Swap-заявок не выгружаем Volume
                zeroField = "cashQty";
            }
        }
        if (obj instanceof InstrHolder) { // инструмент
            InstrHolder ih = (InstrHolder) obj;
            // A null volume is left null and is not turned into 0.
            if (ih.getSymbol().matches("([A-Z]*)_[0-9]_([0-9]*)?") && ih.getDealsVolume() != null) { // признак Swap
                // Для Swap-инструментов не выгружаем Volume
                zeroField = "dealsVolume";
            }
        }

        // проходимся по колонкам и заносим данные в соответствующую ячейку
        for (TableColumn<?, ?> column : columns) {
            if (column.isVisible()) { // только видимые колонки
                PropertyValueFactory property = (PropertyValueFactory) column.getCellValueFactory();
                if (property != null) {
                    String propertyName = property.getProperty(); // имя поля из сущности
                    try {
                        // достаем поле из сущности
                        Field f = obj.getClass().getDeclaredField(propertyName);
                        f.setAccessible(true);
                        ObjectProperty value = (ObjectProperty) f.get(obj);
                        // The cell is created before the null check, so a null value still takes
                        // its position as an empty cell.
                        Cell rowCell = row.createCell(rowCellIdx++);
                        Object cellValue = propertyName.equals(zeroField) ? 0.0 : value.getValue();
                        // заполняем ячейку
                        if (cellValue != null) {
                            fillRow(type, cellValue, rowCell, prec);
                        }
                    } catch (NoSuchFieldException | IllegalAccessException e) {
                        e.printStackTrace();
                        log.error(e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Заполняем ячейку Excel в соответствии с типом
     *
     * @param type     тип таблицы (заказы, сделки etc)
     * @param objValue значение из сущности
     * @param rowCell  ячейка Excel
     * @param prec     точность
     */
    private void fillRow(TableType type, Object objValue, Cell rowCell, int prec) {
        if (objValue instanceof String) { // строка
            rowCell.setCellValue((String) objValue);
        } else if (objValue instanceof Double) { // double
            double doubleValue = (Double) objValue;
            // An infinite value goes into the cell as text rather than as a number.
            if (Double.isInfinite((Double) objValue)) { // если Double равен Infinity
                rowCell.setCellValue(CELL_VALUE_INFINITY);
            } else {
                rowCell.setCellValue(FormatUtil.round(doubleValue, prec));
            }
        } else if (objValue instanceof Date) { // Date
            setDateValue(type, (Date) objValue, rowCell);
        } else if (objValue instanceof TradeCondition) { // Торговый режим
            // The key is built from the enum name in lowercase. A key missing from the bundle
            // makes ResourceBundle throw MissingResourceException.
            String statusStr = BUNDLE.getString("instr-status." + objValue.toString().toLowerCase());
            rowCell.setCellValue(statusStr);
        } else if (objValue instanceof Product) { // Продукт
            // Product, TimeInForce and PosType keys use uppercase names, while the other enums use
            // lowercase, so bundle keys must match that case.
            String productStr = BUNDLE.getString("instr.product." + objValue.toString().toUpperCase());
            rowCell.setCellValue(productStr);
        } else if (objValue instanceof Side) { // сторона
            String sideStr = BUNDLE.getString("label.side." + objValue.toString().toLowerCase());
            rowCell.setCellValue(sideStr);
        } else if (objValue instanceof OrderStatus) { // статус заявки
            String orderStatusStr = BUNDLE.getString("label.order-status." + objValue.toString().toLowerCase());
            rowCell.setCellValue(orderStatusStr);
        } else if (objValue instanceof TimeInForce) { // условие исполнения
            String timeInForceStr = BUNDLE.getString("instr.timeInForce." + objValue.toString().toUpperCase());
            rowCell.setCellValue(timeInForceStr);
        } else if (objValue instanceof PositionHolder.PosType) { // тип позиции
            String posTypeStr = BUNDLE.getString("position.type." + objValue.toString().toUpperCase());
            rowCell.setCellValue(posTypeStr);
        } else if (objValue instanceof Long) { // long
            long longValue = (Long) objValue;
            // The long is rounded to the row precision and then stored as a numeric cell.
            rowCell.setCellValue(FormatUtil.round(longValue, prec));
        } else if (objValue instanceof Integer) { // int
            int intValue = (Integer) objValue;
            rowCell.setCellValue(intValue);
        } else {
            // Any other type is written as its String.valueOf text.
            rowCell.setCellValue(String.valueOf(objValue)); // все остальное приводим к строке
        }
    }

    /**
     * Заполняем ячейку Excel в зависимости от типа таблицы и описания ячейки
     *
     * @param type     тип таблицы (заказы, сделки etc)
     * @param objValue дата из сущности
     * @param rowCell  ячейка Excel
     */
    private void setDateValue(TableType type, Date objValue, Cell rowCell) {
        // задаем стиль ячейке
        switch (type) {
            case ORDERS:
            case DEALS:
                // если время = 06:00:00 - то отображаем только дату
                if (ONLY_TIME_FORMAT.format(objValue).equals("06:00:00")) {
                    rowCell.setCellStyle(CELL_STYLE_DATE);
                } else {
                    rowCell.setCellStyle(CELL_STYLE_DATETIME);
                }
                break;
            // Tables other than orders and deals always show the date only.
            default:
                rowCell.setCellStyle(CELL_STYLE_DATE);
        }

        // задаем значение ячейке
        rowCell.setCellValue(DateConverter.toLocal(objValue));
    }

    /**
     * Оглавление таблицы
     *
     * @param obj сущность
     */
    private void createTitle(Object obj) {
        if (obj instanceof InstrHolder) {
            title = BUNDLE.getString("tab.instrs");
        } else if (obj instanceof OrderHolder) {
            title = BUNDLE.getString("tab.orders");
        } else if (obj instanceof DealHolder) {
            title = BUNDLE.getString("tab.deals");
        } else if (obj instanceof PositionHolder) {
            title = BUNDLE.getString("tab.positions");
        } else if (obj instanceof DayPositionHolder) {
            DayPositionHolder dayPos = (DayPositionHolder) obj;
            // The title also becomes the sheet name, so it carries the settlement date of the
            // first item.
            title = BUNDLE.getString("tab.dayPositions") + " " + ONLY_DATE_FORMAT.format(DateConverter.toLocal(dayPos.getSettlementPosDate()));
        }
    }

    /**
     * Определеяем тип сущности
     *
     * @param obj сущность
     * @return тип таблицы (UI) / сущности (программа)
     */
    private TableType getTableType(Object obj) {
        if (obj instanceof InstrHolder) {
            return TableType.INSTRUMENTS;
        } else if (obj instanceof OrderHolder) {
            return TableType.ORDERS;
        } else if (obj instanceof DealHolder) {
            return TableType.DEALS;
        } else if (obj instanceof PositionHolder) {
            return TableType.POSITIONS;
        } else if (obj instanceof DayPositionHolder) {
            return TableType.DAYPOSITIONS;
        } else {
            return TableType.OTHER;
        }
    }

    /**
     * Создаем заголовок таблицы
     *
     * @param worksheet      лист Excel
     * @param titleRow       строка заголовка
     * @param style          стиль задаваемой ячейки
     * @param font           шрифт ячейки
     * @param titleCellRange диапазон ячеек
     */
    private void createTitleRow(Sheet worksheet, Row titleRow, CellStyle style, Font font, CellRangeAddress titleCellRange) {
        // The merged region spans the whole header width, so the single title cell covers the
        // first two rows.
        worksheet.addMergedRegion(titleCellRange);

        Cell titleCell = titleRow.createCell(0);
        // The table title is lowercased and appended to the bundle's export caption.
        String str = BUNDLE.getString("title.exportTable") + " " + title.toLowerCase();
        titleCell.setCellValue(str);

        style.setFillForegroundColor((short) 26);
        style.setFillPattern(CellStyle.SOLID_FOREGROUND);
        style.setAlignment(CellStyle.ALIGN_CENTER_SELECTION);
        font.setBoldweight(Font.BOLDWEIGHT_BOLD);
        font.setFontHeightInPoints((short) 12);
        style.setFont(font);
        titleCell.setCellStyle(style);
    }


    /**
     * Создаем заголовки таблицы
     *
     * @param columns слисок колонок из UI-таблицы
     * @param headRow строка заголовка
     * @param style   стиль задаваемой ячейки
     * @param font    шрифт ячейки
     */
    private void createHeaders(ObservableList<? extends TableColumn<?, ?>> columns, Row headRow, CellStyle style, Font font) {
        style.setFillForegroundColor((short) 44);
        style.setFillPattern(CellStyle.SOLID_FOREGROUND);
        font.setBoldweight(Font.BOLDWEIGHT_BOLD);
        style.setFont(font);

        int headRowIdx = 0; // счетчик колонок заголовка
        for (TableColumn<?, ?> column : columns) {
            if (column.isVisible()) { // только видимые колонки
                Cell headerCell = headRow.createCell(headRowIdx++);
                headerCell.setCellStyle(style);
                headerCell.setCellValue(column.getText());
            }
        }
    }
}
