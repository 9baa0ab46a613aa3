/*
 * Supplies the behaviour of the suggestion control. It shows only the control's inner text field
 * and drives the control's popup list from typing, mouse and keyboard input. Each text change
 * filters the control's items by case-insensitive prefix and puts the filtered list into the
 * ListView. Setting that list fires the items listener, which opens the popup when the list has
 * entries and hides it otherwise. Choosing an entry by mouse release or Enter copies its text back
 * into the field, where the control's pattern check runs again.
 */
package kz.peldarix.next.gui.custom.autocomplete;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SkinBase;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

public class AutoSubAccFillTextBoxSkin<T> extends SkinBase<AutoSubAccFillTextBox<T>> {

    private ListView listView;
    private TextField textField;
    private AutoSubAccFillTextBox autofillTextbox;
    private ObservableList items;
    private javafx.stage.Popup popup;
    private String defaultText = "";

    /**
     * Works only once the control is in a scene attached to a window; showPopup places the popup
     * relative to this window.
     */
    public javafx.stage.Window getWindow(){
        return this.autofillTextbox.getScene().getWindow();
    }
    public AutoSubAccFillTextBoxSkin(final AutoSubAccFillTextBox autofillTextbox){
        super(autofillTextbox);

        this.autofillTextbox = autofillTextbox;
        this.listView = autofillTextbox.getListView();
        this.textField = autofillTextbox.getTextBox();
        this.popup = autofillTextbox.getPopup();

        // Fires only when a different list object is set, not when entries change inside the list.
        // For that reason the text listener calls showPopup itself when the list stays the same.
        this.listView.itemsProperty().addListener((javafx.beans.value.ObservableValue ov, Object t, Object t1) -> {

            if (listView.getItems().size() > 0 && listView.getItems()!=null){
                this.showPopup();
            }else{
                this.hidePopup();
            }

        });

        this.listView.setOnMouseReleased(new javafx.event.EventHandler<javafx.scene.input.MouseEvent>() {
            @Override
            public void handle(javafx.scene.input.MouseEvent mouseEvent) {
                selectItem();
            }
        });
        this.listView.setOnKeyReleased(new javafx.event.EventHandler<javafx.scene.input.KeyEvent>() {
            @Override
            public void handle(javafx.scene.input.KeyEvent keyEvent) {
                if (keyEvent.getCode()==javafx.scene.input.KeyCode.ENTER){
                    selectItem();
                }
            }
        });


        // Cells show the item's toString. Empty or reused cells get null text so that old entries
        // do not linger.
        this.listView.setCellFactory(new javafx.util.Callback<ListView<T>, ListCell<T>>() {
            @Override
            public ListCell<T> call(ListView<T> view) {
                final ListCell<T> cell = new ListCell() {
                    @Override
                    public void updateItem(Object item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null) {
                            setText(item.toString());
                        } else {
                            setText(null);
                        }
                    }
                };
                cell.focusedProperty().addListener((javafx.beans.InvalidationListener) ove -> {
                    if (cell.getItem()!=null){
                        if (cell.isFocused()){

                        }
                    }
                });

                return cell;
            }
        });

