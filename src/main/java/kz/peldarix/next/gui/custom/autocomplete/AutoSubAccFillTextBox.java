/*
 * Builds a text-entry control for short codes that offers suggestions from a list. It owns a
 * TextField, a ListView of the items and an auto-hiding Popup that holds that list, and the skin
 * reads all three through the getters. Every edit to the field is checked against getTextPattern
 * and upper-cased, and sizes set on the control are passed on to the inner field.
 */
package kz.peldarix.next.gui.custom.autocomplete;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Control;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Popup;

public class AutoSubAccFillTextBox<T> extends Control {


    @SuppressWarnings("unused")
    public AutoSubAccFillTextBox(ObservableList<T> items) {
        // init must run first, because setItems calls listView.setItems and listView stays null
        // until init creates it.
        init();
        setItems(items);
    }
    public AutoSubAccFillTextBox(){
        init();
    }

    private void init() {
        // setAll replaces any style classes already present, so the control carries only this one
        // class for stylesheet matching.
        this.getStyleClass().setAll("autofillsubacc-text");
        this.textbox = new TextField();
        // The ListView is bound to whatever list the items field holds when init() runs; setItems
        // later hands it the new list.
        this.listView = new ListView<>(items);
        this.popup = new Popup();
        // With auto-hide on, the popup closes by itself when it loses focus, for example on a
        // click elsewhere in the window.
        this.popup.setAutoHide(true);
        this.popup.getContent().add(listView);
        listen();
    }

    private TextField textbox ;
    private ListView<T> listView ;
    private Popup popup;
    /**
     * Starts as an empty list so that addItem and getItems work even when setItems is never
     * called.
     */
    private ObservableList<T> items = FXCollections.observableArrayList();

    /**
     * Устанавливаем фокус в текстбокс
     */
    @Override
    public void requestFocus() {
        super.requestFocus();
        this.textbox.requestFocus();
    }

    public T getItem(){
        // Returns null while nothing is chosen; the skin's showPopup clears the selection each
        // time the popup opens.
        return  listView.getSelectionModel().getSelectedItem();
    }
    public String getText(){
        return  textbox.getText();
    }


    /**
     * Добавляем элемент
     * @param item
     */
    public void addItem(T item){
        // Adds to whatever list is current; after setItems that is the caller's own list, so the
        // caller sees the new item too.
        this.items.add(item);
    }

    /**
     * Устанавливаем элементы
     * @param items
     */
    public void setItems(ObservableList<T> items){
        // The skin reads the list through getItems, so it filters the new one as well.
        this.items = items;
        this.listView.setItems(items);
    }

    /**
     * Получаем элементы
     */
    public ObservableList<T> getItems(){
        return this.items;
    }
    /**
     * Получить листвью.
     * @return  ListView<T>
     */
    public ListView<T> getListView(){
        return listView ;
    }
    /**
     * получить текстбокс
     * @return  TextField
     */
    public TextField getTextBox(){
        return this.textbox;
    }

    /**
     * Returns the suggestion popup
     */
    public javafx.stage.Popup getPopup() {
        return this.popup;
    }
    /**
     * Hides the suggestion popup
     */
    public void hidePopup(){
        this.popup.hide();
    }
    /**
     * Устанавливаем текст
     */
    public void setText(String text){
       this.textbox.setText(text);
    }

    @Override public void setMinSize(double width, double height) {
        // Each size setter applies to both the control and the inner field so that the field fills
        // the control.
        super.setMinSize(width, height);
        this.textbox.setMinSize(width, height);
    }
    @Override public void setPrefSize(double width, double height) {
        super.setPrefSize(width, height);
        this.textbox.setPrefSize(width, height);
    }
    @Override public void resize(double width, double height) {
        super.resize(width, height);
        this.textbox.resize(width, height);
    }
    @Override public void setMaxSize(double width, double height) {
        super.setMaxSize(width, height);
        this.textbox.setMaxSize(width,height);
    }

    /**
     * Pattern the typed text must match; text that does not match is refused.
     */
    protected String getTextPattern() {
        // String.matches needs the whole text to fit, so only 1 to 5 letters or digits pass: "a1b"
        // is accepted, while "ABCDEF" (six characters) and "A-1" are refused.
        return "^[0-9A-Za-z]{1,5}";
    }

    /**
     * Обрабатываем слушателей.
     */
    private void listen(){

        // These property listeners keep the field in step when sizes change through the properties
        // rather than through the setters above.
        this.prefHeightProperty().addListener((observable, oldValue, newValue) -> {
            this.textbox.setPrefHeight(newValue.doubleValue());
        });

        this.prefWidthProperty().addListener((observable, oldValue, newValue) -> {
            this.textbox.setPrefWidth(newValue.doubleValue());
        });

        this.minHeightProperty().addListener((observable, oldValue, newValue) -> {
            this.textbox.setMinHeight(newValue.doubleValue());
        });

        this.maxHeightProperty().addListener((observable, oldValue, newValue) -> {
            this.textbox.setMaxHeight(newValue.doubleValue());
        });

        this.minWidthProperty().addListener((observable, oldValue, newValue) -> {
            this.textbox.setMinWidth(newValue.doubleValue());
        });

        this.maxWidthProperty().addListener((observable, oldValue, newValue) -> {
            this.textbox.setMaxWidth(newValue.doubleValue());
        });

        this.textbox.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(final ObservableValue<? extends String> observable, final String oldValue, final String newValue) {
                try {
                    // A refused value is signalled by throwing, so the catch below handles both
                    // pattern failures and any other exception in one place.
                    if (!newValue.matches(getTextPattern())){
                        throw (new IllegalStateException("invalid value"));
                    }
                    // Upper-casing "ab12" re-enters this listener with "AB12". That value matches,
                    // and setting the same text again does not change the property, so the
                    // recursion stops after one step.
                    textbox.setText(newValue.toUpperCase());
                }
                catch (Exception e) {
                    // Clearing the field gives "", which the pattern refuses because it needs at
                    // least one character, so the empty text is kept here. Any other refused edit,
                    // such as a sixth character, restores oldValue.
                    if (newValue.length()==0){
                        textbox.setText("");
                    }
                    else textbox.setText(oldValue);
                }
            }
        });
    }

    /**
     * IMPLEMENTATION OF CONTROL
     **************************************************************************
     */

    @Override protected double computeMaxHeight(double width) {
        // Heights have a floor of 22 and widths a floor of 71. A field with a preferred width of
        // 50 yields 71, and one of 120 yields 120. The maximum height uses the field's current
        // height, not its preferred height.
        return Math.max(22,textbox.getHeight());
    }

    @Override protected double computePrefHeight(double width) {
        return Math.max(22,textbox.getPrefHeight());
    }

    @Override protected double computeMinHeight(double width) {
        return Math.max(22,textbox.getPrefHeight());
    }

    @Override protected double computePrefWidth(double height) {
        return Math.max(71,textbox.getPrefWidth());
    }

    @Override protected double computeMaxWidth(double height) {
        return Math.max(71,textbox.getPrefWidth());
    }

    @Override protected double computeMinWidth(double height) {
        return Math.max(71,textbox.getPrefWidth());
    }
}
