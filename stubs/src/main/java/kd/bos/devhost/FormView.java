// Stand-in for the host platform: the view of one opened form or list. It runs the plug-ins' events, takes a user's actions
// (set a value, click, run an operation, open a picker, answer a confirm, pick and search list rows) and
// records what the user sees (messages, confirms, shown forms, control states).
package kd.bos.devhost;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;

public class FormView implements IBillView, IListView {
    public static final String MAIN_LIST = "billlistap";
    private static int pageCounter;

    /** A message that the user sees: kind is tip, error, success or message. */
    public static final class Message {
        public final String kind;
        public final String text;
        /** The second text of a message box (for example the rows that failed), or null. */
        public final String detail;

        Message(String kind, String text) {
            this(kind, text, null);
        }

        Message(String kind, String text, String detail) {
            this.kind = kind;
            this.text = text;
            this.detail = detail;
        }

        @Override
        public String toString() {
            return kind + ": " + text;
        }
    }

    /** A confirm box waiting for the user's answer. */
    public static final class Confirm {
        public final String message;
        public final MessageBoxOptions options;
        public final ConfirmCallBackListener listener;

        Confirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
            this.message = message;
            this.options = options;
            this.listener = listener;
        }
    }

    private final FormShowParameter parameter;
    private final Metadata.FormMeta meta;
    private final FormView parent;
    private final String pageId;
    private final boolean list;
    private final String entityId;
    private final FormModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> pageCache = new LinkedHashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> mustInput = new HashMap<>();
    private final Map<String, String> texts = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private final List<String> operationLog = new ArrayList<>();
    private Map<String, List<Object>> searchValues = new LinkedHashMap<>();
    private final Map<String, java.util.Date[]> searchRanges = new LinkedHashMap<>();
    private Object returnData;
    private boolean closed;
    private BillOperationStatus billStatus;
    private String selectedEntry;
    Object copyFrom;

    FormView(FormShowParameter parameter, FormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.pageId = "page" + (++pageCounter);
        parameter.setPageId(pageId);
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            parameter.setRootPageId(parent.getFormShowParameter().getRootPageId());
        } else {
            parameter.setRootPageId(pageId);
        }
        this.list = parameter instanceof ListShowParameter && !"bos_listf7".equals(parameter.getFormId());
        this.entityId = list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        this.meta = Metadata.form(entityId);
        if (parameter.getAppId() == null) {
            parameter.setAppId(meta.appId);
        }
        this.model = new FormModel(EntityMetadataCache.getDataEntityType(list ? parameter.getFormId() : entityId), this);
    }

    /** Creates the registered plug-ins and runs the opening events in the platform's order. */
    void open() {
        for (String className : list ? meta.listPlugins : meta.plugins) {
            addPlugin(className);
        }
        act(() -> {
            fire(p -> p.initialize());
            fire(p -> p.registerListener(new EventObject(this)));
            if (list) {
                BillList grid = getControl(MAIN_LIST);
                for (String field : meta.filters) {
                    CommonFilterColumn column = new CommonFilterColumn(field);
                    DynamicProperty ref = EntityMetadataCache.getDataEntityType(entityId).getProperty(field.split("\\.")[0]);
                    if (ref != null && ref.isReference() && field.endsWith(".name")) { // a column on a base data's name offers its records
                        DataStore.all(ref.getRefEntity()).forEach(r -> column.getComboItems().add(new ComboItem(new LocaleString(r.getString("name")), String.valueOf(r.getPkValue()))));
                    }
                    filterColumns.add(column);
                }
                filterColumns.forEach(c -> c.setDefaultValues(new ArrayList<>(meta.filterDefaults.getOrDefault(c.getFieldName(), new ArrayList<>()))));
                fireList(p -> p.filterContainerInit(new FilterContainerInitArgs(this, filterColumns)));
                for (FilterColumn column : filterColumns) {
                    fireList(p -> p.filterColumnSetFilter(new SetFilterEvent(column, column.getQFilters())));
                }
                fire(p -> p.beforeBindData(new EventObject(this)));
                bindList(grid);
            } else {
                Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
                if (copyFrom != null) {
                    DynamicObject copy = DataStore.load(entityId, copyFrom);
                    clearIds(copy);
                    copy.set("billno", null);
                    copy.set("billstatus", "A");
                    model.setDataEntity(copy);
                    fire(p -> p.afterCopyData(new EventObject(this)));
                } else if (!DataStore.isEmptyPk(pk)) {
                    model.load(pk);
                    fire(p -> p.afterLoadData(new EventObject(this)));
                } else {
                    model.createNewData();
                    fire(p -> p.afterCreateNewData(new EventObject(this)));
                }
                fire(p -> p.beforeBindData(new EventObject(this)));
                fire(p -> p.afterBindData(new EventObject(this)));
            }
        });
    }

    /**
     * The platform creates a form's plug-ins anew for each request of the user (their fields do not last from one
     * action to the next) and they register their listeners again, with the data loaded: a test calls this between actions.
     */
    public void newRequest() {
        List<AbstractFormPlugin> old = new ArrayList<>(plugins);
        plugins.clear();
        controls.clear();
        for (AbstractFormPlugin p : old) {
            addPlugin(p.getClass().getName());
        }
        act(() -> fire(p -> p.registerListener(new EventObject(this))));
    }

    private void addPlugin(String className) {
        try {
            AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
            plugin.setView(this);
            plugins.add(plugin);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }

    /** The form's current instance of the given plug-in's class (a new request creates new ones), else the plug-in itself. */
    private IFormPlugin current(IFormPlugin plugin) {
        return plugins.stream().filter(p -> p.getClass() == plugin.getClass()).findFirst().map(p -> (IFormPlugin) p).orElse(plugin);
    }

    private static void clearIds(DynamicObject obj) {
        obj.set("id", 0L);
        for (Object value : obj.getValues().values()) {
            if (value instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                for (DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) value) {
                    if (!row.getValues().containsKey("fbasedataid")) {
                        clearIds(row);
                    }
                }
            }
        }
    }

    private void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    private void fireList(Consumer<AbstractListPlugin> event) {
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    /** Runs a user's action; a business error is shown to the user as the platform shows it. */
    private void act(Runnable action) {
        try {
            action.run();
        } catch (KDBizException e) {
            messages.add(new Message("error", e.getMessage()));
        }
    }

    public void firePropertyChanged(PropertyChangedArgs args) {
        fire(p -> p.propertyChanged(args));
    }

    public void fireAfterAddRow(AfterAddRowEventArgs args) {
        fire(p -> p.afterAddRow(args));
    }

    public void fireAfterDeleteRow(AfterDeleteRowEventArgs args) {
        fire(p -> p.afterDeleteRow(args));
    }

    /** Loads a list control: the list plug-ins' filters for the main list, its own filter, then afterBindData. */
    public void bindList(BillList billList) {
        List<QFilter> filters = new ArrayList<>();
        String orderBy = null;
        ListDataProvider provider = new ListDataProvider();
        if (MAIN_LIST.equals(billList.getKey())) {
            List<QFilter> searchFilters = new ArrayList<>();
            searchValues.forEach((field, values) -> {
                if (!field.equals(meta.mainOrg)) {
                    searchFilters.add(new QFilter(field, "in", values));
                }
            });
            searchRanges.forEach((field, range) -> searchFilters.add(new QFilter(field, ">=", range[0]).and(field, "<", range[1])));
            SetFilterEvent setFilterEvent = new SetFilterEvent(billList, searchFilters);
            if (meta.mainOrg != null && searchValues.containsKey(meta.mainOrg)) {
                ArrayList<Long> orgIds = new ArrayList<>();
                searchValues.get(meta.mainOrg).forEach(v -> orgIds.add(Long.valueOf(v.toString())));
                setFilterEvent.setMainOrgQFilter(new QFilter(meta.mainOrg, "in", orgIds));
                filters.add(setFilterEvent.getMainOrgQFilter());
            }
            if (list && ((ListShowParameter) parameter).getListFilterParameter() != null) {
                filters.addAll(((ListShowParameter) parameter).getListFilterParameter().allFilters());
            }
            fireList(p -> p.setFilter(setFilterEvent));
            filters.addAll(setFilterEvent.getQFilters());
            filters.addAll(setFilterEvent.getCustomQFilters());
            orderBy = setFilterEvent.getOrderBy();
            BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(billList);
            fireList(p -> p.beforeCreateListDataProvider(providerArgs));
            if (providerArgs.getListDataProvider() != null) {
                provider = providerArgs.getListDataProvider();
            }
        }
        if (billList.getFilter() != null) {
            filters.add(billList.getFilter());
        }
        FilterParameter filterParameter = new FilterParameter();
        filterParameter.setQFilters(filters);
        filterParameter.setOrderBy(orderBy);
        ((ListModel) billList.getListModel()).setFilterParameter(filterParameter);
        provider.setQuery(billList.getEntityId(), filters, orderBy);
        billList.setRows(new ArrayList<>(provider.getData(0, billList.getPageSize())));
        billList.setQueryResult(provider.getQueryResult());
        fire(p -> p.afterBindData(new EventObject(billList)));
    }

    // ---------------------------------------------------------------- the platform's view API

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            if (control == null) {
                return null;
            }
            control.bind(key, this);
            if (control instanceof BillList) {
                String spec = meta.controls.get(key);
                int colon = spec == null ? -1 : spec.indexOf(':');
                ((BillList) control).setEntityId(colon < 0 ? entityId : spec.substring(colon + 1));
            }
            controls.put(key, control);
        }
        return (T) control;
    }

    private Control createControl(String key) {
        String spec = meta.controls.get(key);
        if (spec == null && list && MAIN_LIST.equals(key)) {
            spec = "billlist";
        }
        if (spec != null) {
            String kind = spec.contains(":") ? spec.substring(0, spec.indexOf(':')) : spec;
            switch (kind) {
                case "button":
                    return new Button();
                case "label":
                    return new Label();
                case "billlist":
                    return new BillList();
                case "entrygrid":
                    return new EntryGrid();
                case "progressbar":
                    return new kd.bos.form.control.ProgressBar();
                default:
                    return new Control();
            }
        }
        DynamicProperty property = model.getDataEntityType().findProperty(key);
        if (property == null) {
            return null;
        }
        switch (property.getKind()) {
            case "basedata":
            case "mulbasedata":
            case "itemclass":
                return new BasedataEdit();
            case "combo":
                return new ComboEdit();
            case "date":
                return new DateEdit();
            case "text":
            case "multilang":
                return new TextEdit();
            case "entry":
                return new EntryGrid();
            default:
                return new FieldEdit();
        }
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }

            @Override
            public Map<String, String> getAll() {
                return pageCache;
            }
        };
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public void showForm(FormShowParameter childParameter) {
        shownForms.add(Host.open(childParameter, this));
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            ClosedCallBackEvent event = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
            parent.act(() -> {
                if (callBack.getPlugin() != null) {
                    parent.current(callBack.getPlugin()).closedCallBack(event);
                } else {
                    parent.fire(p -> {
                        if (p.getClass().getName().equals(callBack.getClassName())) {
                            p.closedCallBack(event);
                        }
                    });
                }
            });
        }
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        operationLog.add(option.getVariables().isEmpty() ? operateKey : operateKey + new java.util.TreeMap<>(option.getVariables()));
        int logIndex = operationLog.size() - 1;
        FormOperate operate = new FormOperate(operateKey, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, list ? getSelectedRows() : new ListSelectedRowCollection());
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return null;
        }
        if (!operate.getOption().getVariables().isEmpty()) { // variables a plug-in set in beforeDoOperation go with the operation
            option.getVariables().putAll(operate.getOption().getVariables());
            operationLog.set(logIndex, operateKey + new java.util.TreeMap<>(option.getVariables()));
        }
        OperationResult result;
        if ("close".equals(operateKey)) {
            close();
            result = new OperationResult();
        } else if ("refresh".equals(operateKey)) {
            result = new OperationResult();
            refresh();
        } else if (!list && ("newentry".equals(operateKey) || "deleteentry".equals(operateKey))) {
            // the entry operations act on the grid whose rows the user selected, else on the form's first entry:
            // add a row, delete the selected rows
            String entry = selectedEntry != null ? selectedEntry : model.getDataEntityType().getProperties().stream()
                    .filter(p -> ((DynamicProperty) p).isEntry()).map(p -> p.getName()).findFirst().orElse("entryentity");
            result = new OperationResult();
            if ("newentry".equals(operateKey)) {
                model.createNewEntryRow(entry);
            } else {
                model.deleteEntryRows(entry, ((EntryGrid) getControl(entry)).getSelectRows());
            }
        } else {
            DynamicObject[] data;
            if (list) {
                data = getSelectedRows().stream().map(r -> DataStore.load(entityId, r.getPrimaryKeyValue()))
                        .filter(java.util.Objects::nonNull).toArray(DynamicObject[]::new);
            } else {
                data = new DynamicObject[]{model.getDataEntity()};
            }
            result = Operations.execute(operateKey, entityId, data, option);
            if (!list && ("save".equals(operateKey) || "submit".equals(operateKey) || "audit".equals(operateKey))) {
                parameter.setStatus(OperationStatus.EDIT);
            }
            if (!result.isSuccess()) {
                showOperationResult(result);
            }
        }
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        if (meta.closingOperations.contains(operateKey) && result.isSuccess()) {
            close();
        }
        return result;
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(new Message("tip", message));
    }

    /**
     * The delay is ignored in this stub; the platform keeps the notification on the user's page
     * for that long.
     */
    @Override
    public void showTipNotification(String message, int delay) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(new Message("error", message));
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add(new Message("success", message));
    }

    /**
     * The delay is ignored in this stub; the platform keeps the notification on the user's page
     * for that long.
     */
    @Override
    public void showSuccessNotification(String message, Integer delay) {
        showSuccessNotification(message);
    }

    @Override
    public void showMessage(String message) {
        messages.add(new Message("message", message));
    }

    @Override
    public void showErrMessage(String message, String title) {
        messages.add(new Message("error", message));
    }

    /**
     * The message type is not kept, and every such box is recorded with kind message; the platform
     * shows the box in the given type's style.
     */
    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add(new Message("message", message, detail));
    }

    /**
     * The confirm type is not kept in this stub; the platform chooses the box's buttons from it.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, options, listener));
    }

    /**
     * The button names are dropped in this stub; the platform labels the confirm box's buttons
     * with them.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
                            Map<Integer, String> btnNameMaps) {
        showConfirm(message, options, types, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(new Message("error", info.getMessage()));
        }
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, value);
        }
    }

    /**
     * These updateView overloads do nothing in this stub, which has no client page; on the
     * platform they send the changed fields and controls to the user's page.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        this.billStatus = status;
    }

    @Override
    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    // ---------------------------------------------------------------- the list view API

    private BillList grid() {
        return getControl(MAIN_LIST);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return list ? grid().getSelectedRows() : new ListSelectedRowCollection();
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return grid().getCurrentSelectedRowInfo();
    }

    @Override
    public Object getFocusRowPkId() {
        return grid().getFocusRowPkId();
    }

    @Override
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        return grid().getCurrentListAllRowCollection();
    }

    @Override
    public void refresh() {
        if (list) {
            grid().refresh();
        } else if (!DataStore.isEmptyPk(model.getDataEntity().getPkValue())) {
            model.load(model.getDataEntity().getPkValue());
        }
    }

    @Override
    public void clearSelection() {
        grid().clearSelection();
    }

    @Override
    public String getBillFormId() {
        return entityId;
    }

    @Override
    public kd.bos.entity.filter.ControlFilters getControlFilters() {
        return new kd.bos.entity.filter.ControlFilters(searchValues);
    }

    // ---------------------------------------------------------------- a user's actions

    /** The user selected rows of an entry grid: the entry operations act on that grid. */
    public void entryRowsSelected(String entryKey) {
        selectedEntry = entryKey;
    }

    /** The user types or picks a value into a field (of the given entry row, or -1 for the header). */
    public void setValue(String key, Object value, int row) {
        act(() -> {
            BeforeFieldPostBackEvent event = new BeforeFieldPostBackEvent(getControl(key), key, value, row);
            fire(p -> p.beforeFieldPostBack(event));
            if (!event.isCancel()) {
                if (row < 0) {
                    model.setValue(key, value);
                } else {
                    model.setValue(key, value, row);
                }
            }
        });
    }

    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    /** The user clicks a control: its click listeners hear it, and a button bound to an operation runs it. */
    public void click(String key) {
        act(() -> {
            Control control = getControl(key);
            control.click();
            String spec = meta.controls.get(key);
            if (spec != null && spec.startsWith("button:")) {
                invokeOperation(spec.substring("button:".length()));
            }
        });
    }

    /** The user clicks a toolbar item; an item bound to an operation (operateKey not null) then runs it. */
    public void clickItem(String itemKey, String operateKey) {
        act(() -> {
            BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operateKey);
            fire(p -> p.beforeItemClick(before));
            if (before.isCancel()) {
                return;
            }
            fire(p -> p.itemClick(new ItemClickEvent(this, itemKey, operateKey)));
            if (operateKey != null) {
                invokeOperation(operateKey);
            }
        });
    }

    /** The user runs an operation from the toolbar or a menu. */
    public OperationResult runOperation(String operateKey) {
        OperationResult[] result = new OperationResult[1];
        act(() -> result[0] = invokeOperation(operateKey));
        return result[0];
    }

    /** The user opens the picker of a base data field; gives the picker's parameter, or null if it was cancelled. */
    public ListShowParameter openF7(String key, int row) {
        ListShowParameter picker = new ListShowParameter();
        picker.setFormId("bos_listf7");
        DynamicProperty property = model.getDataEntityType().findProperty(key);
        picker.setBillFormId(property == null ? null : property.getRefEntity());
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(getControl(key), property, row, picker);
        BasedataEdit edit = getControl(key);
        act(() -> {
            for (BeforeF7SelectListener listener : new ArrayList<>(edit.getF7Listeners())) {
                listener.beforeF7Select(event);
            }
        });
        return event.isCancel() ? null : picker;
    }

    public ListShowParameter openF7(String key) {
        return openF7(key, -1);
    }

    /** The user opens the picker of a list filter column (for example "company.name"); gives the picker's parameter. */
    public ListShowParameter openFilterF7(String fieldName) {
        ListShowParameter picker = new ListShowParameter();
        picker.setFormId("bos_listf7");
        DynamicProperty property = EntityMetadataCache.getDataEntityType(entityId).findProperty(fieldName.split("\\.")[0]);
        picker.setBillFormId(property == null ? null : property.getRefEntity());
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(this, fieldName, picker.getListFilterParameter().getQFilters());
        act(() -> fireList(p -> p.filterContainerBeforeF7Select(event)));
        return picker;
    }

    /** The ids that a picker offers: the records of its entity that meet all its filters. */
    public static List<Object> offered(ListShowParameter picker) {
        List<Object> ids = new ArrayList<>();
        QFilter[] filters = picker.getListFilterParameter().allFilters().toArray(new QFilter[0]);
        Query.records(picker.getBillFormId(), filters).forEach(r -> ids.add(r.getPkValue()));
        return ids;
    }

    /** The user answers the newest confirm box. */
    public void answer(MessageBoxResult result) {
        Confirm confirm = confirms.remove(confirms.size() - 1);
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, confirm.listener.getCallBackId(), result);
        act(() -> {
            IFormPlugin target = confirm.listener.getPlugin();
            if (target != null) {
                current(target).confirmCallBack(event);
            } else {
                fire(p -> p.confirmCallBack(event));
            }
        });
    }

    /** The user picks rows of a list control by primary key; the first becomes the focused row. */
    public void selectRows(String listKey, Object... pks) {
        BillList billList = getControl(listKey);
        List<Integer> indexes = new ArrayList<>();
        for (Object pk : pks) {
            for (int i = 0; i < billList.getRows().size(); i++) {
                if (DataStore.normalizePk(billList.getRows().get(i).getPkValue()).equals(DataStore.normalizePk(pk))) {
                    indexes.add(i);
                }
            }
        }
        billList.selectRows(indexes.stream().mapToInt(Integer::intValue).toArray());
    }

    public void selectRows(Object... pks) {
        selectRows(MAIN_LIST, pks);
    }

    /** The user clicks a row of a list control. */
    public void clickRow(String listKey, int row) {
        BillList billList = getControl(listKey);
        billList.selectRows(row);
        ListRowClickEvent event = new ListRowClickEvent(billList, row, billList.getCurrentSelectedRowInfo());
        act(() -> new ArrayList<>(billList.getListRowClickListeners()).forEach(l -> l.listRowClick(event)));
    }

    /** The user clicks a hyperlink cell of a list control; without a cancel the main list opens the bill. */
    public void clickHyperlink(String listKey, String fieldName, int row) {
        BillList billList = getControl(listKey);
        billList.selectRows(row);
        HyperLinkClickEvent event = new HyperLinkClickEvent(billList, fieldName, row);
        act(() -> {
            new ArrayList<>(billList.getHyperClickListeners()).forEach(l -> l.hyperLinkClick(event));
            if (MAIN_LIST.equals(listKey)) {
                HyperLinkClickArgs args = new HyperLinkClickArgs(event);
                fireList(p -> p.billListHyperLinkClick(args));
                if (!args.isCancel()) {
                    BillShowParameter show = new BillShowParameter();
                    show.setFormId(billList.getEntityId());
                    show.setPkId(billList.getFocusRowPkId());
                    show.setStatus(OperationStatus.VIEW);
                    showForm(show);
                }
            }
        });
    }

    /** The user searches the list with values per filter field (for example "company.id"). */
    public void search(Map<String, List<Object>> values) {
        act(() -> {
            searchValues = new LinkedHashMap<>(values);
            FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(this, searchValues);
            grid().refresh();
            fireList(p -> p.filterContainerSearchClick(args));
        });
    }

    /** The user searches the list by a date field from one day to another (both days included). */
    public void searchDates(String field, java.util.Date from, java.util.Date to) {
        act(() -> {
            searchRanges.put(field, new java.util.Date[]{from, new java.util.Date(to.getTime() + 24L * 3600 * 1000)});
            grid().refresh();
        });
    }

    // ---------------------------------------------------------------- what the user sees

    /** The operations run on this form, in order: the key, followed by its option variables when it has any. */
    public List<String> getOperationLog() {
        return operationLog;
    }

    public List<Message> getMessages() {
        return messages;
    }

    /** The text of the newest message, or null. */
    public String lastMessage() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1).text;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    public List<FormView> getShownForms() {
        return shownForms;
    }

    /** The newest form that this form showed, or null. */
    public FormView lastShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    public boolean isEnabled(String key, int row) {
        return enabled.getOrDefault(key + "#" + row, isEnabled(key));
    }

    public boolean isMustInput(String key) {
        return mustInput.getOrDefault(key, false);
    }

    public void setMustInput(String key, boolean value) {
        mustInput.put(key, value);
    }

    public String getText(String key) {
        return texts.get(key);
    }

    public void setText(String key, String text) {
        texts.put(key, text);
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }
}