        // A click in the field opens the list at once, and a Down arrow opens it only when it is
        // closed, so the list can be reached from the keyboard.
        this.textField.setOnMouseClicked(new javafx.event.EventHandler<javafx.scene.input.MouseEvent>() {
            @Override
            public void handle(javafx.scene.input.MouseEvent mouseEvent) {
                showPopup();
            }
        });
        this.textField.setOnKeyReleased(new javafx.event.EventHandler<javafx.scene.input.KeyEvent>() {
            @Override
            public void handle(javafx.scene.input.KeyEvent keyEvent) {
                if (keyEvent.getCode()== KeyCode.DOWN){
                    if (!AutoSubAccFillTextBoxSkin.this.popup.isShowing()) {
                        showPopup();
                    }
                }
            }
        });
        this.textField.textProperty().addListener((javafx.beans.value.ObservableValue<? extends String> observable, String oldValue, String newValue) -> {

            // An empty field shows the full item list, and the popup is opened directly.
            if (observable.getValue().length() > 0){

                final String txtdata = textField.getText().trim();
                if (!txtdata.isEmpty()){
                    final javafx.collections.ObservableList list = javafx.collections.FXCollections.observableArrayList();

                    final String compare = txtdata.toLowerCase();


                    // Keeps items whose lower-cased text starts with the typed prefix. With items
                    // A100, A200 and B1, typing "a" keeps A100 and A200.
                    for (Object dat : autofillTextbox.getItems()) {
                        String str = dat.toString().toLowerCase();
                        if (str.startsWith(compare)) {
                            list.add(dat);
                        }
                    }

                    // Treats equal contents as no change. Typing "A" again over [A100, A200] keeps
                    // that list and only reopens the popup, while "A1" yields [A100], a new list
                    // whose items listener shows the popup.
                    if (listView.getItems().containsAll(list) && listView.getItems().size()==list.size()) {
                        if (listView.getItems() != null) {
                            showPopup();
                        }
                    }else{
                        listView.setItems(list);
                    }
                }else{
                    // Text that is only spaces trims to empty and restores the full list; if that
                    // same list object is already set, the items listener does not fire.
                    listView.setItems(autofillTextbox.getItems());
                }

            } else {
                listView.setItems(autofillTextbox.getItems());
                showPopup();
            }

        });

        // The listeners above read the control's current list when they fire. Sorting requires
        // Comparable elements and reorders the control's own list in place, so the instrument box
        // (AutoFillTextBox, whose items are not Comparable) keeps its order.
        this.items = autofillTextbox.getItems();
        if (!(autofillTextbox instanceof AutoFillTextBox)) {
            FXCollections.sort(items);
        }

        // Only the text field is a child; the list is shown in the separate popup window.
        getChildren().addAll(this.textField);
    }

    /**
     * The order matters: setting the text runs the control's pattern check and this skin's filter,
     * which can reopen the popup, so hidePopup must come last to close it.
     */
    public void selectItem(){
        Object i = listView.getSelectionModel().getSelectedItem();
        if (i !=null ){
            this.textField.setText(listView.getSelectionModel().getSelectedItem().toString());
            operateTextField();
            hidePopup();
        }
    }

    /**
     * Copies the chosen text the same way as selectItem but leaves the popup open and does not
     * move focus.
     */
    public void selectItemOnPopup(){
        Object i = listView.getSelectionModel().getSelectedItem();
        if (i !=null ){
            this.textField.setText(listView.getSelectionModel().getSelectedItem().toString());
        }
    }

    /**
     * Focuses the text field and moves the caret to the end
     */
    private void operateTextField(){
        this.textField.requestFocus();
        this.textField.requestLayout();
        this.textField.end();
        defaultText = "";
    }


    /**
     * Shows the suggestion popup under the text field
     */
    public void showPopup(){
        // Width is twice the field's width, and height is 28 per entry, so 3 entries give 84; the
        // maximum height is 144.
        listView.setPrefWidth(2 * textField.getWidth());
        listView.setPrefHeight(listView.getItems().size() *28);
        listView.setMaxHeight(144);
        // Screen position is the window origin plus the scene's offset in the window plus the
        // field's offset in the scene; the extra 28 places the popup below the top of the field.
        popup.show(getWindow(),
                getWindow().getX() + textField.localToScene(0.0, 0.0).getX() + textField.getScene().getX(),
                getWindow().getY() + textField.localToScene(0.0, 0.0).getY() + textField.getScene().getY() + 28);

        // Clearing the selection and focus means Enter does nothing until an entry is chosen,
        // because selectItem ignores a null selection.
        listView.getSelectionModel().clearSelection();
        listView.getFocusModel().focus(-1);

    }
    /**
     * Hides the suggestion popup
     */
    public void hidePopup(){
        this.popup.hide();
    }
}
