// Stand-in for the platform's AbstractFormDataModel: a form's data model with an initialising mode (values set
// between beginInit and endInit are not changes) and clearing of an entry.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    public abstract void beginInit();

    public abstract void endInit();

    public abstract void deleteEntryData(String entryKey);
}
