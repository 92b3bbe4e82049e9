// Stand-in for the platform's form view (IFormView) of one open form: an in-memory view over one DynamicObject of the
// form's entity. Its model reads and writes that object (entries are its collections); its controls are made from
// the object's type, i.e. its entity's metadata (a grid per entry, an editor per field), and keep their state;
// visibility and per-row enable state are kept by key; the page cache, the show parameter, the operations run
// (through OperationServiceImpl), notifications, confirms, view updates and client commands are kept, readable back.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.RefIdProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.service.operation.OperationServiceImpl;

public class StandInView implements IFormView {

    public record Confirm(String message, MessageBoxOptions options, String callBackId) {
    }

    public record Operation(String key, OperateOption option, OperationResult result) {
    }

    private final String formId;
    private final DynamicObject data;
    private final Model model = new Model();
    private final FormShowParameter showParameter = new FormShowParameter();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> entryOfField = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Map<Integer, Boolean>> enable = new HashMap<>();
    private final Map<String, String> pageCacheValues = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return pageCacheValues.get(key);
        }

        @Override
        public void put(String key, String value) {
            pageCacheValues.put(key, value);
        }

        @Override
        public void remove(String key) {
            pageCacheValues.remove(key);
        }
    };
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();
    private Map<String, Object> cachedCustomParams = new HashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<String> successes = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<Operation> operations = new ArrayList<>();
    private final List<String> updatedViews = new ArrayList<>();

    public StandInView(String formId, DynamicObject data) {
        this.formId = formId;
        this.data = data;
        showParameter.setFormId(formId);
        addControls(data.getDataEntityType());
    }

    // One control per field of the data's type (its entity's metadata): an EntryGrid per entry, whose items are the
    // editors of the entry's fields.
    private void addControls(DynamicObjectType type) {
        for (IDataEntityProperty property : type == null ? List.<IDataEntityProperty>of() : type.getProperties()) {
            if (property instanceof EntryProp entry) {
                EntryGrid grid = addControl(entry.getName(), new EntryGrid());
                for (IDataEntityProperty column : entry.getItemType().getProperties()) {
                    if (!"id".equals(column.getName()) && !(column instanceof RefIdProp)) {
                        entryOfField.put(column.getName(), entry.getName());
                        grid.getItems().add(addControl(column.getName(), editor(column)));
                    }
                }
            } else if (!"id".equals(property.getName()) && !(property instanceof RefIdProp) && !controls.containsKey(property.getName())) {
                addControl(property.getName(), editor(property));
            }
        }
    }

    private static Control editor(IDataEntityProperty property) {
        if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
            return new BasedataEdit();
        }
        return switch (property instanceof FieldProp field ? field.getKind() : "") {
            case "text" -> new TextEdit();
            case "int", "long" -> new IntegerEdit();
            case "decimal" -> new DecimalEdit();
            case "date" -> new DateEdit();
            default -> new FieldEdit();
        };
    }

    /** Adds (or replaces) the control of a key, e.g. a column added at run time; add it to its grid's items too. */
    public <T extends Control> T addControl(String key, T control) {
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
        return control;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public void cacheFormShowParameter() {
        cachedCustomParams = new HashMap<>(showParameter.getCustomParams());
    }

    /** The custom parameters as they were when the show parameter was last cached. */
    public Map<String, Object> getCachedCustomParams() {
        return cachedCustomParams;
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /** Null when never set. */
    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            this.enable.computeIfAbsent(key, k -> new HashMap<>()).put(row, enable);
        }
    }

    /** Null when never set for that row. */
    public Boolean isEnable(String key, int row) {
        return enable.getOrDefault(key, Map.of()).get(row);
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    public List<String> getUpdatedViews() {
        return updatedViews;
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        OperationResult result = new OperationServiceImpl().localInvokeOperation(operationKey,
                new DynamicObject[]{data}, option);
        operations.add(new Operation(operationKey, option, result));
        if ("save".equals(operationKey) && result.isSuccess()) {
            model.changes.clear();
        }
        return result;
    }

    public List<Operation> getOperations() {
        return operations;
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        successes.add(message);
    }

    public List<String> getTips() {
        return tips;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getSuccesses() {
        return successes;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        confirms.add(new Confirm(message, options, callBack.getCallBackId()));
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type.isInstance(clientViewProxy) ? type.cast(clientViewProxy) : null;
    }

    // A bill form's entity has the form's id.
    @Override
    public String getEntityId() {
        return formId;
    }

    // A view opened here has no parent view.
    @Override
    public IFormView getParentView() {
        return null;
    }

    // The model over the view's data: entry fields are found by the metadata; values set while initialising (between
    // beginInit and endInit) are not changes; a successful save clears the changes.
    private class Model extends AbstractFormDataModel {

        private boolean initializing;
        private final List<String> changes = new ArrayList<>();

        @Override
        public DynamicObject getDataEntity() {
            return data;
        }

        @Override
        public Object getValue(String key) {
            return data.get(key);
        }

        @Override
        public void setValue(String key, Object value) {
            data.set(key, value);
            changed(key);
        }

        @Override
        public void setValue(String key, Object value, int row) {
            String entry = entryOfField.get(key);
            if (entry == null) {
                setValue(key, value);
                return;
            }
            getEntryEntity(entry).get(row).set(key, value);
            changed(key);
        }

        @Override
        public DynamicObjectCollection getEntryEntity(String entryKey) {
            return data.getDynamicObjectCollection(entryKey);
        }

        @Override
        public boolean getDataChanged() {
            return !changes.isEmpty();
        }

        // The changed fields, or null when nothing changed.
        @Override
        public Object getChangeDesc() {
            return changes.isEmpty() ? null : new ArrayList<>(changes);
        }

        @Override
        public void beginInit() {
            initializing = true;
        }

        @Override
        public void endInit() {
            initializing = false;
        }

        @Override
        public void deleteEntryData(String entryKey) {
            getEntryEntity(entryKey).clear();
            changed(entryKey);
        }

        private void changed(String key) {
            if (!initializing) {
                changes.add(key);
            }
        }
    }
}
